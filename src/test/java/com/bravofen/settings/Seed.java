package com.bravofen.settings;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.util.ShareReferanceUtils;
import com.bravofen.util.ToolKits;

import static com.bravofen.Robo.idle;

/** Test data: a user stored in the backend replacement, logged in as LoginService does. */
final class Seed {
    static final String PWD = "pw123456";

    static MLUser user(String phone, String nick, Company company) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.put("mobilePhoneNumber", phone);
        u.put("mobilePhoneVerified", true);
        u.setNickname(nick);
        u.setIsInited(true);
        if (company != null) u.setCompany(company);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), PWD);
        return u;
    }

    static Company company(String name) {
        Company c = new Company();
        c.setCompanyName(name);
        AVStore.save(c);
        return c;
    }

    static void login(final MLUser u) {
        MLUser.logInInBackground(u.getUsername(), PWD, new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser user, AVException e) {
                ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
                share.setStringValue("user", user.getUsername());
                share.setStringValue("userId", user.getObjectId());
                share.setStringValue("pass", PWD);
                if (u.getCompany() != null) MLCache.saveCompany(AVStore.<Company>get("Company", u.getCompany().getObjectId()));
                ToolKits.judgeIsGetToken();
            }
        });
        idle();
    }
}
