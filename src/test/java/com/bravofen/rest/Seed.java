package com.bravofen.rest;

import com.avos.avoscloud.AVStore;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.hyphenate.chat.EMServer;

import java.util.Arrays;
import java.util.Date;

/** Test data in the backend and chat replacements; log-in through the app's phone/password screen. */
final class Seed extends com.bravofen.Seed {
    private Seed() {
    }

    static MLUser user(String phone, String nick, Company company) {
        return user(phone, nick, "secret", true, "mobilePhoneNumber", phone, "realName", nick, "isAdmin", 0, "belongToCompany", company);
    }

    /** A company founded by a new user "Boss", with its chat group. */
    static Company company() {
        MLUser boss = user("13900000000", "Boss", null);
        Company c = company(boss, "Acme");
        c.setGroupId(EMServer.createGroup(boss.getObjectId(), "Acme", "", 200, false));
        c.setServerTime(new Date(System.currentTimeMillis() + 864000000L));
        AVStore.save(c);
        return c;
    }

    static void join(MLUser u, Company c) {
        EMServer.addMembers(c.getGroupId(), Arrays.asList(u.getObjectId()));
    }

    static void login(String phone) {
        passwordLogin(phone, "secret", MainActivity.class);
    }
}
