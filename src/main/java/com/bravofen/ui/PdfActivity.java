/*
 * Reads a file path and a section id from the intent extras. Each time the screen is destroyed
 * with a non-empty section id, it posts a MsgLesson with action code 74565 that carries a Section
 * holding only that id.
 */
package com.bravofen.ui;

import android.os.Bundle;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.model.Section;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.util.StringUtils;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 查看PDF页面
 * 
 */
public class PdfActivity extends BaseActivity {

	private String path;// 课件的路径
	private String sectionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pdf);
		initView();
		// Extras are read before initData, which depends on path.
		getIntentData();
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs on every destroy, including recreation, whenever a section id was passed.
		if (!StringUtils.isEmpty(sectionId)) {
			Section section = new Section();
			section.setObjectId(sectionId);
			EventBus.getDefault().post(
					new MsgLesson(74565, section));
		}
	}

	private void initData() {

		// Only constructs a File object for a non-empty path; the object is not kept.
		if (!StringUtils.isEmpty(path)) {
			new File(path);
		}
	}

	private void getIntentData() {
		path = getIntent().getStringExtra("path");
		sectionId = getIntent().getStringExtra("sectionId");
	}

	private void initView() {
	}
}
