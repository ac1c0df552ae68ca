/*
 * Tests the app's push handling under Robolectric. Each test seeds a user, logs in through the
 * main screen and delivers a push, either as an AVPush or straight through the contact manager's
 * channel hook. It then checks the shadow NotificationManager, the chat conversations or the
 * unread marks on MainActivity. Both massPush overloads build the same query and payload; the
 * one-argument form sends an empty title.
 */
package com.bravofen.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVStore;
import com.bravofen.R;
import com.bravofen.base.MLContext;
import com.bravofen.base.MolianContactManager;
import com.bravofen.model.Circle;
import com.bravofen.model.MLUser;
import com.bravofen.ui.CircleListActivity;
import com.bravofen.ui.MainActivity;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.bravofen.Robo.idle;
import static com.bravofen.Robo.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Reads back every notification posted so far from Robolectric's shadow of the application's
     * NotificationManager, so an empty list means nothing was posted.
     */
    private static List<Notification> notices() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void massPush(String text) throws Exception {
        massPush("", text);
    }

    /**
     * The query targets installations on the public channel. The payload carries an action string,
     * the message, the title and an empty url. idle() is called after the send so that its effects
     * are in place before the caller asserts.
     */
    private static void massPush(String title, String text) throws Exception {
        AVQuery<AVInstallation> q = AVInstallation.getQuery();
        q.whereEqualTo("channels", "com.aidianbang.NEW_PUBLIC_PUSH");
        AVPush push = new AVPush();
        push.setQuery(q);
        push.setData(new JSONObject().put("action", "com.pocketsweet.NEW_SYSYTEM_MASS_PUSH").put("msg", text).put("title", title).put("url", ""));
        push.sendInBackground(null);
        idle();
    }

    @Test
    public void aMassPushOnThePublicChannelBecomesASystemNoticeWithANotification() throws Exception {
        Seed.user("13800000001", "Tom", null, 0);
        MainActivity main = Seed.login("13800000001");
        massPush("今晚系统维护");
        List<Notification> n = notices();
        assertEquals(1, n.size());
        assertTrue(String.valueOf(n.get(0).tickerText).contains("今晚系统维护"));
        // The badge on the main screen reads "1": the push is also counted as an unread message,
        // not only shown as a notification.
        assertEquals("1", ((android.widget.TextView) main.findViewById(R.id.tvUnreadMsg)).getText().toString());
    }

    @Test
    public void aMassPushWithATitleIsKeptAsASystemMessage() throws Exception {
        Seed.user("13800000001", "Tom", null, 0);
        Seed.login("13800000001");
        massPush("维护通知", "今晚系统维护");
        Map<String, EMConversation> all = EMClient.getInstance().chatManager().getAllConversations();
        // Exactly one conversation, keyed SYSTEM, must exist. The pushed text is read back from
        // the giftInfo attribute of its last message.
        assertEquals(Collections.singleton("SYSTEM"), all.keySet());
        assertEquals("今晚系统维护", all.get("SYSTEM").getLastMessage().getStringAttribute("giftInfo", null));
    }

    @Test
    public void noNotificationInTheDoNotDisturbHours() throws Exception {
        Seed.user("13800000001", "Tom", null, 0);
        Seed.login("13800000001");
        // The quiet window starts at the current hour and ends one hour later, wrapped with % 24
        // so that 23 gives 0. This keeps the present moment inside the window whatever time the
        // test runs.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        MLContext.saveMessage("message_border", true);
        MLContext.saveMessage("message_border_start", hour);
        MLContext.saveMessage("message_border_end", (hour + 1) % 24);
        massPush("今晚系统维护");
        // No notification is posted, yet the conversation still exists, so the quiet hours
        // suppress only the alert.
        assertEquals(0, notices().size());
        assertEquals(1, EMClient.getInstance().chatManager().getAllConversations().size());
    }

    @Test
    public void aCirclePushFromAFollowedUserSetsTheNewCircleMarkAndTheCircleListClearsIt() {
        MLUser me = Seed.user("13800000001", "Tom", null, 0), ann = Seed.user("13800000002", "Ann", null, 0);
        // This _Followee row makes the logged-in user follow the second user, whose Circle is
        // saved below.
        Seed.save("_Followee", "user", me, "followee", ann);
        MainActivity main = Seed.login("13800000001");
        View mark = main.findViewById(R.id.ivCircleUnread);
        assertEquals(View.GONE, mark.getVisibility());

        Circle c = new Circle();
        c.put("user", ann);
        AVStore.save(c);
        MolianContactManager.getInstance().onChannelPush(ann.getObjectId(), "Ann发了新动态");
        idle();
        assertEquals(View.VISIBLE, mark.getVisibility());

        // Opening the circle list must hide the mark and reset MLContext's circle count to zero.
        start(CircleListActivity.class);
        assertEquals(View.GONE, mark.getVisibility());
        assertEquals(0, MLContext.getCircleSize());
    }
}
