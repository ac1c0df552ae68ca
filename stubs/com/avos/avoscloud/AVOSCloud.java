// Replacement for the LeanCloud SDK AVOSCloud: initialisation (fresh backend data per Application
// instance), main-thread callback posting, and the phone SMS code requests/checks.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AVOSCloud {
    static Context context;

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context) {
            context = app;
            AVStore.reset();
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void requestSMSCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVStore.sendSmsCode(phone);
        AVUser.result(callback, null);
    }

    public static void verifySMSCodeInBackground(String code, String phone, AVMobilePhoneVerifyCallback callback) {
        AVUser.result(callback, AVStore.checkSmsCode(phone, code) ? null : new AVException(603, "Invalid SMS code."));
    }
}
