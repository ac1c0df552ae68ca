/*
 * Lets the user pick one of four fixed top-up amounts from a radio group and passes it to
 * PayService, with a blocking loading dialog while payment runs. The screen closes on a paid
 * answer and otherwise stays open showing the returned message.
 */
package com.bravofen.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.util.ToolKits;

import pay.PayService;

/**
 * 充值: pick an amount and pay through the payment service; the balance changes only when it
 * answers paid.
 */
@ContentView(R.layout.activity_recharge)
public class Recharge extends BaseActivity {
	/**
	 * Amounts by position: the n-th child of rgAmount maps to AMOUNTS[n], so the layout's radio
	 * buttons must keep this order and count.
	 */
	private static final int[] AMOUNTS = {10, 50, 100, 200};
	@ViewInject(R.id.mainHeader)
	private HeaderLayout header;
	@ViewInject(R.id.rgAmount)
	private RadioGroup rgAmount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setRightText("");
		header.setMiddleText("充值");
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
	}

	@OnClick(R.id.btnPay)
	public void onPayClick(View view) {
		// With nothing checked, getCheckedRadioButtonId gives -1, findViewById then finds no view,
		// and indexOfChild returns -1, which the check below catches.
		int index = rgAmount.indexOfChild(rgAmount.findViewById(rgAmount.getCheckedRadioButtonId()));
		if (index < 0) {
			ToolKits.toast(this, "请选择充值金额");
			return;
		}
		showLoadingDialog("支付中", false);
		PayService.pay(this, AMOUNTS[index], new PayService.PayCallback() {
			@Override
			public void done(boolean paid, String msg) {
				// The dialog is dismissed before either branch, so an unpaid result leaves the
				// form usable for another try.
				cancelLoading();
				if (paid) {
					ToolKits.toast(Recharge.this, "充值成功");
					finish();
				} else {
					ToolKits.toast(Recharge.this, "支付未完成：" + msg);
				}
			}
		});
	}
}
