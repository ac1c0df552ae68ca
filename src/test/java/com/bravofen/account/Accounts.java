package com.bravofen.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMServer;

import org.robolectric.shadows.ShadowLog;

import static com.bravofen.Robo.idle;

/** Seeds accounts in the backend and chat replacements. */
final class Accounts {
    private Accounts() {
    }

    static MLUser user(String phone, String pwd, int status) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setMobilePhoneNumber(phone);
        u.setNickname("Tom");
        u.setStatus(status);
        u.setIsInited(true);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), pwd);
        EMServer.register(u.getObjectId(), "x", "Tom");
        return u;
    }

    /** The last SMS code the backend replacement wrote to the log for phone. */
    static String smsCode(String phone) {
        String code = null;
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AVOSCloud"))
            if (i.msg.startsWith("SMS code for " + phone + ": ")) code = i.msg.substring(i.msg.length() - 6);
        return code;
    }

    /** A code that is not code. */
    static String wrong(String code) {
        return code.equals("123456") ? "654321" : "123456";
    }

    /** Clicks the view under root that shows text. */
    static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            idle();
            return true;
        }
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }
}
