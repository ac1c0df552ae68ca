package com.bravofen.main;

import com.bravofen.base.MLContext;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;

/** Test data for the main screens: users (password "secret") and the log-in at launch, with MLContext's stores emptied. */
public final class Seed extends com.bravofen.Seed {
    private Seed() {
    }

    public static MLUser user(String phone, String nick, Company company, int isAdmin) {
        return user(phone, nick, "secret", true, "mobilePhoneNumber", phone, "belongToCompany", company, "isAdmin", isAdmin);
    }

    public static MainActivity login(String phone) {
        MLContext.deleteAll();
        return login(phone, "secret");
    }
}
