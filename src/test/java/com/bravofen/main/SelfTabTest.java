/*
 * Tests the self tab of the main screen. open() logs in, switches to the tab and keeps the
 * SelfFragment's root view in the self field, which text() and tap() then read and click. tap()
 * runs pending work after each click, so an identity switch or a check-in has finished before
 * views and stored records are checked. The tests cover the admin's toggle between personal and
 * company views, a non-admin's unchanged view, and the daily check-in with its reward and refusal.
 */
package com.bravofen.main;

import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.base.MLContext;
import com.bravofen.fragment.SelfFragment;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.SignRecord;
import com.bravofen.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelfTabTest {
    /**
     * Replaced on each open() call. text() and tap() throw a NullPointerException if open() has
     * not run first.
     */
    private View self;

    private void open(String phone) {
        MainActivity main = Seed.login(phone);
        click(main, R.id.tabSelf);
        self = Seed.fragment(main, SelfFragment.class).getView();
    }

    private String text(int id) {
        return ((TextView) self.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        self.findViewById(id).performClick();
        com.bravofen.Robo.idle();
    }

    @Test
    public void adminSwitchesToTheCompanyDashboardWithItsCountsAndBack() {
        Company acme = Seed.company("Acme");
        Seed.user("13800000001", "Boss", acme, 1);
        Seed.user("13800000002", "Ann", acme, 0);
        // Each pass saves one mission and one lesson for the company, with lesson statuses 1 and
        // then 0. The dashboard is then expected to show 2 tasks and 2 members, but only 1 course,
        // so one of the two statuses is not counted.
        for (int status : new int[]{1, 0}) {
            AVObject m = new Mission();
            m.put("company", acme);
            AVStore.save(m);
            AVObject l = new Lesson();
            l.put(Lesson.BELONG_TO_COMPANY, acme);
            l.put(Lesson.STATUS, status);
            AVStore.save(l);
        }
        open("13800000001");
        tap(R.id.relChangeIdentify);
        // While the company dashboard is shown, the stored identity is 2. A second tap returns it
        // to 0 and the personal view.
        assertEquals(2, MLContext.getIdentify());
        assertEquals(View.VISIBLE, self.findViewById(R.id.linCompanyInfo).getVisibility());
        assertEquals(View.GONE, self.findViewById(R.id.linUserInfo).getVisibility());
        assertEquals("Acme", text(R.id.tvName));
        assertEquals("2", text(R.id.tvTask));
        assertEquals("1", text(R.id.tvCourses));
        assertEquals("2", text(R.id.tvMember));
        tap(R.id.relChangeIdentify);
        assertEquals(0, MLContext.getIdentify());
        assertEquals(View.VISIBLE, self.findViewById(R.id.linUserInfo).getVisibility());
        assertEquals("Boss", text(R.id.tvName));
    }

    @Test
    public void aMemberWhoIsNoAdminKeepsThePersonalView() {
        Seed.user("13800000002", "Ann", Seed.company("Acme"), 0);
        open("13800000002");
        tap(R.id.relChangeIdentify);
        assertEquals(0, MLContext.getIdentify());
        assertEquals(View.GONE, self.findViewById(R.id.linCompanyInfo).getVisibility());
    }

    @Test
    public void dailyCheckInRecordsAndRewardsOnceThenRefuses() {
        MLUser u = Seed.user("13800000003", "Tom", null, 0);
        open("13800000003");
        // The first check-in stores one SignRecord and raises the user's gold from 0 to 20. The
        // second tap shows the refusal toast and adds no record.
        tap(R.id.llRightContainer);
        assertEquals(1, AVStore.all("SignRecord").size());
        assertEquals(20, AVStore.get("_User", u.getObjectId()).getInt("gold"));
        tap(R.id.llRightContainer);
        assertEquals("今日已签到过了", toast());
        assertEquals(1, AVStore.all("SignRecord").size());
    }

    @Test
    public void checkInWithinTwentyHoursOfTheLastIsRefused() {
        MLUser u = Seed.user("13800000003", "Tom", null, 0);
        SignRecord last = new SignRecord();
        last.setUser(u);
        // A SignRecord saved just before login counts as a recent check-in, so the first tap is
        // already refused and gold stays 0.
        AVStore.save(last);
        open("13800000003");
        tap(R.id.llRightContainer);
        assertEquals("今日已签到过了", toast());
        assertEquals(1, AVStore.all("SignRecord").size());
        assertEquals(0, AVStore.get("_User", u.getObjectId()).getInt("gold"));
    }
}
