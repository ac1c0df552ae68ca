/*
 * Tests how a member answers a pending mission invitation in MissionListActivity opened with
 * missiontype 11111. waiting() seeds a join record naming the member only by username, with isJoin
 * 0. The record belongs to the member's own company or, when ownCompany is false, to another one.
 * waiting() keeps the member and the record in fields, and row() reads a view from the first list
 * row. Accepting must set isJoin 1 and link the user; declining ends with isJoin 2 and an empty
 * list; another company's member is refused and isJoin stays 0.
 */
package com.bravofen.missions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MissionDetailedActivity;
import com.bravofen.ui.MissionListActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissionInviteTest {
    private MLUser u;
    private AVObject invite;

    private MissionListActivity waiting(boolean ownCompany) throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        u = Seed.user("13800000002", "小王", ownCompany ? c : Seed.company("别家"), 0);
        // The record starts with no user object. Accepting is what links the member's user to it,
        // as the first test asserts.
        invite = Seed.join(Seed.mission("新人入职", c, boss, -1, 9), null, u.getUsername(), 0, 0);
        Seed.login(u, false);
        return start(MissionListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionListActivity.class)
                .putExtra("missiontype", 11111));
    }

    private static View row(MissionListActivity a, int id) {
        return ((RecyclerView) a.findViewById(R.id.rvMission)).getChildAt(0).findViewById(id);
    }

    @Test
    public void acceptingJoinsAndOpensTheMission() throws Exception {
        MissionListActivity a = waiting(true);
        row(a, R.id.tvJoin).performClick();
        assertTrue(Seed.toastIs("参加任务成功，增加100经验"));
        AVObject r = AVStore.get("MissionJoinRecord", invite.getObjectId());
        assertEquals(1, r.getInt("isJoin"));
        assertEquals(u.getObjectId(), r.getAVObject("user").getObjectId());
        assertTrue(Robo.texts(follow(MissionDetailedActivity.class)).contains("新人入职"));
        // Accepting both opens the mission detail and finishes the list activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void decliningAfterConfirmRemovesTheInvitation() throws Exception {
        MissionListActivity a = waiting(true);
        row(a, R.id.tvNoJoin).performClick();
        Robo.clickInDialog("确定");
        // Polls the stored record until isJoin reads 2 and asserts that the poll succeeded, before
        // checking that the list is empty.
        assertTrue(Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                return AVStore.get("MissionJoinRecord", invite.getObjectId()).getInt("isJoin") == 2;
            }
        }));
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.rvMission)).getAdapter().getItemCount());
    }

    @Test
    public void memberOfAnotherCompanyCannotJoin() throws Exception {
        MissionListActivity a = waiting(false);
        row(a, R.id.tvJoin).performClick();
        assertEquals("非该企业成员不能参加任务", Robo.toast());
        assertEquals(0, AVStore.get("MissionJoinRecord", invite.getObjectId()).getInt("isJoin"));
    }
}
