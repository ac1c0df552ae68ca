/*
 * Two tests of backend queries. AdminService's sign list returns the signs of one lesson newest
 * first, with each user and the user's departments included. MissionService's mission query for
 * the logged-in user matches records by user or by notify phone, keeps only those with isJoin 1
 * and returns them newest first. Saves are 5 ms apart so creation times differ and the order is
 * fixed.
 */
package com.bravofen.backend;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.Seed;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.service.AdminService;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Rules of the backend replacement, through the app's own services and models. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    @Test
    public void signListIncludesUsersWithTheirDepartmentsNewestFirst() throws Exception {
        Department dept = new Department();
        dept.setName("研发");
        AVStore.save(dept);
        // user gives each account its phone as username and nickname and makes no chat account.
        MLUser ann = user("13800000001"), bob = user("13800000002");
        // Only ann has a department; the last assertion reaches it through the user included with
        // the sign.
        ann.put(MLUser.BELONG_TO_DEPARTMENT, Collections.singletonList(dept));
        AVStore.save(ann);
        MissionLesson ml = new MissionLesson();
        AVStore.save(ml);
        for (MLUser u : new MLUser[]{ann, bob}) {
            MissionLessonSign s = new MissionLessonSign();
            s.setBelongToMissionLesson(ml);
            s.setUser(u);
            AVStore.save(s);
            // The pause makes ann's sign older than bob's, so bob's comes first in a newest-first
            // list.
            Thread.sleep(5);
        }
        final List<MissionLessonSign> got = new ArrayList<>();
        // Page 0 with a limit of 10 covers both signs; the listener fills got, and idle lets the
        // background query finish before the checks.
        AdminService.getSignList(ml.getObjectId(), 0, 10, new BaseService.ServiceListener() {
            @SuppressWarnings("unchecked")
            public void onSucceed(Object o) {
                got.addAll((List<MissionLessonSign>) o);
            }

            public void onFail(String msg) {
            }
        });
        idle();
        assertEquals(2, got.size());
        assertEquals(bob.getObjectId(), got.get(0).getUser().getObjectId());
        assertEquals("13800000001", got.get(1).getUser().getUsername());
        assertEquals("研发", got.get(1).getUser().getBelongToDepartment().get(0).getName());
    }

    @Test
    public void missionRecordsMatchTheUserOrTheNotifyPhone() throws Exception {
        MLUser me = user("13800000001"), other = user("13800000002");
        me.setNotifyPhone("13900000000");
        AVStore.save(me);
        // The query is built for the current user, so me must be logged in before it runs.
        logIn(me);
        String byUser = record(me, null, 1), byPhone = record(null, "13900000000", 1);
        // The other user's record and me's record with isJoin 0 must both be left out, leaving 2
        // of the 4.
        record(other, null, 1);
        record(me, null, 0);
        List<MissionJoinRecord> found = MissionService.getMissionQuery(22222).find();
        assertEquals(2, found.size());
        // byPhone was saved after byUser, so newest first puts it at index 0.
        assertEquals(byPhone, found.get(0).getObjectId());
        assertEquals(byUser, found.get(1).getObjectId());
    }

    private static String record(MLUser u, String phone, int isJoin) throws Exception {
        MissionJoinRecord r = new MissionJoinRecord();
        if (u != null) r.setUser(u);
        if (phone != null) r.put("phone", phone);
        r.setIsJoin(isJoin);
        AVStore.save(r);
        Thread.sleep(5);
        return r.getObjectId();
    }

    private static MLUser user(String phone) {
        return Seed.user(phone, phone, "secret1", false);
    }

    /**
     * The assertion inside the callback runs during idle, so a failed log-in throws before the
     * query is built.
     */
    private static void logIn(MLUser u) {
        MLUser.logInInBackground(u.getUsername(), "secret1", new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
                assertNull(e);
            }
        });
        idle();
    }
}
