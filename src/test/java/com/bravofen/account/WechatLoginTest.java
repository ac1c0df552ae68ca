/*
 * Tests the WeChat button on Login. Before each test system properties supply a WeChat unionid,
 * token and nickname, and they are cleared after each test so no later test sees them. An unknown
 * uid leads to CreateUserInfo with the WeChat nickname filled in, a uid found in a user's authData
 * leads to MainActivity, and without the WeChat package installed a toast refuses the log-in. In
 * both sign-in cases LoadingActivity is expected among the started activities.
 */
package com.bravofen.account;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CreateUserInfo;
import com.bravofen.ui.LoadingActivity;
import com.bravofen.ui.Login;
import com.bravofen.ui.MainActivity;
import com.bravofen.service.UserService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WechatLoginTest {

    @Before
    public void signedInToWechat() {
        // union-1 is the uid the known-user test stores under authData.weixin.uid.
        System.setProperty("wechat.unionid", "union-1");
        System.setProperty("wechat.access_token", "tok-1");
        System.setProperty("wechat.nickname", "微信小明");
    }

    @After
    public void signOut() {
        System.clearProperty("wechat.unionid");
        System.clearProperty("wechat.access_token");
        System.clearProperty("wechat.nickname");
    }

    @Test
    public void newUserGoesOnToCompleteTheProfile() {
        // Login checks that the WeChat package is installed; the refusal test leaves this call
        // out.
        Accounts.installWechat();
        click(start(Login.class), R.id.btnLogin);
        CreateUserInfo info = follow(CreateUserInfo.class);
        coveredWhileSigningIn();
        // The profile screen is told the log-in type through its intent.
        assertEquals("weixin", info.getIntent().getStringExtra("type"));
        // The new user is already the current user, named after the WeChat nickname.
        assertEquals("微信小明", UserService.getCurrentUser().getNickname());
        assertEquals("微信小明", ((android.widget.EditText) info.findViewById(R.id.etNickname)).getText().toString());
    }

    @Test
    public void knownUserGoesToTheMainScreen() {
        Accounts.installWechat();
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        Map<String, Object> auth = new HashMap<>();
        auth.put("uid", "union-1");
        u.put("authData", Collections.singletonMap("weixin", auth));
        AVStore.save(u);
        click(start(Login.class), R.id.btnLogin);
        follow(MainActivity.class);
        coveredWhileSigningIn();
        assertEquals(u.getObjectId(), UserService.getCurrentUserId());
    }

    @Test
    public void withoutWechatInstalledLoginIsRefused() {
        click(start(Login.class), R.id.btnLogin);
        assertEquals("你还没有安装微信", toast());
    }

    /**
     * Called after follow, it expects the next started activity still queued on the application to
     * be LoadingActivity.
     */
    private static void coveredWhileSigningIn() {
        String next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
        assertEquals(LoadingActivity.class.getName(), next);
    }
}
