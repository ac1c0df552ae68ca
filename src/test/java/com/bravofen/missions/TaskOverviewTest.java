/*
 * Checks the task overview counters on the main screen. The member case seeds one mission of each
 * kind for the member and expects a 1 in each counter plus the running mission's title. The admin
 * case seeds a running, an upcoming and an ended company mission and expects the counters in admin
 * mode, where the completed counter carries a different caption.
 */
package com.bravofen.missions;


import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskOverviewTest {

    @Test
    public void memberSeesRunningWaitingAndCompletedCounts() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser u = Seed.user("13800000002", "小王", c, 0);
        AVObject running = Seed.mission("销售特训", c, boss, -1, 5);
        // Running and joined, with 30% progress.
        Seed.join(running, u, u.getUsername(), 1, 30);
        // Joined with 100% progress, so it counts as completed even though its dates are still
        // running.
        Seed.join(Seed.mission("安全培训", c, boss, -3, 3), u, u.getUsername(), 1, 100);
        // Starts tomorrow and has only the member's phone with isJoin 0, so it is the one new,
        // not-yet-joined task.
        Seed.join(Seed.mission("新人入职", c, boss, 1, 9), null, u.getUsername(), 0, 0);
        MainActivity main = Seed.login(u, false);
        assertEquals("1", text(main, R.id.tvNewTaskNum));
        assertEquals("1", text(main, R.id.mTvJoinOverCount));
        assertEquals("1", text(main, R.id.tvMissionComplete));
        assertTrue(Robo.texts(main).contains("【内训任务】销售特训"));
        // The not-joined tile opens the list holding that mission.
        click(main, R.id.layoutNoJoinMission);
        assertTrue(Robo.texts(follow(MissionListActivity.class)).contains("【内训任务】新人入职"));
    }

    @Test
    public void adminSeesCompanyMissionCounts() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        Seed.mission("销售特训", c, boss, -1, 5);
        Seed.mission("新人入职", c, boss, 1, 9);
        // Ended 20 days ago; with the two above there is one running, one upcoming and one ended
        // mission.
        Seed.mission("去年年会", c, boss, -30, -20);
        MainActivity main = Seed.login(boss, true);
        assertEquals("1", text(main, R.id.mTvJoinOverCount));
        assertEquals("1", text(main, R.id.tvMissionComplete));
        assertEquals("未开始任务", text(main, R.id.tvMissionCompleteTips));
    }
}
