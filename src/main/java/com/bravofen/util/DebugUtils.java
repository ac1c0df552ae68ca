/*
 * Logging helpers whose print and log methods currently do nothing, plus toast helpers that skip a
 * null context or text. printLogI first overwrites the shared static TAG with the calling file's
 * name, and printLogE then uses whatever TAG was last set.
 */
package com.bravofen.util;

import android.content.Context;
import android.widget.Toast;

public class DebugUtils {

    public static String TAG = "Debug";

    private DebugUtils() {
    }

    // 调试输出已关闭
    public static void println(String printInfo) {
    }

    public static void print(String printInfo) {
    }

    public static void printLogI(String printInfo) {
        // In a stack trace made here, element 1 is the frame that called printLogI, so TAG becomes
        // that caller's source file name.
        setTag(new Throwable().getStackTrace());
        printLogI(TAG, printInfo);
    }

    public static void printLogI(String tag, String logInfo) {
    }

    public static void printLogE(String printInfo) {
        printLogE(TAG, printInfo);
    }

    public static void printLogE(String tag, String logInfo) {
    }

	public static void showToastShort(Context context, String toastInfo) {
        if (context != null && toastInfo != null)
            ToolKits.toast(context, toastInfo);
    }

	public static void showToastLong(Context context, String toastInfo) {
        if (context != null && toastInfo != null)
            Toast.makeText(context, toastInfo, Toast.LENGTH_LONG).show();
    }

    /**
     * Has no body, so callers such as the apply-mission dialog show nothing.
     */
    public static void showToastShortTest(Context context, String toastInfo) {
    }

    private static void setTag(StackTraceElement[] sElements) {
        TAG = sElements[1].getFileName();
    }
}
