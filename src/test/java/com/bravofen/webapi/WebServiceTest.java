package com.bravofen.webapi;

import com.avos.avoscloud.*;
import com.bravofen.base.MLApplication;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.*;
import com.bravofen.service.*;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    static final Object[] box = new Object[1];

    static void await() throws Exception {
        for (int i = 0; i < 200 && box[0] == null; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(25); }
        assertNotNull("no answer", box[0]);
    }

    static JsonCallBack cb() {
        box[0] = null;
        return new JsonCallBack() {
            public void success(JSONObject d) { box[0] = d; }
            public void error(WebDataException e) { box[0] = e; }
        };
    }

    /** Puts "ok" or the error in box (which it leaves as it is until then). */
    static MissionService.MissionListener applied() {
        return new MissionService.MissionListener() {
            public void onSucceed() { box[0] = "ok"; }
            public void onFail(WebDataException e) { box[0] = e; }
        };
    }

    /** Puts the answer or the failure message in box (which it leaves as it is until then). */
    static BaseService.ServiceListener answered() {
        return new BaseService.ServiceListener() {
            public void onSucceed(Object o) { box[0] = o; }
            public void onFail(String msg) { box[0] = msg; }
        };
    }

    static String user(String name, String phone, double balance) throws Exception {
        AVUser u = new AVUser(); u.setUsername(name); u.setPassword("pw"); u.put("nickname", name); u.put("notifyPhoneNum", phone); u.put("balance", balance);
        AVStore.save(u); return u.getObjectId();
    }

    static void login(String name) throws Exception {
        box[0] = null;
        AVUser.logInInBackground(name, "pw", new LogInCallback<AVUser>() {
            public void done(AVUser u, AVException e) { box[0] = e == null ? u : e; }
        });
        await();
        assertTrue(String.valueOf(box[0]), box[0] instanceof AVUser);
        WebDataService.getUserToken(UserService.getCurrentUserId(), "pw", "", cb());
        await();
        MLApplication.token = ((JSONObject) box[0]).getString("token");
    }

    @Test public void createCompanyFindItThroughBackend() throws Exception {
        String alice = user("alice", "13800000001", 1000);
        login("alice");
        WebDataService.createCompany("ACME", "零售", alice, 3, cb());
        await();
        assertTrue(String.valueOf(box[0]), box[0] instanceof JSONObject);
        MLUser me = new MLUser(); me.setObjectId(alice);
        List<Company> l = new AVQuery<Company>("Company").whereEqualTo("founder", me).find();
        assertEquals(1, l.size());
        assertEquals("ACME", l.get(0).getCompanyName());
        // unknown company -> error path
        WebDataService.companyApply(alice, "nope", "A", "x", new ArrayList<String>(), cb());
        await();
        assertTrue(box[0] instanceof WebDataException);
        assertEquals("企业不存在", ((WebDataException) box[0]).getMessage());
        // notifyAdmin success sees the whole reply
        WebDataService.notifyAdmin("hello", l.get(0).getObjectId(), "new_msg_notify", cb());
        await();
        assertEquals(0, ((JSONObject) box[0]).getInt("code"));
    }

    @Test public void missionApplyHandledAndSecondApplyFails() throws Exception {
        String alice = user("alice", "13800000001", 0), bob = user("bob", "13800000002", 0);
        Mission m = new Mission(); m.put("name", "M"); m.put("user", AVStore.get("_User", alice));
        m.put("startTime", new Date(System.currentTimeMillis() - 1000)); m.put("endTime", new Date(System.currentTimeMillis() + 3600000));
        AVStore.save(m);
        login("bob");
        MissionService.applyMission(m, "let me in", applied());
        box[0] = null; await();
        assertEquals("ok", box[0]);
        box[0] = null;
        MissionService.applyMission(m, "again", applied());
        await();
        assertTrue(box[0] instanceof WebDataException);
        login("alice");
        List<MissionApplyRecord> applies = new AVQuery<MissionApplyRecord>("MissionApplyRecord").find();
        ArrayList<String> ids = new ArrayList<>(); ids.add(applies.get(0).getObjectId());
        WebDataService.handleApplyMission(ids, 0, cb());
        await();
        assertTrue(String.valueOf(box[0]), box[0] instanceof JSONObject);
        MLUser b = new MLUser(); b.setObjectId(bob);
        List<MissionJoinRecord> recs = new AVQuery<MissionJoinRecord>("MissionJoinRecord").whereEqualTo("user", b).find();
        assertEquals(1, recs.size());
        assertEquals(1, recs.get(0).getIsJoin());
        assertEquals(1, new AVQuery<MissionApplyRecord>("MissionApplyRecord").find().get(0).getStatus());
        // the admin list through AdminService (addPostRequest path)
        MissionLesson ml = new MissionLesson(); ml.put("belongToMission", m); AVStore.save(ml);
        box[0] = null;
        AdminService.getNoSignList(m.getObjectId(), ml.getObjectId(), answered());
        await();
        ArrayList<MLUser> users = new ArrayList<>();
        AdminService.parseNoSignJson((JSONObject) box[0], users);
        assertEquals(1, users.size());
        assertEquals(bob, users.get(0).getObjectId());
        // sign as bob via MissionService
        login("bob");
        box[0] = null;
        MissionService.signMissionLesson(ml.getObjectId(), null, answered());
        await();
        MissionLessonSign sign = MissionService.parseMissLessonSign((JSONObject) box[0], ml);
        assertNotNull(String.valueOf(box[0]), sign);
        box[0] = null;
        MissionService.signMissionLesson(ml.getObjectId(), null, new BaseService.ServiceListener() {
            public void onSucceed(Object o) { box[0] = o; }
            public void onFail(String msg) { box[0] = "fail:" + msg; }
        });
        await();
        assertTrue(String.valueOf(box[0]).startsWith("fail:"));
    }
}
