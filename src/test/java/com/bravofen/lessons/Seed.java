/*
 * Static helpers for the lesson tests, built on the inherited save, user and signIn helpers.
 * Activities started through start, follow or openLesson are all recorded, and so are services
 * created by services. closeAll can then tear all of them down between tests. services delivers
 * started-service intents to one instance per class. closeAll destroys the services, then the
 * activities newest first, and clears sticky EventBus events so one test's lesson message cannot
 * reach the next test.
 */
package com.bravofen.lessons;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import com.avos.avoscloud.AVObject;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgSendLesson;
import com.bravofen.ui.LessonActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.bravofen.Robo.idle;
import static org.robolectric.Shadows.shadowOf;

/** Test data for the lesson jobs, stored through the backend replacement; log-in as the app does. */
final class Seed extends com.bravofen.Seed {
    /**
     * Not instantiable; every member is static.
     */
    private Seed() {
    }

    /**
     * Every activity controller started through start, in start order; it is static, so closeAll
     * must clear it or the next test would see stale entries.
     */
    private static final List<ActivityController<?>> open = new ArrayList<>();

    /** Starts an activity as Robo.start does and keeps it to be destroyed by closeAll (EventBus subscribers). */
    static <T extends Activity> T start(Class<T> c, Intent intent) {
        ActivityController<T> ac = Robo.controller(c, intent);
        open.add(ac);
        return ac.get();
    }

    /**
     * Uses a plain explicit intent for c, with no extras.
     */
    static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Opens the lesson page as a lesson row does: the lesson's id posted sticky (MsgSendLesson 102), then LessonActivity. */
    static LessonActivity openLesson(AVObject lesson) {
        // Type 102 carrying only the lesson id; the sticky post lets LessonActivity receive it
        // after it is created.
        MsgSendLesson msg = new MsgSendLesson(102);
        msg.setLessonId(lesson.getObjectId());
        EventBus.getDefault().postSticky(msg);
        return start(LessonActivity.class);
    }

    /**
     * Starts the activity the previous screen launched, using the intent Robo.next returns for c,
     * and records it for closeAll.
     */
    static <T extends Activity> T follow(Class<T> c) {
        return start(c, Robo.next(c));
    }

    /**
     * Created services keyed by class name, so a later intent for the same class reaches the
     * existing instance instead of creating another.
     */
    private static final HashMap<String, Service> services = new HashMap<>();

    /** Delivers the intents of started services to one running instance per class, as Android does. */
    @SuppressWarnings("unchecked")
    static void services() {
        // Each getNextStartedService call consumes one intent; the loop runs until none is left,
        // so services started while handling one are delivered in the same call.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String c = i.getComponent().getClassName();
            try {
                if (!services.containsKey(c))
                    services.put(c, Robolectric.buildService((Class<Service>) Class.forName(c), i).create().get());
            } catch (ClassNotFoundException e) {
                // Wrapped because services declares no checked exception.
                throw new RuntimeException(e);
            }
            // Every intent is delivered with flags 0 and startId 1; idle then runs the work it
            // posted.
            services.get(c).onStartCommand(i, 0, 1);
            idle();
        }
    }

    static void closeAll() {
        for (Service s : services.values()) s.onDestroy();
        services.clear();
        // Walks backwards so the newest activity is finished first; an exception from finishing or
        // from the lifecycle steps is caught and ignored, so the remaining activities still get
        // torn down.
        for (int i = open.size() - 1; i >= 0; i--) {
            try {
                open.get(i).get().finish();
                open.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        open.clear();
        // Without this, sticky messages from openLesson or from the tests would reach the next
        // test's LessonActivity.
        EventBus.getDefault().removeAllStickyEvents();
    }

    static MLUser user(String phone, String nick, double balance) {
        // Every user gets the password pw123456, which login passes to signIn.
        return user(phone, nick, "pw123456", false, "balance", balance);
    }

    static void login(MLUser u) {
        signIn(u, "pw123456");
    }

    static AVObject lesson(MLUser owner, String title, String... prices) {
        // With no prices, the lesson has no prices field at all; otherwise the arguments become
        // the prices list in the order given.
        return prices.length == 0 ? save("Lesson", "title", title, "belongToUser", owner, "status", 1)
                : save("Lesson", "title", title, "belongToUser", owner, "status", 1, "prices", Arrays.asList(prices));
    }

    static AVObject chapter(AVObject lesson, String name, AVObject... sections) {
        // The sequence is fixed at 1, and sections keep the order in which they were passed.
        return save("Chapter", "belongToLesson", lesson, "name", name, "sequence", 1, "sections", Arrays.asList(sections));
    }
}
