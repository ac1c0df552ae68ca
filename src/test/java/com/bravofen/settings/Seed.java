package com.bravofen.settings;

import com.bravofen.model.Company;
import com.bravofen.model.MLUser;

/** Test data: a user stored in the backend replacement (no chat account), logged in as LoginService does. */
final class Seed extends com.bravofen.Seed {
    static final String PWD = "pw123456";

    static MLUser user(String phone, String nick, Company company) {
        return user(phone, nick, PWD, false, "mobilePhoneNumber", phone, "mobilePhoneVerified", true, "belongToCompany", company);
    }

    static void login(MLUser u) {
        signIn(u, PWD);
    }
}
