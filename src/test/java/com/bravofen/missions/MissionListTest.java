/*
 * Checks which missions MissionListActivity shows for each missiontype extra. list() starts it for
 * whoever is logged in, so one test can open several lists in turn. For a member, type 44444 shows
 * the mission at 100% but not the one at 30%, and type 33333 shows the mission seeded with -30 and
 * -20. For an admin, 44444 shows only the mission seeded with 1 and 9, and 999999 shows the
 * company's two missions but not the other company's. Type 11111 with nothing waiting shows the
 * empty layout.
 */
package com.bravofen.missions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MissionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MissionListTest {

    private static MissionListActivity list(int type) {
        return start(MissionListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MissionListActivity.class)
                .putExtra("missiontype", type));
    }

    @Test
    public void memberListsCompletedAndEndedMissions() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser u = Seed.user("13800000002", "小王", c, 0);
        Seed.join(Seed.mission("销售特训", c, boss, -1, 5), u, null, 1, 30);
        Seed.join(Seed.mission("安全培训", c, boss, -3, 3), u, null, 1, 100);
        // This record has no user object, only the member's username, yet it is expected in the
        // ended list.
        Seed.join(Seed.mission("去年年会", c, boss, -30, -20), null, u.getUsername(), 1, 60);
        Seed.login(u, false);
        String done = Robo.texts(list(44444));
        assertTrue(done.contains("已完成任务") && done.contains("安全培训") && done.contains("100%"));
        assertFalse(done.contains("销售特训"));
        String ended = Robo.texts(list(33333));
        assertTrue(ended.contains("已结束任务") && ended.contains("去年年会"));
        assertFalse(ended.contains("安全培训"));
    }

    @Test
    public void memberWithNoWaitingMissionSeesTheEmptyList() throws Exception {
        Company c = Seed.company("星河科技");
        Seed.login(Seed.user("13800000002", "小王", c, 0), false);
        MissionListActivity a = list(11111);
        assertTrue(a.findViewById(R.id.layoutNull).isShown());
    }

    @Test
    public void adminListsNotStartedAndAllCompanyMissions() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        Seed.mission("销售特训", c, boss, -1, 5);
        Seed.mission("新人入职", c, boss, 1, 9);
        Seed.mission("外企任务", Seed.company("别家"), boss, 2, 9);
        Seed.login(boss, true);
        String later = Robo.texts(list(44444));
        assertTrue(later.contains("未开始任务") && later.contains("新人入职"));
        assertFalse(later.contains("销售特训") || later.contains("外企任务"));
        MissionListActivity all = list(999999);
        assertTrue(Robo.texts(all).contains("企业任务"));
        // The count is 2: the two missions of the admin's company. The third mission belongs to
        // another company.
        assertEquals(2, ((RecyclerView) all.findViewById(R.id.rvMission)).getAdapter().getItemCount());
    }
}
