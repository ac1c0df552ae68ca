/*
 * Exercises the phone/password screen (LoginTest) against the backend and chat replacements. A
 * good log-in opens MainActivity and stores the password; a wrong password, unknown phone, empty
 * password, unverified phone, banned status or failed chat log-in each ends in its own dialog,
 * toast or screen. Two tests sign the chat account off from the server side after logging in and
 * expect Login to reopen with the matching intent extra. dialogText reads the message of the
 * latest dialog.
 */
package com.bravofen.account;

import android.app.Dialog;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.MLUser;
import com.bravofen.ui.Login;
import com.bravofen.ui.LoginTest;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.VerifySmsCode;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {

    @Test
    public void hiddenEntryLogsInWithPhoneAndPassword() {
        Login login = start(Login.class);
        // loginElse is the hidden way from Login to the phone/password screen; the user is created
        // after the click, which works because only the later log-in reads it.
        click(login, R.id.loginElse);
        Accounts.user("13800000001", "secret1", 0);
        Accounts.passwordLogin(follow(LoginTest.class), "13800000001", "secret1");
        follow(MainActivity.class);
        assertEquals("secret1", new ShareReferanceUtils(RuntimeEnvironment.getApplication(), "USER").getStringValue("pass", ""));
    }

    @Test
    public void wrongPasswordShowsItsDialog() {
        Accounts.user("13800000001", "secret1", 0);
        // The user exists and only the password differs, which gives the wrong-password message
        // rather than the unknown-user one below.
        Accounts.passwordLogin(start(LoginTest.class), "13800000001", "secret2");
        assertEquals("密码错误，请重新填写", dialogText());
    }

    @Test
    public void unknownUserShowsItsDialogAndOkReturnsToLogin() {
        // No user was created for this phone, so the backend finds no account.
        Accounts.passwordLogin(start(LoginTest.class), "13800000009", "secret1");
        assertEquals("用户不存在，请重新填写", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        follow(Login.class);
    }

    @Test
    public void emptyPasswordIsRefused() {
        Accounts.passwordLogin(start(LoginTest.class), "13800000001", "");
        assertEquals("请输入密码", toast());
    }

    @Test
    public void unverifiedPhoneLeadsToSmsVerification() {
        MLUser u = Accounts.user("13800000003", "secret1", 0);
        // Accounts.user does not set mobilePhoneVerified; setting it to false and saving again is
        // what leads to the verification dialog.
        u.put("mobilePhoneVerified", false);
        AVStore.save(u);
        Accounts.passwordLogin(start(LoginTest.class), "13800000003", "secret1");
        assertEquals("未验证手机号", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        follow(VerifySmsCode.class);
    }

    @Test
    public void bannedAccountIsSentBackToLogin() {
        // Status 1 is the banned case; the other tests use 0, which lets the log-in go on.
        Accounts.user("13800000002", "secret1", 1);
        Accounts.passwordLogin("13800000002", "secret1", Login.class);
        assertEquals("对不起该账号已被查封", toast());
    }

    @Test
    public void chatLoginElsewhereForcesANewLogin() {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        Accounts.passwordLogin("13800000001", "secret1", MainActivity.class);
        // The second argument chooses the sign-off kind: false expects the "conflict" extra, true
        // (next test) the "account_removed" extra. idle lets the chat listener react before Login
        // is looked for.
        EMServer.signOff(u.getObjectId(), false);
        idle();
        assertTrue(follow(Login.class).getIntent().getBooleanExtra("conflict", false));
    }

    @Test
    public void removedChatAccountForcesANewLogin() {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        Accounts.passwordLogin("13800000001", "secret1", MainActivity.class);
        EMServer.signOff(u.getObjectId(), true);
        idle();
        assertTrue(follow(Login.class).getIntent().getBooleanExtra("account_removed", false));
    }

    @Test
    public void chatLoginFailureReturnsToLogin() {
        Accounts.user("13800000001", "secret1", 0);
        // EMServer is reset after the user and chat account were made, so the backend accepts the
        // password but the chat log-in fails.
        EMServer.reset();
        Accounts.passwordLogin("13800000001", "secret1", Login.class);
        // This toast uses a custom view, so its text is read from exToastText instead of through
        // Robo.toast.
        TextView t = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.exToastText);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_failure_failed), t.getText().toString());
    }

    /**
     * The message dialogs keep their text in txt_msg and their OK button in btn_sure.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.txt_msg)).getText().toString();
    }
}
