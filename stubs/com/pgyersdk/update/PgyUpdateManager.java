// Plain stand-in for Pgyer's update checker (not rebuilt): there is no newer build, unless the system property
// pgyer.update holds one (the update info as JSON: releaseNote, versionCode, versionName, downloadURL).
package com.pgyersdk.update;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class PgyUpdateManager {
    public static void register(Activity activity, final UpdateManagerListener listener) {
        final String update = System.getProperty("pgyer.update");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (update == null) listener.onNoUpdateAvailable();
                else listener.onUpdateAvailable(update);
            }
        });
    }
}
