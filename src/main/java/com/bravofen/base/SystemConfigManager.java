package com.bravofen.base;

import android.content.Context;

import com.bravofen.util.ShareReferanceUtils;

/**
 * App-wide settings kept in their own preference store.
 */
public class SystemConfigManager {
    private final ShareReferanceUtils preferences;

    private SystemConfigManager(Context context) {
        preferences = new ShareReferanceUtils(context.getApplicationContext(), "SYSTEM_CONFIG");
    }

    /** A light wrapper over the store, so a new one per call is fine. */
    public static SystemConfigManager getInstance(Context context) {
        return new SystemConfigManager(context);
    }

    /** true until setFirstRun(false) has been stored. */
    public boolean isFirstRun() {
        return preferences.getBooleanValue("isFirstRun", true);
    }

    public void setFirstRun(boolean firstRun) {
        preferences.setBooleanValue("isFirstRun", firstRun);
    }
}
