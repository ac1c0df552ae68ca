package com.bravofen.ease.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravofen.ease.helper.EaseHelper;
import com.bravofen.ease.ui.VoiceCallActivity;

/**
 * Incoming call broadcast (action from EMCallManager.getIncomingCallBroadcastAction(), extra
 * "from" = the caller): opens the call screen.
 */
public class CallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!EaseHelper.getInstance().isLoggedIn()) {
			return;
		}
		context.startActivity(new Intent(context, VoiceCallActivity.class)
				.putExtra("username", intent.getStringExtra("from"))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
