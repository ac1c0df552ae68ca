/*
 * Drives app start-up from Splash under Robolectric. On a first run Splash hands over to a
 * four-page guide, and the button on its last page opens Login and clears the first-run flag. On a
 * later run with no stored phone and password, Splash goes straight to Login. The first test sets
 * nothing, so it relies on the flag being set in a fresh application.
 */
package com.bravofen;

import android.support.v4.view.ViewPager;

import com.bravofen.base.SystemConfigManager;
import com.bravofen.ui.Login;
import com.bravofen.ui.Splash;
import com.bravofen.ui.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunPagesThroughTheGuidesToLogin() {
        Splash splash = start(Splash.class);
        WelcomeActivity welcome = follow(WelcomeActivity.class);
        assertTrue(splash.isFinishing());
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        // Pages 1 to 3 are shown in turn, idling after each so the page change is processed before
        // the next one; the loop ends on the last page, index 3.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            idle();
        }
        // ivTiyan sits on the last guide page; one click has to both open Login and mark the first
        // run as done.
        welcome.findViewById(R.id.ivTiyan).performClick();
        follow(Login.class);
        assertTrue(welcome.isFinishing());
        assertFalse(SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).isFirstRun());
    }

    @Test
    public void laterStartWithNoStoredLoginOpensLogin() {
        // With only the first-run flag cleared and no "user"/"pass" stored, Splash skips the guide
        // and has no login to try.
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        start(Splash.class);
        follow(Login.class);
    }
}
