// Replacement for the LeanCloud SDK AVUncaughtExceptionHandler: logs a crash, records it as a
// "_CrashReport" row and passes it on to the handler that was installed before.
package com.avos.avoscloud;

import android.content.Context;
import android.util.Log;

public class AVUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public AVUncaughtExceptionHandler(Context context) {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        handleException(e);
        if (previous != null && previous != this) previous.uncaughtException(thread, e);
    }

    public void handleException(Throwable e) {
        handleException(e, false);
    }

    public void handleException(Throwable e, boolean endApplication) {
        if (e == null) return;
        Log.e("AVOSCloud", "Uncaught exception", e);
        AVObject r = AVObject.create("_CrashReport");
        r.put("message", String.valueOf(e));
        r.put("stack", Log.getStackTraceString(e));
        AVStore.save(r);
        if (endApplication && previous != null && previous != this) previous.uncaughtException(Thread.currentThread(), e);
    }
}
