package com.bravofen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.bravofen.model.MLUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android would: the launcher (or -Dlaunch.activity with -Dlaunch.extras=k=v,...),
 * then follows each activity the app starts, printing each screen's class and visible text and saving a screenshot
 * under target/launch/. -Dlaunch.script="type:etName=Tom;click:btnLogin;back" drives the current screen by view id names
 * (steps separated by ';'; "type:etSmsCode=@sms" types the last SMS code the backend logged; "tap:确定" clicks the text in the
 * showing dialog or the screen, a list row by an item click; "item:gridView=0" clicks a list's item by position; "page:viewPager=3" turns a
 * pager; after each step the started activities are followed in the order the app started them, and a finished screen hands its result back to the one under
 * it). Not picked up by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private int shot;
    /** the screens under the current one, to return to when it finishes; and the intent each screen was started with */
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final Map<Activity, Intent> started = new HashMap<>();

    @Test
    public void launch() throws Exception {
        seed();
        String name = System.getProperty("launch.activity", "com.bravofen.ui.Splash");
        if (!System.getProperty("launch.user", "").isEmpty() && !name.endsWith(".Splash")) {
            follow(start(new Intent(RuntimeEnvironment.getApplication(), Class.forName("com.bravofen.ui.Splash"))));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        if (name.endsWith(".Splash")) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String extras = System.getProperty("launch.extras", "");
        for (String kv : extras.split(",")) {
            int i = kv.indexOf('=');
            if (i > 0) intent.putExtra(kv.substring(0, i), kv.substring(i + 1));
        }
        Activity a = start(intent);
        a = follow(a);
        String script = System.getProperty("launch.script", "");
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (step.startsWith("type:")) {
                String[] p = step.substring(5).split("=", 2);
                ((EditText) find(a, p[0])).setText(p[1].equals("@sms") ? Seed.smsCode(null) : p[1]);
            } else if (step.startsWith("click:")) {
                find(a, step.substring(6)).performClick();
            } else if (step.startsWith("tap:")) {
                Dialog d = ShadowDialog.getLatestDialog();
                View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
                if (!Robo.clickText(root, step.substring(4))) throw new IllegalArgumentException("no text " + step.substring(4));
            } else if (step.startsWith("item:")) {
                String[] p = step.substring(5).split("=", 2);
                Robo.clickItem((AdapterView<?>) find(a, p[0]), Integer.parseInt(p[1]));
            } else if (step.startsWith("page:")) {
                String[] p = step.substring(5).split("=", 2);
                ((android.support.v4.view.ViewPager) find(a, p[0])).setCurrentItem(Integer.parseInt(p[1]));
            } else if (step.equals("back")) {
                a.onBackPressed();
            }
            idle();
            Activity next = follow(a);
            if (next == a && a.isFinishing() && !stack.isEmpty()) next = back(a);
            if (next == a) print(a);
            a = next;
        }
    }

    /** a has finished: hands its result to the screen under it, if it was started for one, and goes back to that screen. */
    private Activity back(Activity a) throws Exception {
        Activity prev = stack.pop();
        System.out.println("<- back to " + prev.getClass().getName());
        try {
            shadowOf(prev).receiveResult(started.get(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result to hand on
        }
        idle();
        print(prev);
        return follow(prev);
    }

    /**
     * -Dlaunch.user=<phone>: an account with password "secret" (with -Dlaunch.company=<name> the founder and admin of that
     * company; -Dlaunch.balance=<yuan>) in the backend and chat replacements, logged in at an earlier start, so Splash logs
     * in with it (before -Dlaunch.activity, if given, is started).
     * -Dwechat.unionid=...: WeChat is installed on the device. -Dlaunch.contacts=张三:13800000002,...: the phone's contacts.
     * -Dlaunch.images=/path/a.png,/path/b.jpg: the phone's pictures.
     */
    private void seed() {
        if (!System.getProperty("wechat.unionid", "").isEmpty()) Seed.installWechat();
        for (String entry : System.getProperty("launch.contacts", "").split(",")) {
            if (entry.contains(":")) PhoneBook.entries.add(entry.split(":", 2));
        }
        Robolectric.setupContentProvider(PhoneBook.class, android.provider.ContactsContract.AUTHORITY);
        if (!System.getProperty("launch.images", "").isEmpty()) Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        String phone = System.getProperty("launch.user", "");
        if (phone.isEmpty()) return;
        String company = System.getProperty("launch.company", "");
        MLUser u = Seed.user(phone, System.getProperty("launch.nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4))),
                "secret", true, "mobilePhoneNumber", phone, "balance", Double.parseDouble(System.getProperty("launch.balance", "0")));
        if (!company.isEmpty()) Seed.company(u, company);
        Seed.storeLogin(phone, "secret");
    }

    private View find(Activity a, String idName) {
        int id = a.getResources().getIdentifier(idName, "id", a.getPackageName());
        View v = a.getWindow().getDecorView().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + a.getClass().getName());
        return v;
    }

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        started.put(a, intent);
        idle();
        print(a);
        return a;
    }

    /** Starts the activities the app has started, in the order it started them: the last one is the current screen. */
    private Activity follow(Activity a) throws Exception {
        for (int n = 0; n < 10; n++) {
            // Robolectric hands the started intents back newest first
            Deque<Intent> intents = new ArrayDeque<>();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) intents.push(i);
            }
            if (intents.isEmpty()) return a;
            for (Intent next : intents) {
                System.out.println("-> started " + next.getComponent().getClassName());
                if (!a.isFinishing()) stack.push(a);
                a = start(next);
            }
        }
        return a;
    }

    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    private void print(Activity a) throws Exception {
        System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        View root = a.getWindow().getDecorView();
        StringBuilder sb = new StringBuilder();
        texts(root, sb);
        System.out.println(sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            StringBuilder dialog = new StringBuilder();
            texts(d.getWindow().getDecorView(), dialog);
            System.out.println("   dialog:\n" + dialog);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("   toast: " + toast);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File dir = new File("target/launch");
            dir.mkdirs();
            File f = new File(dir, String.format("%02d-%s.png", ++shot, a.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot " + f.getPath());
        }
    }

    private void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append("   [").append(t).append("]\n");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }

    /** -Dlaunch.images: the phone's pictures, as MediaStore lists them. */
    public static class Gallery extends PhoneBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : System.getProperty("launch.images").split(",")) c.addRow(new Object[]{path});
            return c;
        }
    }
}
