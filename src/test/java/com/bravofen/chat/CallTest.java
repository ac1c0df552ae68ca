/*
 * Robolectric tests for incoming voice calls. Each test raises the chat SDK's incoming-call
 * broadcast through ring and then checks whether a call screen was started. The first test seeds
 * two users, a "_Followee" record and a login before ringing, so the caller's nickname is shown
 * and the hangup button finishes the screen. The second test rings with nobody logged in and
 * expects no activity at all.
 */
package com.bravofen.chat;

import android.content.Intent;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.ease.helper.EaseHelper;
import com.bravofen.ease.ui.VoiceCallActivity;
import com.bravofen.main.Seed;
import com.bravofen.model.MLUser;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.bravofen.Robo.click;
import static com.bravofen.Robo.follow;
import static com.bravofen.Robo.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Sends the incoming-call action with the caller id in the "from" extra, then idles so that
     * receivers and any activity start have run before the caller asserts.
     */
    private static void ring(String from) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(EMClient.getInstance().callManager().getIncomingCallBroadcastAction()).putExtra("from", from));
        idle();
    }

    @Test
    public void anIncomingCallOpensTheCallScreenAndHangsUp() {
        MLUser me = Seed.user("13800000001", "Tom", null, 0), ann = Seed.user("13800000002", "Ann", null, 0);
        Seed.save("_Followee", "user", me, "followee", ann);
        Seed.login("13800000001");
        ring(ann.getObjectId());
        VoiceCallActivity call = follow(VoiceCallActivity.class);
        assertEquals("Ann", ((TextView) call.findViewById(R.id.tvNick)).getText().toString());
        // The helper's flag must already be set while the call screen is up, before hangup.
        assertTrue(EaseHelper.getInstance().isVoiceCalling);
        click(call, R.id.btnHangup);
        assertTrue(call.isFinishing());
    }

    @Test
    public void noCallScreenWhenNobodyIsLoggedIn() {
        // Clears earlier starts so the null check below sees only what this ring caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ring("someone");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(EaseHelper.getInstance().isLoggedIn());
    }
}
