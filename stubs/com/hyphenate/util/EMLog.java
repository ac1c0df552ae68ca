// Replacement for the chat SDK's EMLog: debug log, written when debug mode is on.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static boolean debugMode = true;

    public static void d(String tag, String msg) {
        if (debugMode) Log.d(tag, msg);
    }
}
