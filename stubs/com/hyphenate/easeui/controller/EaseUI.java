// Replacement for the chat UI kit's EaseUI: starts the chat client, holds the settings/profile providers, the notifier
// and the activities in the foreground.
package com.hyphenate.easeui.controller;

import android.app.Activity;
import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

public class EaseUI {
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    public interface EaseUserProfileProvider {
        EaseUser getUser(String username);
    }

    private static EaseUI instance;
    private Context app;
    private EaseSettingsProvider settingsProvider;
    private EaseUserProfileProvider userProfileProvider;
    private EaseNotifier notifier;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized EaseUI getInstance() {
        if (instance == null) instance = new EaseUI();
        return instance;
    }

    /** true on the first call for an Application (then the chat client starts, with fresh data for a new one) */
    public synchronized boolean init(Context context, EMOptions options) {
        Context a = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (a == app) return false;
        app = a;
        settingsProvider = null;
        userProfileProvider = null;
        activities.clear();
        notifier = new EaseNotifier(a);
        EMClient.getInstance().init(a, options);
        return true;
    }

    public void setSettingsProvider(EaseSettingsProvider provider) {
        settingsProvider = provider;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProfileProvider;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public synchronized boolean hasForegroundActivies() {
        return !activities.isEmpty();
    }

    /** an activity came to the front: the user sees the app, so pending chat notifications go */
    public synchronized void pushActivity(Activity activity) {
        if (activities.isEmpty() && notifier != null) notifier.reset();
        if (!activities.contains(activity)) activities.add(0, activity);
    }

    public synchronized void popActivity(Activity activity) {
        activities.remove(activity);
    }
}
