/*
 * Checks on-site sign-in for an offline lesson (join type 1) whose place is pinned at 22.5400,
 * 113.9500. signing seeds a company, its boss, a member and a running mission with that lesson. It
 * then logs the member in and walks from the task list through the mission detail to the sign
 * button, so every test starts on the sign screen with a position taken from the location.* system
 * properties. noPosition clears the coordinates after each test so a later test in the same JVM
 * does not inherit them.
 */
package com.bravofen.missions;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MissionDetailedActivity;
import com.bravofen.ui.OffLineSignActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.followController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineSignTest {

    /** The member stands at lat,lng (the location stand-in's setting) and opens the offline lesson's sign-in. */
    private OffLineSignActivity signAt(String lat, String lng) throws Exception {
        return signing(lat, lng).get();
    }

    /** As signAt, keeping the screen's controller. */
    private ActivityController<OffLineSignActivity> signing(String lat, String lng) throws Exception {
        // Set first, before any screen is started, so the position is in place by the time the
        // sign screen comes up.
        System.setProperty("location.lat", lat);
        System.setProperty("location.lng", lng);
        System.setProperty("location.city", "深圳市");
        Company c = Seed.company("星河科技");
        MLUser boss = Seed.user("13800000001", "老板", c, 1);
        MLUser u = Seed.user("13800000002", "小王", c, 0);
        AVObject m = Seed.mission("销售特训", c, boss, -1, 5);
        AVObject ml = Seed.lesson(m, "客户拜访", -1, 2, 1);
        ml.put("location", "科技园A座301");
        // The seeded lesson has no place, so the address and point are added here and saved again.
        // The on-site cases below stand 0.001 degrees of latitude north of this point, about 111
        // m, and the far case 0.01 degrees, about 1.1 km.
        ml.put("locationPoint", new AVGeoPoint(22.5400, 113.9500));
        AVStore.save(ml);
        // isJoin 1 makes the member a participant, so the mission is the first row of his task
        // list clicked below.
        Seed.join(m, u, null, 1, 0);
        MainActivity main = Seed.login(u, false);
        ((RecyclerView) main.findViewById(R.id.rvMission)).getChildAt(0).performClick();
        // Lets the click's navigation and loading run before follow looks for the next screen.
        Robo.idle();
        MissionDetailedActivity detail = follow(MissionDetailedActivity.class);
        ((RecyclerView) detail.findViewById(R.id.rv)).getChildAt(0).findViewById(R.id.btnSign).performClick();
        Robo.idle();
        // The controller is returned rather than the activity so a test can recreate the screen.
        return followController(OffLineSignActivity.class);
    }

    @After
    public void noPosition() {
        System.clearProperty("location.lat");
        System.clearProperty("location.lng");
    }

    @Test
    public void signingInOnSiteRecordsThePosition() throws Exception {
        OffLineSignActivity a = signAt("22.5410", "113.9500");
        String shown = Robo.texts(a);
        // The screen must show the lesson's address, the city from the location properties and the
        // member's nick.
        assertTrue(shown.contains("科技园A座301") && shown.contains("深圳市") && shown.contains("小王"));
        TextView sign = (TextView) a.findViewById(R.id.tvSign);
        assertTrue(sign.isClickable());
        sign.performClick();
        assertTrue(Seed.dialogShows("经验值+50,积分+20"));
        // One tap writes exactly one sign record, and it stores the member's own position, 22.541,
        // not the lesson's 22.5400.
        List<AVObject> signs = AVStore.all("MissionLessonSign");
        assertEquals(1, signs.size());
        assertEquals(22.541, signs.get(0).getAVGeoPoint("location").getLatitude(), 1e-9);
        // Closing the reward dialog also closes the sign screen.
        Robo.dialog().findViewById(R.id.ivDialogBtn).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void turningTheScreenKeepsTheLessonToSignIn() throws Exception {
        ActivityController<OffLineSignActivity> c = signing("22.5410", "113.9500");
        // recreate destroys and rebuilds the activity as a rotation does; the rebuilt screen must
        // still know which lesson it signs in to, and still write exactly one record.
        c.recreate();
        Robo.idle();
        assertTrue(Robo.texts(c.get()).contains("科技园A座301"));
        c.get().findViewById(R.id.tvSign).performClick();
        assertTrue(Seed.dialogShows("经验值+50,积分+20"));
        assertEquals(1, AVStore.all("MissionLessonSign").size());
    }

    @Test
    public void signTimeShowsTheWeekdayOfTheDate() throws Exception {
        String shown = Robo.text(signAt("22.5410", "113.9500"), R.id.tvSignTime);
        Calendar c = Calendar.getInstance();
        // The first ten characters are the date as yyyy.MM.dd, and the second space-separated
        // token is the weekday.
        c.setTime(new SimpleDateFormat("yyyy.MM.dd").parse(shown.substring(0, 10)));
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
        // string; a Wednesday gives 4, index 3, the fourth character.
        assertEquals("星期" + "日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1), shown.split(" ")[1]);
    }

    @Test
    public void tooFarAwayCannotSignIn() throws Exception {
        // 0.01 degrees of latitude from the lesson point, about 1.1 km, is expected to be out of
        // range.
        OffLineSignActivity a = signAt("22.5500", "113.9500");
        // Too far means the button is inert, a tip is shown and nothing is stored.
        assertFalse(a.findViewById(R.id.tvSign).isClickable());
        assertTrue(a.findViewById(R.id.tvSignTips).isShown());
        assertTrue(AVStore.all("MissionLessonSign").isEmpty());
    }
}
