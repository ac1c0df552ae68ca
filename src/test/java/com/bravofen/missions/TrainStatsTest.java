/*
 * Checks the training statistics screen an admin opens, and its drill-down to ended missions. One
 * mission ended minutes ago with two members at 100% and 50%, and a second, still running, has
 * only an unjoined phone entry. After switching to the year range, the counters must count only
 * the ended mission and its two members. The detail list must name only that mission, and tapping
 * it opens its management screen.
 */
package com.bravofen.missions;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MissionManageActivity;
import com.bravofen.ui.TrainDetailActivity;
import com.bravofen.ui.TrainManageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrainStatsTest {

    private static String text(TrainManageActivity a, int id) {
        // Trimmed so surrounding whitespace does not affect the comparisons.
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void trainingStatisticsAndEndedMissions() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser wang = Seed.user("13800000002", "小王", c, 0);
        MLUser li = Seed.user("13800000003", "小李", c, 0);
        // From 0.02 to 0.01 days ago, about 28.8 to 14.4 minutes, so it has already ended.
        AVObject ended = Seed.mission("晨会演练", c, boss, -0.02, -0.01);
        Seed.join(ended, wang, null, 1, 100);
        Seed.join(ended, li, null, 1, 50);
        // Running and with no joined member, so it must not show among the ended missions.
        Seed.join(Seed.mission("销售特训", c, boss, -0.02, 5), null, "13900000009", 0, 0);
        Seed.login(boss, true);
        TrainManageActivity a = start(TrainManageActivity.class);
        click(a, R.id.tvYear);
        // The figures load after the click, so the test waits for the count and a percentage to
        // appear before reading them.
        assertTrue(Seed.shows(a.findViewById(R.id.tvMissionCount), "1") && Seed.shows(a.findViewById(R.id.tvB), "%"));
        assertEquals("1", text(a, R.id.tvMissionCount));
        assertEquals("2", text(a, R.id.tvJoinCount));
        assertEquals("1", text(a, R.id.tvJoinAverage));
        assertEquals("66%", text(a, R.id.tvA));
        assertEquals("50%", text(a, R.id.tvB));
        click(a, R.id.layoutGoTrain);
        TrainDetailActivity detail = follow(TrainDetailActivity.class);
        String shown = Robo.texts(detail);
        assertTrue(shown.contains("晨会演练") && !shown.contains("销售特训"));
        ((RecyclerView) detail.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        Robo.idle();
        assertTrue(Robo.texts(follow(MissionManageActivity.class)).contains("晨会演练"));
    }
}
