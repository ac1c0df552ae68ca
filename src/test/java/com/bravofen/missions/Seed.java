package com.bravofen.missions;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.bravofen.Robo;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLContext;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.ShareReferanceUtils;
import com.hyphenate.chat.EMServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/** Test data for the mission jobs, stored through the backend replacement. */
final class Seed {
    static final long DAY = 86400000L;

    private Seed() {
    }

    static AVObject save(String cls, Object... kv) {
        AVObject o = new AVObject(cls);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return AVStore.get(cls, o.getObjectId());
    }

    static Date days(double d) {
        return new Date(System.currentTimeMillis() + (long) (d * DAY));
    }

    static Company company(String name) {
        return (Company) save("Company", "companyName", name);
    }

    static MLUser user(String phone, String nick, AVObject company, int admin) {
        MLUser u = (MLUser) save("_User", "username", phone, "notifyPhoneNum", phone, "nickname", nick, "isUserInited", true,
                "belongToCompany", company, "isAdmin", admin);
        AVStore.setPassword(u.getObjectId(), "pw");
        EMServer.register(u.getObjectId(), "pw", nick);
        return u;
    }

    /**
     * Logs in at launch as a former log-in left it (Splash + LoginService); admin mode is identify 2.
     * MLContext's stores are bound once per JVM, so the login goes into the one Splash reads.
     */
    static MainActivity login(MLUser u, boolean admin) throws Exception {
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        for (Object old : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet()))
            EventBus.getDefault().unregister(old); // screens of an earlier test in this JVM
        EventBus.getDefault().removeAllStickyEvents();
        SystemConfigManager.getInstance(RuntimeEnvironment.getApplication()).setFirstRun(false);
        MLContext.deleteAll();
        MLContext.saveIdentify(admin ? 2 : 0);
        Field f = MLContext.class.getDeclaredField("loginPreferences");
        f.setAccessible(true);
        ((ShareReferanceUtils) f.get(null)).setStringValue("user", u.getUsername());
        ((ShareReferanceUtils) f.get(null)).setStringValue("pass", "pw");
        MLApplication.token = null;
        Robo.start(Splash.class);
        MainActivity main = Robo.follow(MainActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return MLApplication.token != null;
            }
        });
        return main;
    }

    /** Runs the main looper until c holds (web API answers come from the local server's threads); false after ~15 s. */
    static boolean until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 40; i++) {
            Robo.idle();
            if (c.call()) return true;
        }
        return false;
    }

    static boolean shows(final View v, final String t) throws Exception {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return texts(v).contains(t);
            }
        });
    }

    static boolean toastIs(final String t) throws Exception {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return t.equals(Robo.toast());
            }
        });
    }

    /** Waits for a dialog showing text t. */
    static boolean dialogShows(final String t) throws Exception {
        return until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && texts(dialog()).contains(t);
            }
        });
    }

    /** The visible text of the view tree, one entry per line. */
    static String texts(View v) {
        if (!v.isShown()) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Clicks the first shown view whose text is t (dialog buttons have no ids). */
    static boolean clickText(View v, String t) {
        if (!v.isShown()) return false;
        if (v instanceof TextView && t.contentEquals(((TextView) v).getText())) {
            v.performClick();
            Robo.idle();
            return true;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), t)) return true;
        return false;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static AVObject mission(String name, AVObject company, AVObject creator, double startDays, double endDays) {
        return save("Mission", "name", name, "company", company, "user", creator, "startTime", days(startDays),
                "endTime", days(endDays), "type", 0, "lessonCount", 1, "joinUserCount", 0);
    }

    static AVObject lesson(AVObject mission, String title, double startDays, double endDays, int joinType) {
        return save("MissionLesson", "belongToMission", mission, "lesson", save("Lesson", "title", title, "belongToUser", mission.getAVObject("user")), "startTime",
                days(startDays), "endTime", days(endDays), "joinType", joinType, "points", Arrays.asList("20", "30"));
    }

    static AVObject join(AVObject mission, AVObject user, String phone, int isJoin, int progress) {
        return save("MissionJoinRecord", "belongToMission", mission, "user", user, "phone", phone, "isJoin", isJoin,
                "progress", progress);
    }
}
