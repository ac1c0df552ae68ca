/*
 * Test fixtures for the circle tests. Users come from the inherited six-argument Seed.user with
 * the fixed password "123456", and login and chat helpers call Robo.idle so the backend or chat
 * callback has run before the caller asserts. notice() logs a user in to the chat client and reads
 * the last message of the "new_msg_notify" conversation, and logoutChat() must come between two
 * notice() calls for different users. save() fills any AVObject from alternating key/value
 * arguments, and image() writes solid PNG files that the picker and crop results point at.
 */
package com.bravofen.circle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVStore;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.bravofen.Robo;
import com.bravofen.Seed;
import com.bravofen.model.MLUser;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMTextMessageBody;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Test data for the circle jobs: seeded users logged in as the app does, small image files, view lookups. */
final class Data extends Seed {
    /** The device's media scanner as far as a camera intent with a file output needs it: the file's uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by putting a file uri, built from the path in arg, under
         * Intent.EXTRA_STREAM; method and extras are not read.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the query, type and write methods below
         * store nothing and return null or 0.
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Same as the three-argument form with no chat account.
     */
    static MLUser user(String phone, String nick) {
        return user(phone, nick, false);
    }

    /** chat: with a chat account (as the register cloud function gives). */
    static MLUser user(String phone, String nick, boolean chat) {
        // Passes the phone a second time under "mobilePhoneNumber", with the same password that
        // login() sends.
        return user(phone, nick, "123456", chat, "mobilePhoneNumber", phone);
    }

    /**
     * The callback ignores both the user and the error, so a failed login does not fail here; the
     * caller gets back the object it passed in, not the logged-in instance.
     */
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

    /** The text of the last system notice u got ("new_msg_notify"), read by logging u in to the chat. */
    static String notice(MLUser u) {
        // Logs in with the object id as the chat user name; onError throws AssertionError so a
        // failed chat login fails the test at once.
        EMClient.getInstance().login(u.getObjectId(), "x", new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            public void onProgress(int progress, String status) {
            }
        });
        Robo.idle();
        // Returns null when u has no such conversation; otherwise the last message is cast to a
        // text body, which throws if it is anything else.
        EMConversation c = EMClient.getInstance().chatManager().getConversation("new_msg_notify");
        return c == null ? null : ((EMTextMessageBody) c.getLastMessage().getBody()).getMessage();
    }

    /**
     * The idle call lets the logout finish before another user's notice() logs in.
     */
    static void logoutChat() {
        EMClient.getInstance().logout(true, null);
        Robo.idle();
    }

    /**
     * kv alternates key and value, e.g. save(star, "experience", 250, "isLecturer", 1) puts two
     * fields; an odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException. It returns the same object so callers can chain.
     */
    static <T extends AVObject> T save(T o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        AVStore.save(o);
        return o;
    }

    /**
     * Fills every pixel of a w by h image with one colour and writes it as PNG, replacing any file
     * of that name; the returned path is what picker and crop results carry.
     */
    static String image(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xE08030);
        ImageIO.write(img, "png", f);
        return f.getPath();
    }
}
