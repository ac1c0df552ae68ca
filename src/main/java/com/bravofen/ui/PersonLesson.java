/*
 * Shows entry rows that open CourseFolderActivity for a chosen list of courses, passing a numeric
 * type and a title as extras. The header view is published through the static rvHeader. onDestroy
 * clears that field only while it still points at this instance's header, so a header set by a
 * newer instance survives.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.Lesson;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.activity_person_lesson)
public class PersonLesson extends BaseActivity implements View.OnClickListener {

	public static Activity activity = null;
	/** 加载框 */
	public static LoadingDailog mLoadingDialog;
	public static HeaderLayout rvHeader = null;
	public static List<Lesson> lessonList = new ArrayList<Lesson>();

	private static boolean isEditModle = false;// 是否处于编辑模式下
	private boolean isBordCase = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		initView();
	}

	private void initView() {
		// Assigned on every creation, so rvHeader always refers to the most recently created
		// instance's header.
		rvHeader = (HeaderLayout) findViewById(R.id.mainHeader);
		findViewById(R.id.layoutJoin).setOnClickListener(this);
		findViewById(R.id.layoutCollect).setOnClickListener(this);
		findViewById(R.id.layoutCreated).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		if (rvHeader != null && rvHeader == findViewById(R.id.mainHeader)) {
			rvHeader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this, CourseFolderActivity.class);
		// initView registers three rows, which give types 2, 3 and 6; the remaining cases give
		// types 4 and 5. An unmatched view id still starts CourseFolderActivity, with no type or
		// title extras.
		switch (v.getId()) {
		case R.id.layoutJoin:// 我参加的课程
			intent.putExtra("type", 2);
			intent.putExtra("title", "\u6211\u53c2\u52a0\u7684\u8bfe\u7a0b");
			break;
		case R.id.layoutCollect:// 我收藏的课程
			intent.putExtra("type", 3);
			intent.putExtra("title", "\u6211\u6536\u85cf\u7684\u8bfe\u7a0b");
			break;
		case R.id.layoutCreated:// 我创建的课程
			intent.putExtra("type", 6);
			intent.putExtra("title", "\u6211\u521b\u5efa\u7684\u8bfe\u7a0b");
			break;
		case R.id.layoutAuthorzation:// 别人授权的课程
			intent.putExtra("type", 4);
			intent.putExtra("title", "\u522b\u4eba\u6388\u6743\u8bfe\u7a0b");
			break;
		case R.id.layoutUpload:// 我发布的课程
			intent.putExtra("type", 5);
			intent.putExtra("title", "\u6211\u53d1\u5e03\u7684\u8bfe\u7a0b");
			break;
		default:
			break;
		}
		startActivity(intent);
	}
}
