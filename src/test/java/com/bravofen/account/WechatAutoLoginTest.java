/*
 * Starts the app as after an earlier WeChat log-in: the "USER" store holds a uid, the type
 * "weixin" and an access token instead of a phone and password, and the backend user carries the
 * same uid under authData.weixin. Splash has to log that user in and open MainActivity, and the
 * app's web token then arrives asynchronously.
 */
package com.bravofen.account;

import com.avos.avoscloud.AVStore;
import com.bravofen.Robo;
import com.bravofen.base.MLApplication;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WechatAutoLoginTest {

    @Test
    public void storedWechatLoginOpensTheMainScreen() throws Exception {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        // The uid stored below must equal this authData entry for the launch log-in to find the
        // user.
        u.put("authData", Collections.singletonMap("weixin", Collections.singletonMap("uid", "union-1")));
        AVStore.save(u);
        // Marked as not a first run, so Splash does not open the guide.
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        ShareReferanceUtils share = new ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER");
        share.setStringValue("uid", "union-1");
        share.setStringValue("type", "weixin");
        share.setStringValue("access_token", "tok-1");
        start(Splash.class);
        follow(MainActivity.class);
        assertEquals(u.getObjectId(), UserService.getCurrentUserId());
        // The token may be set only after MainActivity is open, so Robo.until keeps checking for a
        // non-empty value instead of asserting once.
        assertTrue("the web API token, given for the WeChat sign-in's token", Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                return MLApplication.token != null && !MLApplication.token.isEmpty();
            }
        }));
    }
}
