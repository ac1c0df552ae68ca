/*
 * Shows the current user's balance and gold, with links to recharge and to the income records.
 * onCreate sets up the header, then refreshes the current user from the backend behind a loading
 * dialog and fills in both amounts in the callback. The click handler routes the remaining views
 * to their screens and passes a type extra that tells the record screen which list to show.
 */
package com.bravofen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.RefreshCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.ToolKits;

/**
 *@des:	我的钱包
 */
@ContentView(R.layout.activity_wallet)
public class Wallet extends BaseActivity implements View.OnClickListener{

	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.tvMyMoney)
	private TextView tvMyMoney;
	@ViewInject(R.id.tvGold)
	private TextView tvGold;
	@ViewInject(R.id.tvRecharge)
	private TextView tvRecharge;
	@ViewInject(R.id.tvChange)
	private TextView tvChange;
	@ViewInject(R.id.imgBalanceRecord)
	private ImageView imgBalanceRecord;
	@ViewInject(R.id.imgGoldRecord)
	private ImageView imgGoldRecord;
	private MLUser curUser;
	private LoadingDailog loading;
	private double balance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		curUser = new MLUser();
		curUser.setObjectId(UserService.getCurrentUserId());

		loading = ToolKits.createLoadingDialog(Wallet.this, "提交中..");
		loading.setText("加载中");

		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setMiddleText("钱包");
		header.setRightText("");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		// The right text is blank, but tapping that area still opens IncomeRecord, without any
		// type extra.
		header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
			@Override
			public void onClick() {
				Intent intent = new Intent(Wallet.this, IncomeRecord.class);
				startActivity(intent);
			}
		});

		loading.show();
		// The callback dismisses the dialog and reads both values back from
		// UserService.getCurrentUser() rather than from avObject.
		UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
			@Override
			public void done(AVObject avObject, AVException e) {
				loading.dismiss();
				balance = UserService.getCurrentUser().getBalance();
				// A zero balance is shown as "0元" directly; any other amount is formatted by
				// ToolKits.doubleTrans before the unit is appended.
				if(balance==0){
					tvMyMoney.setText("0元");
				}else{
					tvMyMoney.setText(ToolKits.doubleTrans(balance) + "元");
				}
				tvGold.setText(UserService.getCurrentUser().getGold()+"");
			}
		});

		tvRecharge.setOnClickListener(this);
		imgBalanceRecord.setOnClickListener(this);
		imgGoldRecord.setOnClickListener(this);
		tvChange.setOnClickListener(this);
	}

    @Override
    protected void onResume() {
		super.onResume();
    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			// The type extra selects the record list: 0 here for balance, and 1 below for gold.
			case R.id.imgBalanceRecord:
				Intent intentBalanceRecord = new Intent(Wallet.this, IncomeRecord.class);
				intentBalanceRecord.putExtra("type",0);
				startActivity(intentBalanceRecord);
				break;
			case R.id.tvRecharge:
				Intent intent = new Intent(Wallet.this, Recharge.class);
				startActivity(intent);
				break;
			case R.id.imgGoldRecord:
				Intent intentGoldRecord = new Intent(Wallet.this, IncomeRecord.class);
				intentGoldRecord.putExtra("type",1);
				startActivity(intentGoldRecord);
				break;
			// Only shows a toast naming gift exchange; no screen is opened.
			case R.id.tvChange:
				ToolKits.toast(Wallet.this, "兑换礼物");
				break;
		}
	}
}
