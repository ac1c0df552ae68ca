/*
 * Stores each value as a UTF-8 file in an "ACache" folder inside the app cache directory, naming
 * the file after the key's hashCode. Every instance returned by get points at that same folder,
 * while the synchronized methods lock only their own instance.
 */
package com.bravofen.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String/JSON cache, one file per key under the app's cache directory, kept until clear().
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // The folder is created on every get so later writes find it. If creation fails, put
        // reports it as a printed IOException.
        dir.mkdirs();
    }

    public static ACache get(Context ctx) {
        return new ACache(new File(ctx.getCacheDir(), "ACache"));
    }

    private File file(String key) {
        // The file name is the decimal hashCode of the key; for example, key "a" is stored in file
        // 97.
        return new File(dir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        try (FileOutputStream out = new FileOutputStream(file(key))) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void put(String key, JSONObject value) {
        put(key, value.toString());
    }

    /** null when nothing is stored under key. */
    public synchronized String getAsString(String key) {
        File f = file(key);
        if (!f.exists()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads in a loop because read may return fewer bytes than asked. If the file shrinks
            // meanwhile, only the n bytes actually read are decoded.
            byte[] data = new byte[(int) f.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            return new String(data, 0, n, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** null when nothing, or no JSON object, is stored under key. */
    public JSONObject getAsJSONObject(String key) {
        String s = getAsString(key);
        try {
            return s == null ? null : new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    public synchronized void clear() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
