/*
 * Lets the user edit one line of text and hands it back to the caller. The header shows the given
 * title, or a default name-editing title when the title is empty, and the current text is
 * prefilled with the cursor at its end. Save returns the trimmed text as the "data" extra with
 * RESULT_OK, and back finishes with no result set.
 */
package com.bravofen.ease.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.util.StringUtils;

/**
 * Edits a text (extras: data = current text, title = header title, default 修改名称) and returns
 * it as the extra data with RESULT_OK.
 */
public class EditGroupNameActivity extends BaseActivity {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ease_edit);
		String title = getIntent().getStringExtra("title");
		String data = getIntent().getStringExtra("data");
		HeaderLayout header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setMiddleText(StringUtils.isEmpty(title) ? getString(R.string.ease_edit_name) : title);
		header.setRightText(getString(R.string.ease_save));
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			@Override
			public void onClick() {
				// The returned text may be empty. editText is assigned below this listener, but it
				// is only read on click, after onCreate has finished.
				setResult(RESULT_OK, new Intent().putExtra("data", editText.getText().toString().trim()));
				finish();
			}
		});
		editText = (EditText) findViewById(R.id.edit);
		// With no data extra the field starts empty; otherwise setSelection puts the cursor after
		// the last character.
		if (data != null) {
			editText.setText(data);
			editText.setSelection(data.length());
		}
	}
}
