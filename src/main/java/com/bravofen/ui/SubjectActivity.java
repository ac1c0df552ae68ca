/*
 * Builds a screen of ten answer options labeled 选项0 to 选项9 and keeps them mutually exclusive like
 * a radio group. Each option is stored in items and given a listener that, when its option becomes
 * checked, unchecks every other option in items.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.SubjectRadioButton;

import java.util.ArrayList;

/**
 * 答案选项
 */
public class SubjectActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);
		initView();
	}

	private void initView() {
		LinearLayout layoutSubject = (LinearLayout) findViewById(R.id.layoutSubject);

		for (int i = 0; i <10; i++) {
			final SubjectRadioButton subjectRadioButton=new SubjectRadioButton(this,i,"选项"+i);
			items.add(subjectRadioButton);
			layoutSubject.addView(subjectRadioButton);
			// Each listener captures its own button, so the loop skips exactly that one and
			// unchecks the rest.
			subjectRadioButton.setCheckedChangedListener(new SubjectActivity.SubjectRadioButtonCheckedChangedListener() {
				@Override
				public void onCheck(SubjectRadioButton radio, boolean isChecked) {
					if(isChecked){
						for (SubjectRadioButton srb:items) {
							if(subjectRadioButton!=srb){
								srb.setChecked(false);
							}
						}
					}
				}
			});

		}
	}


	/**
	 * Initialized at declaration, so it exists before onCreate calls initView.
	 */
	private ArrayList<SubjectRadioButton> items=new ArrayList<>();

	public interface SubjectRadioButtonCheckedChangedListener {
		void onCheck(SubjectRadioButton radio, boolean isChecked);
	}
}
