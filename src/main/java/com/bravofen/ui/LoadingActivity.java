package com.bravofen.ui;

import android.os.Bundle;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLApplication;

/**
 * 第三方授权时的等待界面: covers Login while the sign-in app is in front and closes itself when the
 * user comes back to it, uncovering Login, which carries on with the result.
 */
@ContentView(R.layout.activity_loading)
public class LoadingActivity extends BaseActivity {
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		MLApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumed) {
			finish();
		}
		resumed = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLApplication.getInstance().removeActivity(this);
	}
}
