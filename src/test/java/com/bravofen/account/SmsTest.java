/*
 * Covers the flows that send an SMS code: finishing a first-time profile, registration, password
 * reset and binding a notification phone from Settings. Each test asks the screen to send a code,
 * reads it back from the backend replacement's log with Accounts.smsCode, tries Accounts.wrong of
 * it to see the refusal and then enters the real code. The avatar test answers the picker and crop
 * activities itself, with JPEG files written by picture.
 */
package com.bravofen.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CreateNewPassword;
import com.bravofen.ui.CreateUserInfo;
import com.bravofen.ui.ForgetPassword;
import com.bravofen.ui.IdentificationMobileConfirm;
import com.bravofen.ui.IndentifiedMobile;
import com.bravofen.ui.Login;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Register;
import com.bravofen.ui.Setting;
import com.bravofen.ui.VerifySmsCode;
import com.bravofen.util.selectPicUtils;
import com.hyphenate.chat.EMServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.toast;
import static com.bravofen.Robo.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    @Test
    public void firstLoginCompletesTheProfileWithPickedAvatarAndSmsCode() throws Exception {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        // isInited set to false makes the password log-in open CreateUserInfo instead of
        // MainActivity.
        u.setIsInited(false);
        AVStore.save(u);
        CreateUserInfo info = Accounts.passwordLogin("13800000001", "secret1", CreateUserInfo.class);
        click(info, R.id.ivAvatar);
        // The album option starts the picker for a result; the test takes that intent from the
        // shadow and answers it.
        Robo.clickInDialog("从相册选择");
        ShadowActivity sa = shadowOf(info);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        // The picker's result is a list of paths under "select_result"; a real JPEG is written
        // first so the app can open the chosen file.
        ArrayList<String> chosen = new ArrayList<>(Collections.singletonList(picture(info, "pick.jpg")));
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result carries no data; the app reads the image at cropImageUri, so a file is
        // written there before the result is delivered.
        picture(info, selectPicUtils.cropImageUri.getPath());
        sa.receiveResult(crop, Activity.RESULT_OK, null);
        type(info, R.id.etNickname, "小明");
        type(info, R.id.etPhone, "13900000000");
        // The code is sent to the number typed, 13900000000, which is why smsCode is asked for
        // that number and not for the login phone.
        click(info, R.id.btn_sms_retry);
        String code = Accounts.smsCode("13900000000");
        // Accounts.wrong gives 654321 for 123456 and 123456 for anything else, so the typed code
        // always differs from the one sent.
        type(info, R.id.etSmsCode, Accounts.wrong(code));
        click(info, R.id.btnFinish);
        assertEquals("验证手机号失败", toast());
        type(info, R.id.etSmsCode, code);
        click(info, R.id.btnFinish);
        follow(MainActivity.class);
        MLUser saved = AVStore.get("_User", u.getObjectId());
        assertTrue(saved.getIsInited());
        assertEquals("小明", saved.getNickname());
        // The number typed on the profile becomes the notify phone, while the username stays the
        // login phone.
        assertEquals("13900000000", saved.getNotifyPhone());
        assertNotNull(saved.getAvatarUrl());
        // Finishing the profile leaves a chat account under the user's object id.
        assertTrue(EMServer.hasAccount(u.getObjectId()));
    }

    @Test
    public void profileWithoutAvatarIsRefused() {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        u.setIsInited(false);
        AVStore.save(u);
        CreateUserInfo info = Accounts.passwordLogin("13800000001", "secret1", CreateUserInfo.class);
        // Nothing has been picked or typed; the refusal named in the toast is the missing avatar.
        click(info, R.id.btnFinish);
        assertEquals("请上传一个头像", toast());
    }

    @Test
    public void registrationVerifiesThePhoneBySms() {
        Register reg = start(Register.class);
        type(reg, R.id.etPhone, "13800000005");
        type(reg, R.id.etPassword, "secret1");
        // llRightContainer is the forward action on the register, verify, reset and bind screens
        // alike.
        click(reg, R.id.llRightContainer);
        VerifySmsCode verify = follow(VerifySmsCode.class);
        String code = Accounts.smsCode("13800000005");
        type(verify, R.id.etSmsCode, Accounts.wrong(code));
        click(verify, R.id.llRightContainer);
        // A wrong code shows the backend error code 603 and its message joined as one string.
        assertEquals("603Invalid SMS code.", toast());
        type(verify, R.id.etSmsCode, code);
        click(verify, R.id.llRightContainer);
        follow(CreateUserInfo.class);
    }

    @Test
    public void passwordResetBySmsThenLogInWithTheNewPassword() {
        Accounts.user("13800000001", "secret1", 0);
        ForgetPassword forget = start(ForgetPassword.class);
        type(forget, R.id.etMobile, "13800000001");
        click(forget, R.id.btn_sms_retry);
        // The code for the phone just typed is read and entered in one step.
        type(forget, R.id.etSmsCode, Accounts.smsCode("13800000001"));
        click(forget, R.id.llRightContainer);
        CreateNewPassword create = follow(CreateNewPassword.class);
        type(create, R.id.etPassword, "newpass1");
        type(create, R.id.etPasswordConfirm, "newpass1");
        click(create, R.id.llRightContainer);
        follow(Login.class);
        assertEquals("修改成功", toast());
        Accounts.passwordLogin("13800000001", "newpass1", MainActivity.class);
    }

    @Test
    public void passwordResetWithAWrongCodeIsRefused() {
        Accounts.user("13800000001", "secret1", 0);
        ForgetPassword forget = start(ForgetPassword.class);
        type(forget, R.id.etMobile, "13800000001");
        click(forget, R.id.btn_sms_retry);
        type(forget, R.id.etSmsCode, Accounts.wrong(Accounts.smsCode("13800000001")));
        // The wrong code is not refused on this screen; the error toast only comes when
        // CreateNewPassword submits the new password.
        click(forget, R.id.llRightContainer);
        CreateNewPassword create = follow(CreateNewPassword.class);
        type(create, R.id.etPassword, "newpass1");
        type(create, R.id.etPasswordConfirm, "newpass1");
        click(create, R.id.llRightContainer);
        assertEquals("603Invalid SMS code.", toast());
    }

    @Test
    public void bindingANotificationPhoneFromSettings() {
        MLUser u = Accounts.user("13800000001", "secret1", 0);
        // signIn logs u in without any screen, so Setting opens as it would for a logged-in user.
        Accounts.signIn(u, "secret1");
        click(start(Setting.class), R.id.relChangePhone);
        click(follow(IdentificationMobileConfirm.class), R.id.btn_change_mobile);
        IndentifiedMobile bind = follow(IndentifiedMobile.class);
        type(bind, R.id.etPhoneNumber, "13900000000");
        click(bind, R.id.btn_sms_retry);
        String code = Accounts.smsCode("13900000000");
        type(bind, R.id.etSmsCode, Accounts.wrong(code));
        click(bind, R.id.llRightContainer);
        assertEquals("绑定失败:验证码错误", toast());
        type(bind, R.id.etSmsCode, code);
        click(bind, R.id.llRightContainer);
        // A successful bind returns to the confirm screen, which then shows the new number.
        IdentificationMobileConfirm done = follow(IdentificationMobileConfirm.class);
        assertEquals("13900000000", ((TextView) done.findViewById(R.id.tvPhoneNum)).getText().toString());
        assertEquals("13900000000", AVStore.<MLUser>get("_User", u.getObjectId()).getNotifyPhone());
    }

    @Test
    public void aNumberWithACountryPrefixIsRefusedAsInvalid() {
        IndentifiedMobile bind = start(IndentifiedMobile.class);
        // A number starting with "+" is refused with a toast once a code is asked for.
        type(bind, R.id.etPhoneNumber, "+8613900000");
        click(bind, R.id.btn_sms_retry);
        assertEquals("手机号无效", toast());
    }

    /**
     * A name starting with "/" is taken as an absolute path, as for the crop target; any other
     * name goes into the activity's cache directory. Returns the path written.
     */
    private static String picture(Activity a, String name) throws Exception {
        File f = name.startsWith("/") ? new File(name) : new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 40x40 bitmap at quality 90 gives a small JPEG file the app can decode.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }
}
