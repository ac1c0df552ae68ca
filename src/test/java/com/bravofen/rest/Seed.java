package com.bravofen.rest;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.LoginTest;
import com.bravofen.ui.MainActivity;
import com.hyphenate.chat.EMServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Date;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;
import static com.bravofen.Robo.type;

/** Test data in the backend and chat replacements; log-in through the app's phone/password screen. */
final class Seed {
    private Seed() {
    }

    static MLUser user(String phone, String nick, Company company) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setMobilePhoneNumber(phone);
        u.setNickname(nick);
        u.setRealName(nick);
        u.setIsAdmin(0);
        u.setIsInited(true);
        if (company != null) u.setCompany(company);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "secret");
        EMServer.register(u.getObjectId(), "pw", nick);
        return u;
    }

    /** A company founded by a new user "Boss", with its chat group. */
    static Company company() {
        MLUser boss = user("13900000000", "Boss", null);
        Company c = new Company();
        c.setCompanyName("Acme");
        c.setFounder(boss);
        c.setGroupId(EMServer.createGroup(boss.getObjectId(), "Acme", "", 200, false));
        c.setServerTime(new Date(System.currentTimeMillis() + 864000000L));
        AVStore.save(c);
        boss.setCompany(c);
        boss.setIsAdmin(1);
        AVStore.save(boss);
        return c;
    }

    static void join(MLUser u, Company c) {
        EMServer.addMembers(c.getGroupId(), Arrays.asList(u.getObjectId()));
    }

    static void login(String phone) {
        LoginTest a = start(LoginTest.class);
        type(a, R.id.etPhone, phone);
        type(a, R.id.etPassword, "secret");
        click(a, R.id.btnLogin);
        follow(MainActivity.class);
    }

    /** The first view showing text under root (e.g. a dialog's button), or null. */
    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    static View inDialog(String text) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }
}
