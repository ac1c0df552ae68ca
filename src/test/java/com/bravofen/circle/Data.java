package com.bravofen.circle;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.Robo;
import com.bravofen.model.MLUser;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Test data for the circle jobs: seeded users logged in as the app does, small image files, view lookups. */
final class Data {
    static MLUser user(String phone, String nick) {
        MLUser u = new MLUser();
        u.setUsername(phone);
        u.setMobilePhoneNumber(phone);
        u.setNickname(nick);
        u.setIsInited(true);
        AVStore.save(u);
        AVStore.setPassword(u.getObjectId(), "123456");
        return u;
    }

    static MLUser login(MLUser u) {
        MLUser.logInInBackground(u.getMobilePhoneNumber(), "123456", new LogInCallback<AVUser>() {
            public void done(AVUser user, AVException e) {
            }
        });
        Robo.idle();
        return u;
    }

    static MLUser me() {
        return login(user("13800000001", "Me"));
    }

    static <T extends AVObject> T save(T o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return o;
    }

    static String image(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** The visible view showing exactly this text, under root or in the latest dialog. */
    static View text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        return null;
    }

    static void clickInDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        text(d.getWindow().getDecorView(), text).performClick();
        Robo.idle();
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
