/*
 * Checks signing in to an online lesson (join type 0) from the mission detail screen. detail seeds
 * a running mission whose single lesson starts lessonStartDays from now and ends two days out,
 * logs the member in and opens the mission. It also keeps the member in u for later lookups, and
 * lessonRow picks that lesson's row. One test signs in within the lesson's time and checks the
 * reward and the unlocked lesson; the other tries before the lesson starts.
 */
package com.bravofen.missions;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.LessonActivity;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionDetailedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.bravofen.Robo.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineSignTest {
    /**
     * Set by detail; read after sign-in to match the record's user and to reload the member.
     */
    private MLUser u;

    /** A joined member opens his running mission from the task overview. */
    private MissionDetailedActivity detail(double lessonStartDays) throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        u = Seed.user("13800000002", "小王", c, 0);
        AVObject m = Seed.mission("销售特训", c, boss, -1, 5);
        // Ends in two days; -1 opened it a day ago, while 1 starts it tomorrow, outside the
        // lesson's time.
        Seed.lesson(m, "谈判技巧", lessonStartDays, 2, 0);
        Seed.join(m, u, null, 1, 0);
        MainActivity main = Seed.login(u, false);
        ((RecyclerView) main.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        Robo.idle();
        return follow(MissionDetailedActivity.class);
    }

    private static View lessonRow(MissionDetailedActivity a) {
        return ((RecyclerView) a.findViewById(R.id.rv)).getChildAt(0);
    }

    @Test
    public void signingInShowsTheRewardAndOpensTheLesson() throws Exception {
        MissionDetailedActivity a = detail(-1);
        // Opening the lesson before signing in is refused with a toast.
        lessonRow(a).performClick();
        assertEquals("签到后才能查看课程", Robo.toast());
        lessonRow(a).findViewById(R.id.btnSign).performClick();
        assertTrue(Seed.dialogShows("经验值+50,积分+20") && Robo.texts(Robo.dialog()).contains("签到成功"));
        List<AVObject> signs = AVStore.all("MissionLessonSign");
        assertEquals(1, signs.size());
        assertEquals(u.getObjectId(), signs.get(0).getAVObject("user").getObjectId());
        // Reloaded from the store so the reward is checked as saved: 50 experience and 20 company
        // points.
        AVObject me = AVStore.get("_User", u.getObjectId());
        assertEquals(50, me.getInt("experience"));
        assertEquals(20, me.getInt("companyPoint"));
        Robo.dialog().findViewById(R.id.ivDialogBtn).performClick();
        // After the dialog closes, the row shows 0% progress.
        assertEquals("0%", ((TextView) lessonRow(a).findViewById(R.id.tvTrophy)).getText().toString());
        // Now that the member is signed in, tapping the row opens the lesson screen.
        lessonRow(a).performClick();
        Robo.idle();
        follow(LessonActivity.class);
    }

    @Test
    public void lessonNotStartedCannotBeSignedIn() throws Exception {
        MissionDetailedActivity a = detail(1);
        // The lesson starts tomorrow, so sign-in is refused with a toast and no record is written.
        lessonRow(a).findViewById(R.id.btnSign).performClick();
        assertEquals("不在课程学习时间内，无法签到", Robo.toast());
        assertTrue(AVStore.all("MissionLessonSign").isEmpty());
    }
}
