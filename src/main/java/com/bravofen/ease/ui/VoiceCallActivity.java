package com.bravofen.ease.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.ease.helper.EaseHelper;

/**
 * Stand-in call screen: the voice call itself is a device matter and is not carried here. It shows
 * the peer (extra username) and hangs up through the chat replacement's call manager.
 */
public class VoiceCallActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ease_voice_call);
		final String username = getIntent().getStringExtra("username");
		if (username != null) {
			final TextView tvNick = (TextView) findViewById(R.id.tvNick);
			tvNick.setText(MLCache.getNickById(username));
			MLCache.loadStranger(username, new Runnable() {
				@Override
				public void run() {
					tvNick.setText(MLCache.getNickById(username));
				}
			});
		}
		findViewById(R.id.btnHangup).setOnClickListener(this);
		EaseHelper.getInstance().isVoiceCalling = true;
	}

	@Override
	public void onClick(View v) {
		try {
			EMClient.getInstance().callManager().endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EaseHelper.getInstance().isVoiceCalling = false;
	}
}
