package com.bravofen;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /** Starts an activity as start does, keeping its controller (to close it as the user would). */
    public static <T extends Activity> ActivityController<T> controller(Class<T> c, Intent intent) {
        ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
        idle();
        return ac;
    }

    public static <T extends Activity> T start(Class<T> c, Intent intent) {
        return controller(c, intent).get();
    }

    public static <T extends Activity> T start(Class<T> c) {
        return start(c, new Intent(RuntimeEnvironment.getApplication(), c));
    }

    /** Asserts that the next activity started is of class c and starts it as Android would. */
    public static <T extends Activity> T follow(Class<T> c) {
        return start(c, next(c));
    }

    /** As follow, keeping the started activity's controller. */
    public static <T extends Activity> ActivityController<T> followController(Class<T> c) {
        return controller(c, next(c));
    }

    /** The intent of the next started activity, asserted to be one for class c. */
    public static Intent next(Class<? extends Activity> c) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started, expected " + c.getSimpleName(), next);
        assertEquals(c.getName(), next.getComponent().getClassName());
        return next;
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

    /**
     * Clicks the first shown view whose text is text (dialog buttons have no ids); as a touch would, a view that takes no
     * clicks passes the click to its nearest parent that does (e.g. an ActionSheetDialog row with the listener on it), and a
     * list row gives its list an item click.
     */
    public static boolean clickText(View root, String text) {
        View v = find(root, text, true);
        if (v == null) return false;
        View taker = v;
        while (!takesClicks(taker) && taker.getParent() instanceof View && !(taker.getParent() instanceof AdapterView))
            taker = (View) taker.getParent();
        if (!takesClicks(taker) && taker.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) taker.getParent();
            clickItem(list, list.getPositionForView(taker));
            return true;
        }
        if (takesClicks(taker)) v = taker;
        v.performClick();
        idle();
        return true;
    }

    /** An item click on the list's item at position, as a touch on its row gives. */
    public static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    private static boolean takesClicks(View v) {
        return v.isClickable() || v.hasOnClickListeners();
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
