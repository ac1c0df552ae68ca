/*
 * Shows one image full screen from the imagePath extra and offers a delete action in the header.
 * Delete returns RESULT_OK with the same path in imagePath. Back finishes without setting a
 * result, so the caller sees RESULT_CANCELED.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.bravofen.R;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.PhotoView;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;

/**
 * 图片预览界面 可删除图片
 * 
 */
public class PreviewActivity extends Activity {

	private String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		getIntentData();
		initView();
	}

	private void getIntentData() {
		imagePath = getIntent().getStringExtra("imagePath");
	}

	private void initView() {
		PhotoView imageView = (PhotoView) findViewById(R.id.image);
		imageView.enable();
		HeaderLayout header = (HeaderLayout) findViewById(R.id.header);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("\u5220\u9664");
		header.setRightClickListener(new HeaderLayout.onRightClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Only the path is returned; this screen does not delete the file itself.
				intent.putExtra("imagePath", imagePath);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			public void onClick() {
				finish();
			}
		});
		if (!StringUtils.isEmpty(imagePath)) {
			UserService.displayBigImage(imagePath.startsWith("file://") ? imagePath
					: "file://" + imagePath, imageView);
		}
	}
}
