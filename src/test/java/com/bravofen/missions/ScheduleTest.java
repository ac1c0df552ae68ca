/*
 * Checks the schedule tab for a member with one running mission holding two lessons. The first is
 * an online one open since yesterday and ending in twelve hours; the second is an offline one
 * running from tomorrow to three days out. schedule seeds this data, logs in and returns the
 * ScheduleFragment's view. Today's list must hold only the first lesson, signable from its icon,
 * while the upcoming screen lists only the second and refuses both sign-in and opening it.
 */
package com.bravofen.missions;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.fragment.ScheduleFragment;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.ComingScheduleActivity;
import com.bravofen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /** A member with one running mission: a lesson open today and one starting tomorrow. */
    private View schedule() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser u = Seed.user("13800000002", "小王", c, 0);
        AVObject m = Seed.mission("销售特训", c, boss, -1, 5);
        // -1 to 0.5 days: started a day ago, ends 12 hours from now, join type 0.
        Seed.lesson(m, "谈判技巧", -1, 0.5, 0);
        // 1 to 3 days: not yet started, join type 1.
        Seed.lesson(m, "客户拜访", 1, 3, 1);
        Seed.join(m, u, null, 1, 0);
        MainActivity main = Seed.login(u, false);
        return Seed.fragment(main, ScheduleFragment.class).getView();
    }

    /** Row 0 is the end-time tag, row 1 the lesson. */
    private static View lesson(View page) {
        return ((RecyclerView) page.findViewById(R.id.rvMission)).getChildAt(1);
    }

    @Test
    public void todaysLessonIsListedAndSignedInFromTheSchedule() throws Exception {
        View page = schedule();
        String shown = Robo.texts(page);
        assertTrue(shown.contains("谈判技巧") && shown.contains("#销售特训#") && shown.contains("参加方式  在线学习"));
        // Tomorrow's lesson must not appear in today's list.
        assertTrue(!shown.contains("客户拜访"));
        // Tapping the icon signs in directly, without going through the detail screen.
        lesson(page).findViewById(R.id.ivIcon).performClick();
        assertTrue(Seed.dialogShows("经验值+50,积分+20"));
        assertEquals(1, AVStore.all("MissionLessonSign").size());
        // The page refreshes to show 0% progress once signed in.
        assertTrue(Robo.texts(page).contains("0%"));
    }

    @Test
    public void upcomingLessonsCannotBeSignedInYet() throws Exception {
        View page = schedule();
        page.findViewById(R.id.linComingLesson).performClick();
        Robo.idle();
        ComingScheduleActivity coming = follow(ComingScheduleActivity.class);
        String shown = Robo.texts(coming);
        assertTrue(shown.contains("客户拜访") && shown.contains("参加方式  线下学习"));
        assertTrue(!shown.contains("谈判技巧"));
        // As on the schedule page, row 1 is the lesson, after the tag row.
        View row = ((RecyclerView) coming.findViewById(R.id.rvMission)).getChildAt(1);
        row.findViewById(R.id.ivIcon).performClick();
        assertEquals("对不起，当前时间无法签到", Robo.toast());
        // Tapping the row itself is refused too, since the member has not signed in.
        row.performClick();
        assertEquals("签到后才能查看课程", Robo.toast());
    }
}
