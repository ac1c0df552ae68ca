/*
 * Tests the statistics screens reached from a company mission lesson's management page. open seeds
 * an admin with a company, a lesson, a mission, and a MissionLesson with preset counters. It adds
 * three joined members, two of whom have exam records. It then logs the admin in and starts
 * LessonManageDetaileActivity with the stored MissionLesson and Mission as extras. Each test taps
 * one entry on that page, follows the activity it starts and checks what that activity shows.
 */
package com.bravofen.lessons;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionLesson;
import com.bravofen.ui.ExamInfoManageActivity;
import com.bravofen.ui.LessonManageDetaileActivity;
import com.bravofen.ui.MissionManageUserListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExamStatsTest {
    /**
     * Set on every pass of the loop in open, so it ends as the object id of the last member
     * created, Cat; the no-exam test compares it with the profile intent's extra.
     */
    private String catId;

    @After
    public void close() {
        Seed.closeAll();
    }

    /** A company mission lesson whose exam Ann passed (90) and Ben failed (40); Cat joined but took no exam. */
    private LessonManageDetaileActivity open() {
        // The admin starts with balance 0 and a phone number that differs from all three members'
        // numbers.
        MLUser admin = Seed.user("13800000001", "Boss", 0);
        Seed.company(admin, "Acme");
        AVObject lesson = Seed.lesson(admin, "Java");
        AVObject mission = Seed.save("Mission", "name", "Training", "company", admin.getCompany());
        // The counters are set to agree with the records below: 2 takers, 1 pass, total 130 = 90 +
        // 40.
        AVObject ml = Seed.save("MissionLesson", "lesson", lesson, "belongToMission", mission,
                "examJoinNum", 2, "passedNum", 1, "totalScore", 130);
        String[] names = {"Ann", "Ben", "Cat"};
        // -1 marks Cat as a member with no ExamRecord; the check inside the loop skips saving one
        // for her.
        int[] scores = {90, 40, -1};
        for (int i = 0; i < 3; i++) {
            // The phone numbers end in the loop index, 0 to 2, so each member gets a distinct one.
            MLUser u = Seed.user("1390000000" + i, names[i], 0);
            catId = u.getObjectId();
            Seed.save("MissionJoinRecord", "belongToMission", mission, "user", u, "isJoin", 1);
            if (scores[i] >= 0) Seed.save("ExamRecord", "belongToMissionLesson", ml, "belongToUser", u, "score", scores[i]);
        }
        Seed.login(AVStore.<MLUser>get("_User", admin.getObjectId()));
        // The MissionLesson passed to the activity is read back from AVStore by id, and its lesson
        // field is set to the Lesson read back the same way.
        MissionLesson m = AVStore.get("MissionLesson", ml.getObjectId());
        m.put("lesson", AVStore.get("Lesson", lesson.getObjectId()));
        return Seed.start(LessonManageDetaileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LessonManageDetaileActivity.class).putExtra("missionLesson", m)
                .putExtra("mission", AVStore.<Mission>get("Mission", mission.getObjectId())));
    }

    /**
     * Casts the view found by id to TextView; a missing id gives a NullPointerException and a
     * non-text view gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void examResultsAreSplitIntoPassedAndFailed() {
        click(open(), R.id.layoutGoExmIfo);
        ExamInfoManageActivity a = Seed.follow(ExamInfoManageActivity.class);
        // 50% matches 1 pass out of 2 takers, and 65 matches 130 / 2, so Cat, who took no exam, is
        // not counted in either.
        assertEquals("50%", text(a.getWindow().getDecorView(), R.id.tvExamPassRisk));
        assertEquals("65", text(a.getWindow().getDecorView(), R.id.tvExamAverage));
        assertEquals("1", text(a.getWindow().getDecorView(), R.id.tvExamPassCount));
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
        PagerAdapter adapter = pager.getAdapter();
        assertEquals(2, adapter.getCount());
        // instantiateItem is called directly to get each page's Fragment and its view; page 0
        // holds the passed list and page 1 the failed list.
        View passed = ((android.support.v4.app.Fragment) adapter.instantiateItem(pager, 0)).getView();
        View failed = ((android.support.v4.app.Fragment) adapter.instantiateItem(pager, 1)).getView();
        assertEquals("通过考试（1）", text(passed, R.id.tvTag));
        assertEquals("未通过考试（1）", text(failed, R.id.tvTag));
        // Ben's 40 is the only failing record, so the failed list has exactly one row.
        assertEquals(1, ((RecyclerView) failed.findViewById(R.id.rvUser)).getAdapter().getItemCount());
    }

    @Test
    public void membersWithoutAnExamAreListed() {
        click(open(), R.id.tvGoNoExam);
        MissionManageUserListActivity a = Seed.follow(MissionManageUserListActivity.class);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.rvUser);
        // Measuring and laying out at 480x800 gives the RecyclerView a size, so it creates the row
        // views that getChildAt needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        // Tapping Cat's row must start an activity whose userId extra is her object id.
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(catId, profile.getStringExtra("userId"));
    }
}
