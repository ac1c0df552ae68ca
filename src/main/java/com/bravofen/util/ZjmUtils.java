/*
 * Gathers the app's version name and the device maker, model and Android release with API level,
 * for error reports. getStsremInfo produces text such as "Android 9 (API 28)". A failed package
 * lookup yields an empty version.
 */
package com.bravofen.util;

import android.content.Context;
import android.os.Build;

/**
 * Device and app facts for error reports.
 */
public class ZjmUtils {

    /** versionName of the app, "" if unknown. */
    public static String getAppVer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getStsremInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
