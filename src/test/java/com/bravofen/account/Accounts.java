package com.bravofen.account;

import com.avos.avoscloud.AVStore;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMServer;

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
}
