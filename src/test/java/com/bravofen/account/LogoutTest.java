/*
 * Logs in through the phone/password screen, then logs out from Settings after confirming a
 * dialog. Afterwards the stored phone and password are empty strings, the backend has no current
 * user, and the chat client reports no earlier login.
 */
package com.bravofen.account;

import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.base.MLContext;
import com.bravofen.service.UserService;
import com.bravofen.ui.Login;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Setting;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logOutFromSettingsClearsTheStoredLoginAndOpensLogin() {
        Accounts.user("13800000001", "secret1", 0);
        Accounts.passwordLogin("13800000001", "secret1", MainActivity.class);
        // Proves the password was stored first, so the empty value after logout shows it was
        // cleared and not that it was never written.
        assertEquals("secret1", MLContext.getUserLogin("pass"));
        click(start(Setting.class), R.id.relLogout);
        // Logout goes through a confirmation dialog; it has to be confirmed before Login opens.
        Robo.clickInDialog("确定");
        follow(Login.class);
        assertEquals("", MLContext.getUserLogin("user"));
        assertEquals("", MLContext.getUserLogin("pass"));
        assertNull(UserService.getCurrentUser());
        assertFalse(EMClient.getInstance().isLoggedInBefore());
    }
}
