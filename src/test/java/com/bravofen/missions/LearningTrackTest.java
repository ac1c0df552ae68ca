/*
 * Checks the learning-track screen opened from the main screen. Of two missions the member joined,
 * only the one at progress 100 is listed as completed, with the company name and today's date in
 * the yyyy年M月dd日 pattern. The one at 40 is left out.
 */
package com.bravofen.missions;

import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionLocusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LearningTrackTest {

    @Test
    public void completedMissionsAreListedByDate() throws Exception {
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser u = Seed.user("13800000002", "小王", c, 0);
        Seed.join(Seed.mission("安全培训", c, boss, -3, 3), u, null, 1, 100);
        Seed.join(Seed.mission("销售特训", c, boss, -1, 5), u, null, 1, 40);
        MainActivity main = Seed.login(u, false);
        click(main, R.id.relLearnTrack);
        String shown = Robo.texts(follow(MissionLocusActivity.class));
        assertTrue(shown.contains("完成了 安全培训 任务") && shown.contains("星河科技"));
        assertTrue(shown.contains(new java.text.SimpleDateFormat("yyyy年M月dd日").format(new java.util.Date())));
        assertFalse(shown.contains("销售特训"));
    }
}
