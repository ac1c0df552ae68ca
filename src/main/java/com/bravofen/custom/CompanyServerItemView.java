/*
 * Builds one selectable service option row with a time label, a price and a third label, all taken
 * from an inflated layout and exposed as public fields. The full constructor fills the text,
 * colors it by whether the option was created by the company, and stores a click listener.
 * setSelect later recolors the whole row without looking at that flag, so it overrides the colors
 * chosen at construction.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;

public class CompanyServerItemView extends LinearLayout {
	public RelativeLayout relServer ;
	public TextView tvTime;
	public TextView tvPrice;
	public TextView tvDeserver;
	CompanyServerItemClickListener companyServerItemClickListener;

	public CompanyServerItemView(Context context) {
		super(context);
		init(context);
	}

	public CompanyServerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	/**
	 * deserveVsiblity is passed straight to setVisibility, so it must be View.VISIBLE, INVISIBLE
	 * or GONE.
	 */
	public CompanyServerItemView(Context context, String type,String price,int deserveVsiblity,boolean isComCreated,CompanyServerItemClickListener companyServerItemClickListener) {
		super(context);
		init(context);
		setTime(type,isComCreated);
		setPrice(price,isComCreated);
		setDeserveVisiblity(deserveVsiblity);
		this.companyServerItemClickListener = companyServerItemClickListener;
	}
	
	private void init(Context context) {
		View view = inflate(context, R.layout.view_company_server, null);
		relServer = (RelativeLayout) view.findViewById(R.id.relServer);
		tvTime = (TextView) view.findViewById(R.id.tvTime);
		tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		tvDeserver = (TextView) view.findViewById(R.id.tvDeserver);
		addView(view);
	}
	public void setTime(String type,boolean isComCreated){
		tvTime.setText(type);
		// Company-created options show blue time text and all others white; setPrice applies the
		// same flag, using red instead of blue.
		if (isComCreated) {
			tvTime.setTextColor(getResources().getColor(R.color.main_text_color_blue));
		}else{
			tvTime.setTextColor(getResources().getColor(R.color.white));
		}
		
	};
	public void setPrice(String price,boolean isComCreated){
		tvPrice.setText(price);
		if (isComCreated) {
			tvPrice.setTextColor(getResources().getColor(R.color.lesson_price_red));
		}else{
			tvPrice.setTextColor(getResources().getColor(R.color.white));
		}
	};
	public void setDeserveVisiblity(int visiblity){
		tvDeserver.setVisibility(visiblity);
	};
	public void  setServerBg(){
		relServer.setBackgroundResource(R.drawable.shape_rectangle_bule_empty);
	}
	public void setSelect(boolean isSelected){
		relServer.setSelected(isSelected);
		// Selected gives a filled blue background with all three labels white; unselected gives an
		// outlined background with blue time and a red price and third label, so setSelect(false)
		// on a row built with isComCreated false turns its white text colored.
		if(isSelected){
			relServer.setBackgroundResource(R.drawable.shape_rectangle_blue_selector);
			tvTime.setTextColor(getResources().getColor(R.color.white));
			tvPrice.setTextColor(getResources().getColor(R.color.white));
			tvDeserver.setTextColor(getResources().getColor(R.color.white));
			
		}else{
			relServer.setBackgroundResource(R.drawable.shape_rectangle_bule_empty);
			tvTime.setTextColor(getResources().getColor(R.color.main_text_color_blue));
			tvPrice.setTextColor(getResources().getColor(R.color.lesson_price_red));
			tvDeserver.setTextColor(getResources().getColor(R.color.lesson_price_red));
		}
		
	}
	public interface CompanyServerItemClickListener{
		public  void onClick(int position);
	}
}
