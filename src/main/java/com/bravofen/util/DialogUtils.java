/*
 * Shows two custom dialogs in the myDialog style, each 300dp wide, and reports the button click
 * through DialogListener.onSucceed. Neither dialog calls onFail. The experience dialog accepts a
 * null listener; the apply-mission dialog does not.
 */
package com.bravofen.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;

public class DialogUtils {

	public static void showExperienceDialog(Context context, String title, String text) {
		// Passes a null listener, so the button only dismisses the dialog.
		showExperienceDialog(context, title, text, null);
	}

	public static void showExperienceDialog(Context context, String title, String text, final DialogListener listener) {

		final Dialog dialog = new Dialog(context, R.style.myDialog);
		View view = View.inflate(context, R.layout.view_sign, null);
		dialog.setContentView(view);
		ImageView ivDialogIcon = (ImageView) view.findViewById(R.id.ivDialogIcon);
		Button ivBtn = (Button) view.findViewById(R.id.ivDialogBtn);
		TextView tvTips = (TextView) view.findViewById(R.id.tvDialogTips);
		TextView tvText = (TextView) view.findViewById(R.id.tvDialogText);
		tvTips.setText(title);
		tvText.setText(text);
		ivBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The listener is optional here and receives an empty string, since this dialog
				// has no input.
				if (null != listener)
					listener.onSucceed("");
			}
		});

		//由于这里只需要一个宽度参数，所以只需要从LayoutParams取出宽度，确定好宽度，高度自适应。
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// dip2px converts 300dp to pixels for the device density.
		lp.width = ToolKits.dip2px(context, 300);
		// The context must be an Activity or this cast throws; showing is skipped while the
		// activity is finishing.
		if(!((Activity)context).isFinishing()){
			dialog.show();
		}
	}

	public static void showApplyMissionDialog(final Context context, final DialogListener listener) {

		final Dialog dialog = new Dialog(context, R.style.myDialog);
		View view = View.inflate(context, R.layout.dialog_apply_mission, null);
		dialog.setContentView(view);
		ImageView ivBtn = (ImageView) view.findViewById(R.id.ivDialogBtn);
		final EditText et = (EditText) view.findViewById(R.id.etDialog);
		ivBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				DebugUtils.showToastShortTest(context, et.getText().toString());
				// The listener must be non-null here; it receives the typed text, which may be
				// empty.
				listener.onSucceed(et.getText().toString());
			}
		});

		//由于这里只需要一个宽度参数，所以只需要从LayoutParams取出宽度，确定好宽度，高度自适应。
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = ToolKits.dip2px(context, 300);
		dialog.show();
	}

	//自定义接口回调
	public interface DialogListener {
		public void onSucceed(String text);

		public void onFail();
	}

}
