// Replacement for the LeanCloud SDK PushService: channel (un)subscription of this installation.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PushService {
    /**
     * The Activity class and context are ignored here; in the LeanCloud SDK, that Activity is what
     * opens when a push notification is tapped.
     */
    public static synchronized void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        AVInstallation i = AVInstallation.getCurrentInstallation();
        i.addUnique("channels", channel);
        AVStore.save(i);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void unsubscribe(Context context, String channel) {
        AVInstallation i = AVInstallation.getCurrentInstallation();
        List<Object> l = i.getList("channels") == null ? new ArrayList<>() : new ArrayList<Object>(i.getList("channels"));
        if (l.remove(channel)) {
            i.put("channels", l);
            AVStore.save(i);
        }
    }
}
