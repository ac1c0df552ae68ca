package com.bravofen;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.model.Company;
import com.bravofen.model.Department;
import com.bravofen.model.MLUser;
import com.bravofen.ui.LoginTest;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.bravofen.util.ToolKits;
import com.hyphenate.chat.EMServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static com.bravofen.Robo.idle;
import static org.robolectric.Shadows.shadowOf;

/** Test data in the backend and chat replacements, and the log-ins; the areas' Seed classes extend it. */
public class Seed {
    protected Seed() {
    }

    /** An initialised user with password pwd and further fields kv (null values left out); chat: with a chat account. */
    public static MLUser user(String phone, String nick, String pwd, boolean chat, Object... kv) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setNickname(nick);
        u.setIsInited(true);
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) u.put((String) kv[i], kv[i + 1]);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), pwd);
        if (chat) EMServer.register(u.getObjectId(), "x", nick);
        return u;
    }

    public static Company company(String name) {
        Company c = new Company();
        c.setCompanyName(name);
        AVStore.save(c);
        return c;
    }

    /** A company founded by the user, who becomes its admin. */
    public static Company company(MLUser founder, String name) {
        Company c = new Company();
        c.setCompanyName(name);
        c.setFounder(founder);
        AVStore.save(c);
        founder.setCompany(c);
        founder.setIsAdmin(1);
        AVStore.save(founder);
        return c;
    }

    /** A department of c, under parent (null: at the top), listed at sequence. */
    public static Department department(Company c, String name, Department parent, int sequence) {
        Department d = new Department();
        d.setName(name);
        d.put(Department.belongToCompany, c);
        if (parent != null) d.put("belongToDepartment", parent);
        d.put(Department.sequence, sequence);
        AVStore.save(d);
        return d;
    }

    public static AVObject save(String cls, Object... kv) {
        AVObject o = new AVObject(cls);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return AVStore.get(cls, o.getObjectId());
    }

    /**
     * Logs in at launch as a former log-in left it: the phone and password in MLContext's "USER" store (bound once per
     * JVM, so the one Splash reads), then Splash logs in (LoginService) and opens MainActivity.
     */
    public static MainActivity login(String phone, String pwd) {
        storeLogin(phone, pwd);
        Robo.start(Splash.class);
        return Robo.follow(MainActivity.class);
    }

    /** The first half of login: the app has run before and MLContext's "USER" store holds the phone and password. */
    public static void storeLogin(String phone, String pwd) {
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        try {
            Field f = MLContext.class.getDeclaredField("loginPreferences");
            f.setAccessible(true);
            ShareReferanceUtils share = (ShareReferanceUtils) f.get(null);
            share.setStringValue("user", phone);
            share.setStringValue("pass", pwd);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Types phone and password into the phone/password log-in screen a and clicks its log-in button. */
    public static void passwordLogin(LoginTest a, String phone, String pwd) {
        Robo.type(a, R.id.etPhone, phone);
        Robo.type(a, R.id.etPassword, pwd);
        Robo.click(a, R.id.btnLogin);
    }

    /** Logs in on a newly started phone/password screen and follows the activity it starts, of class next. */
    public static <T extends Activity> T passwordLogin(String phone, String pwd, Class<T> next) {
        passwordLogin(Robo.start(LoginTest.class), phone, pwd);
        return Robo.follow(next);
    }

    /** Logs u in as LoginService does, with no screen: the "USER" store, the backend log-in, the token, the company cache. */
    public static void signIn(MLUser u, String pwd) {
        ShareReferanceUtils share = new ShareReferanceUtils(MLApplication.getContext(), "USER");
        share.setStringValue("user", u.getUsername());
        share.setStringValue("userId", u.getObjectId());
        share.setStringValue("pass", pwd);
        MLUser.logInInBackground(u.getUsername(), pwd, new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
            }
        });
        idle();
        ToolKits.judgeIsGetToken();
        idle();
        if (u.getCompany() != null) {
            AVQuery<Company> q = new AVQuery<>("Company");
            q.include("founder");
            q.getInBackground(u.getCompany().getObjectId(), new GetCallback<Company>() {
                public void done(Company c, AVException e) {
                    MLCache.saveCompany(c);
                }
            });
            idle();
        }
    }

    /** Puts WeChat on the device (its package installed). */
    public static void installWechat() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** The first fragment of class c that a holds, pages nested in its fragments included. */
    public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> c) {
        List<Fragment> all = new ArrayList<>(a.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (c.isInstance(all.get(i))) return c.cast(all.get(i));
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** The last SMS code the backend replacement wrote to the log for phone (null: for any phone). */
    public static String smsCode(String phone) {
        String code = null;
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("AVOSCloud"))
            if (i.msg.startsWith(phone == null ? "SMS code for " : "SMS code for " + phone + ": ")) code = i.msg.substring(i.msg.length() - 6);
        return code;
    }
}
