/*
 * Builds the mission test data on top of com.bravofen.Seed's save and user helpers, with every
 * time given as fractional days from now through days. login resets what earlier tests left behind
 * (event bus subscribers and sticky events, saved context and the token) before logging in and
 * waiting for a new token. shows, toastIs and dialogShows wait through Robo.until for text to
 * appear, since results can arrive after a click returns.
 */
package com.bravofen.missions;

import android.view.View;

import com.avos.avoscloud.AVObject;
import com.bravofen.Robo;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLContext;
import com.bravofen.model.MLUser;
import com.bravofen.ui.MainActivity;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/** Test data for the mission jobs, stored through the backend replacement. */
final class Seed extends com.bravofen.Seed {
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    static final long DAY = 86400000L;

    private Seed() {
    }

    /**
     * Fractions are allowed: days(-0.5) is 12 hours ago and days(0.01) about 14.4 minutes ahead;
     * the cast to long truncates toward zero.
     */
    static Date days(double d) {
        return new Date(System.currentTimeMillis() + (long) (d * DAY));
    }

    static MLUser user(String phone, String nick, AVObject company, int admin) {
        // The password is always "pw", which login relies on; admin is stored as isAdmin, 1 for
        // the boss in these tests.
        return user(phone, nick, "pw", true, "notifyPhoneNum", phone, "belongToCompany", company, "isAdmin", admin);
    }

    /**
     * Logs in at launch as a former log-in left it, with the screens of earlier tests unregistered; admin mode is identify 2.
     */
    static MainActivity login(MLUser u, boolean admin) throws Exception {
        // Reads EventBus's private subscriber map by reflection, since its API offers no way to
        // list registered subscribers.
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // The keys are copied first because unregister removes entries from the map being walked.
        for (Object old : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet()))
            EventBus.getDefault().unregister(old); // screens of an earlier test in this JVM
        EventBus.getDefault().removeAllStickyEvents();
        MLContext.deleteAll();
        // Identify 2 selects admin mode, 0 member mode.
        MLContext.saveIdentify(admin ? 2 : 0);
        // Cleared so the wait below ends only on the token set by this log-in.
        MLApplication.token = null;
        MainActivity main = login(u.getUsername(), "pw");
        Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                return MLApplication.token != null;
            }
        });
        return main;
    }

    static boolean shows(final View v, final String t) throws Exception {
        return Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                return Robo.texts(v).contains(t);
            }
        });
    }

    static boolean toastIs(final String t) throws Exception {
        return Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                return t.equals(Robo.toast());
            }
        });
    }

    /** Waits for a dialog showing text t. */
    static boolean dialogShows(final String t) throws Exception {
        return Robo.until(new Callable<Boolean>() {
            public Boolean call() {
                // The latest dialog must exist and be showing, so an earlier dismissed dialog with
                // the same text does not count.
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && Robo.texts(Robo.dialog()).contains(t);
            }
        });
    }

    static AVObject mission(String name, AVObject company, AVObject creator, double startDays, double endDays) {
        // type, lessonCount and joinUserCount are fixed; the tests treat a mission with negative
        // startDays and positive endDays as running.
        return save("Mission", "name", name, "company", company, "user", creator, "startTime", days(startDays),
                "endTime", days(endDays), "type", 0, "lessonCount", 1, "joinUserCount", 0);
    }

    static AVObject lesson(AVObject mission, String title, double startDays, double endDays, int joinType) {
        // Also creates the Lesson the row points to, owned by the mission's creator; the tests use
        // joinType 0 for an online lesson and 1 for an offline one.
        return save("MissionLesson", "belongToMission", mission, "lesson", save("Lesson", "title", title, "belongToUser", mission.getAVObject("user")), "startTime",
                days(startDays), "endTime", days(endDays), "joinType", joinType, "points", Arrays.asList("20", "30"));
    }

    static AVObject join(AVObject mission, AVObject user, String phone, int isJoin, int progress) {
        // user may be null with only a phone set and isJoin 0, as for the not-yet-joined entries
        // in the overview tests; progress is a percentage such as 30 or 100.
        return save("MissionJoinRecord", "belongToMission", mission, "user", user, "phone", phone, "isJoin", isJoin,
                "progress", progress);
    }
}
