/*
 * Shows short, centered toasts: plain text with the standard layout, or a string resource in the
 * view_toast_ex layout. Only the resource overload keeps its toast in the public static field.
 */
package com.bravofen.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bravofen.R;

public class ToastEx {
	public static Toast toast;
	
	public static void createToast(Context context, String msg){
		if (context != null) {
			// This local toast hides the static field, which stays unchanged; LENGTH_LONG is
			// replaced by LENGTH_SHORT two lines later.
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Unlike the text overload, a null context is not checked and would fail.
	 */
	public static void createToast(Context context, int stringId) {
		View v = LayoutInflater.from(context).inflate(R.layout.view_toast_ex,
				null);
		TextView tipTextView = (TextView) v.findViewById(R.id.exToastText);
		tipTextView.setText(context.getText(stringId));
		// Replaces any earlier reference held in the static field.
		toast = new Toast(context);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setView(v);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

}
