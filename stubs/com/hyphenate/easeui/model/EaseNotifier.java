// Replacement for the chat UI kit's EaseNotifier: posts a status-bar notification for new chat messages (text, title,
// icon and launch intent from the app's provider) and vibrates / plays the notification tone as the settings allow.
package com.hyphenate.easeui.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.utils.EaseCommonUtils;

import java.util.HashSet;
import java.util.Set;

public class EaseNotifier {
    public interface EaseNotificationInfoProvider {
        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    private static final int NOTIFY_ID = 341;
    private static final String CHANNEL = "chat";
    private final Context context;
    private final Set<String> fromUsers = new HashSet<String>();
    private int count;
    private long lastTone;
    private EaseNotificationInfoProvider provider;

    public EaseNotifier(Context context) {
        this.context = context;
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        this.provider = provider;
    }

    public synchronized void onNewMsg(EMMessage message) {
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        if (settings != null && !settings.isMsgNotifyAllowed(message)) return;
        count++;
        fromUsers.add(message.getFrom());
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String title = provider == null ? null : provider.getTitle(message);
        String ticker = provider == null ? null : provider.getDisplayedText(message);
        String text = provider == null ? null : provider.getLatestText(message, fromUsers.size(), count);
        int icon = provider == null ? 0 : provider.getSmallIcon(message);
        Intent intent = provider == null ? null : provider.getLaunchIntent(message);
        if (ticker == null) ticker = message.getFrom() + ": " + EaseCommonUtils.getMessageDigest(message, context);
        if (text == null) text = fromUsers.size() + "个联系人发来" + count + "条消息";
        if (intent == null) intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(title != null ? title : appName)
                .setContentText(text)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        if (intent != null) b.setContentIntent(PendingIntent.getActivity(context, NOTIFY_ID, intent, flags));
        nm.notify(NOTIFY_ID, b.build());
        vibrateAndPlayTone(message);
    }

    /** message may be null (a notice that is not a chat message) */
    public synchronized void vibrateAndPlayTone(EMMessage message) {
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        if (settings != null && !settings.isMsgNotifyAllowed(message)) return;
        long now = System.currentTimeMillis();
        if (now - lastTone < 1000) return;
        lastTone = now;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;
        if (settings == null || settings.isMsgVibrateAllowed(message)) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(new long[]{0, 180, 80, 120}, -1);
        }
        if (settings == null || settings.isMsgSoundAllowed(message)) {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone tone = uri == null ? null : RingtoneManager.getRingtone(context, uri);
            if (tone != null) tone.play();
        }
    }

    /** the user is in the app: drop the chat notification and start counting afresh */
    public synchronized void reset() {
        count = 0;
        fromUsers.clear();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIFY_ID);
    }
}
