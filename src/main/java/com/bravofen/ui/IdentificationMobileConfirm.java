/*
 * Shows the phone number bound to the current user and offers a way to change it. The number shown
 * is the user's notify phone, or the "phone" extra when that is null or empty. xUtils injects the
 * layout and views in onCreate before the header and number are set up, and tapping the change
 * button opens IndentifiedMobile and closes this screen.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.service.UserService;

@ContentView(R.layout.activity_mobile_confirm)
public class IdentificationMobileConfirm extends BaseActivity implements View.OnClickListener{
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.btn_change_mobile)
	private Button btn_change_mobile;
	@ViewInject(R.id.tvPhoneNum)
	private TextView tvPhoneNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setHeaderFunction and initMobile, since initMobile uses the injected
		// fields.
		ViewUtils.inject(this);
        setHeaderFunction();
        initMobile();
	}
	
	private void initMobile(){
		// Both null and the empty string fall back to the intent extra.
		if(UserService.getCurrentUser().getNotifyPhone()!=null&&!UserService.getCurrentUser().getNotifyPhone().equals("")){
			tvPhoneNum.setText(UserService.getCurrentUser().getNotifyPhone());
		}else{
			tvPhoneNum.setText(getIntent().getStringExtra("phone"));
		}
		
		btn_change_mobile.setOnClickListener(this);
	}

	public void setHeaderFunction(){
		header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("");
		header.setMiddleText("绑定手机号");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener(){
			@Override
			public void onClick() {
				finish(); 
			}
		});
	}
	

	/**
	 * Both overrides only call super, so no extra state is saved or restored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(this,IndentifiedMobile.class);
		startActivity(intent);
		// Closing here means going back from IndentifiedMobile skips this screen.
		finish();
	}
}
