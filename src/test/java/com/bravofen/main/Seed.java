package com.bravofen.main;

import android.support.v4.app.Fragment;

import com.avos.avoscloud.AVStore;
import com.bravofen.base.MLContext;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.start;

/** Test data: users and a company in the backend replacement, and the log-in at launch (Splash + LoginService). */
public final class Seed {
    private Seed() {
    }

    public static MLUser user(String phone, String nick, Company company, int isAdmin) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setMobilePhoneNumber(phone);
        u.setNickname(nick);
        u.setIsInited(true);
        if (company != null) u.setCompany(company);
        u.setIsAdmin(isAdmin);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "secret");
        EMServer.register(u.getObjectId(), "pw", nick);
        return u;
    }

    public static Company company(String name) {
        Company c = new Company();
        c.setCompanyName(name);
        AVStore.save(c);
        return c;
    }

    /**
     * stores the phone and password as a former log-in did (in MLContext's store, which outlives one test's Application),
     * then starts the app: Splash logs in and opens MainActivity
     */
    public static MainActivity login(String phone) {
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        MLContext.deleteAll();
        try {
            Field f = MLContext.class.getDeclaredField("loginPreferences");
            f.setAccessible(true);
            ShareReferanceUtils share = (ShareReferanceUtils) f.get(null);
            share.setStringValue("user", phone);
            share.setStringValue("pass", "secret");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        start(Splash.class);
        return follow(MainActivity.class);
    }

    public static <T extends Fragment> T fragment(MainActivity main, Class<T> c) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }
}
