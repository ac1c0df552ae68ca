/*
 * Shows a date-cell layout with a description line and an hourly price line, inflated directly
 * into this RelativeLayout.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;

public class DateTextView extends RelativeLayout {
	private TextView dateContent;
	private TextView datePrice;
	public DateTextView(Context context,AttributeSet attrs) {
		super(context,attrs);
		View view = inflate(context, R.layout.date_textview, this);
		view.setPadding(0, -1, 0, 0);
		dateContent = (TextView) view.findViewById(R.id.desc_tv);
		datePrice = (TextView) view.findViewById(R.id.desc_op_tv);
	}
	public DateTextView(Context context) {
		this(context,null);
		
	}
	public void setContentText(String  content){
		dateContent.setText(content);
	}
	public void setPrice(double  content){
		// The double is concatenated as-is, so 50 renders as ¥50.0元/小时, with no rounding or fixed
		// number of decimals.
		datePrice.setText("¥"+content+"元/小时");
	}
	
}
