package com.bravofen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: run the main looper (and the local servers' threads), follow started activities, find and click views by text. */
public final class Robo {
    private Robo() {
    }

    public static void idle() {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        idle();
        return a;
    }

    public static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Asserts that the next activity started is of class c and starts it as Android would. */
    public static <T extends Activity> T follow(Class<T> c) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + c.getSimpleName(), next);
        assertEquals(c.getName(), next.getComponent().getClassName());
        return start(c, next);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the main looper until c holds (web API answers come from the local server's threads); false after ~15 s. */
    public static boolean until(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 40; i++) {
            idle();
            if (c.call()) return true;
        }
        return false;
    }

    /** The first view showing text under root (e.g. a dialog's button), or null. */
    public static View find(View root, String text) {
        return find(root, text, false);
    }

    /** As find, among shown views only. */
    public static View find(View v, String text, boolean shown) {
        if (shown && !v.isShown()) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, shown);
                if (f != null) return f;
            }
        return null;
    }

    /** Clicks the first shown view whose text is text (dialog buttons have no ids). */
    public static boolean clickText(View root, String text) {
        View v = find(root, text, true);
        if (v == null) return false;
        v.performClick();
        idle();
        return true;
    }

    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    public static void clickInDialog(String text) {
        assertTrue("no " + text + " in the dialog", clickText(dialog(), text));
    }

    /** The visible text of the view tree, each text followed by '|'. */
    public static String texts(View v) {
        if (!v.isShown()) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public static String texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }
}
