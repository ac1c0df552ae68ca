package com.bravofen.account;

import com.bravofen.Seed;
import com.bravofen.model.MLUser;

/** Account test data: users "Tom" with a phone and a status. */
final class Accounts extends Seed {
    private Accounts() {
    }

    static MLUser user(String phone, String pwd, int status) {
        return user(phone, "Tom", pwd, true, "mobilePhoneNumber", phone, "status", status);
    }

    /** A code that is not code. */
    static String wrong(String code) {
        return code.equals("123456") ? "654321" : "123456";
    }
}
