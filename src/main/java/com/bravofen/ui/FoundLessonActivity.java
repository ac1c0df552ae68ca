/*
 * Hosts a single FoundLessonFragment in the R.id.fragment container.
 */
package com.bravofen.ui;

import android.os.Bundle;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.fragment.FoundLessonFragment;

public class FoundLessonActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_found_lesson);
		initView();
	}

	private void initView() {
		// After recreation the fragment manager already restored the fragment, and adding another
		// would stack a duplicate.
		if (getSupportFragmentManager().findFragmentById(R.id.fragment) != null) {
			return;
		}
		FoundLessonFragment fragment = new FoundLessonFragment();
		// Doesn't throw if state was already saved.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment).commitAllowingStateLoss();
	}
}
