/*
 * Covers the admin's lesson statistics and the rosters and plan reached from them. lessonStats()
 * seeds one lesson in a mission with two joined members, saves a MissionLessonSign at progress 100
 * for only one of them and logs in as the admin. It then opens LessonManageDetaileActivity from
 * the schedule list. The asserted counts (1/2 done, 0/2 in progress, 1/2 not signed) all follow
 * from that single sign record. A separate test fills a sign roster past one page to check its
 * paging.
 */
package com.bravofen.missions;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.fragment.ScheduleFragment;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.LearnPlanActivity;
import com.bravofen.ui.LessonManageDetaileActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionManageUserListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LessonStatsTest {

    /** Two members joined; 小王 finished today's lesson, 小李 has not signed in. The admin opens it from the schedule. */
    private LessonManageDetaileActivity lessonStats() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser wang = Seed.user("13800000002", "小王", c, 0);
        MLUser li = Seed.user("13800000003", "小李", c, 0);
        AVObject m = Seed.mission("销售特训", c, boss, -1, 5);
        AVObject ml = Seed.lesson(m, "谈判技巧", -1, 0.5, 0);
        Seed.join(m, wang, "13800000002", 1, 100);
        Seed.join(m, li, "13800000003", 1, 0);
        Seed.save("MissionLessonSign", "belongToMissionLesson", ml, "belongToMission", m, "user", wang, "progress", 100);
        MainActivity main = Seed.login(boss, true);
        // The second child of the schedule's list is clicked, not the first, so the lesson's row
        // is expected in position 1.
        View schedule = Seed.fragment(main, ScheduleFragment.class).getView();
        ((RecyclerView) schedule.findViewById(R.id.rvMission)).getChildAt(1).performClick();
        Robo.idle();
        return follow(LessonManageDetaileActivity.class);
    }

    @Test
    public void lessonStatisticsAndRosters() throws Exception {
        LessonManageDetaileActivity a = lessonStats();
        String shown = Robo.texts(a);
        assertTrue(shown.contains("【课程】谈判技巧") && shown.contains("参加方式： 在线学习"));
        assertTrue(shown.contains("已完成(1/2)") && shown.contains("进行中(0/2)") && shown.contains("未签到(1/2)"));
        click(a, R.id.layoutGoSignInfo);
        String signed = Robo.texts(follow(MissionManageUserListActivity.class));
        // The sign roster lists only users with a MissionLessonSign, so the member without one is
        // absent. The no-sign roster is the reverse.
        assertTrue(signed.contains("签到表") && signed.contains("小王") && !signed.contains("小李"));
        click(a, R.id.tvGoNoSign);
        View missing = follow(MissionManageUserListActivity.class).getWindow().getDecorView();
        assertTrue(Seed.shows(missing, "小李") && Robo.texts(missing).contains("未签到学员") && !Robo.texts(missing).contains("小王"));
    }

    @Test
    public void signRosterLoadsItsNextPageAtTheBottom() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        AVObject m = Seed.mission("销售特训", c, boss, -1, 5);
        AVObject ml = Seed.lesson(m, "谈判技巧", -1, 0.5, 0);
        // Indices 10 to 35 give 26 distinct phone numbers, and each gets a sign record with
        // progress 0.
        for (int i = 10; i < 36; i++)
            Seed.save("MissionLessonSign", "belongToMissionLesson", ml, "belongToMission", m, "user", Seed.user("139000000" + i, "学员" + i, c, 0), "progress", 0);
        Seed.login(boss, true);
        MissionManageUserListActivity a = Robo.start(MissionManageUserListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MissionManageUserListActivity.class).putExtra("type", MissionManageUserListActivity.TYPE_SING_USERS).putExtra("missionLessonId", ml.getObjectId()));
        RecyclerView signs = (RecyclerView) a.findViewById(R.id.rvUser);
        // The first load shows 25 of the 26 records. Scrolling far past the end loads the next
        // page, bringing the count to 26.
        assertEquals(25, signs.getAdapter().getItemCount());
        a.findViewById(R.id.scrollView).scrollTo(0, 100000);
        Robo.idle();
        assertEquals(26, signs.getAdapter().getItemCount());
    }

    /**
     * The h1200dp qualifier gives a tall screen, under which the not-signed member's name is
     * asserted as shown and not only present in the text.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void learningPlanRemindsWhoHasNotSignedIn() throws Exception {
        click(lessonStats(), R.id.layoutGoPlan);
        LearnPlanActivity plan = follow(LearnPlanActivity.class);
        assertTrue(Seed.shows(plan.getWindow().getDecorView(), "小李"));
        String shown = Robo.texts(plan);
        assertTrue(shown.contains("未签到(1/2)") && shown.contains("已完成(1/2)") && shown.contains("小李"));
        click(plan, R.id.btnRemind);
        assertTrue(Seed.toastIs("提醒成功"));
    }
}
