/*
 * Displays an effect option as an icon plus a label, inflated into this RelativeLayout, filled
 * from XML attributes and toggled through the selected state.
 */
package com.bravofen.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravofen.R;

public class EffectView extends RelativeLayout {

	
	private TextView tvEffect;
	private ImageView ivEffect;
	private View inflate;
	public EffectView(Context context) {
		this(context,null);
		
		
	}
	
	public EffectView(Context context,AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		// Null attrs, as passed by the one-argument constructor, leave the layout's default text
		// and image in place.
		if(attrs!=null){
			TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.EffectView);
			// Indices 0 and 1 follow the attribute order in the EffectView styleable; an attribute
			// that is not set yields null.
			String string = obtainStyledAttributes.getString(0);
			tvEffect.setText(string);
			Drawable drawable = obtainStyledAttributes.getDrawable(1);
			ivEffect.setImageDrawable(drawable);
			obtainStyledAttributes.recycle();
			
		}
	}

	private void initView(Context context) {
		inflate = View.inflate(context, R.layout.view_effect, null);
		this.ivEffect = (ImageView) inflate.findViewById(R.id.ivEffect);
		this.tvEffect = (TextView) inflate.findViewById(R.id.tvEffect);
		this.addView(inflate);
	}
	
	public void  checked(boolean isChecked){
		// Selection set on the inflated root propagates to its child views, so their
		// state-dependent drawables or colors can change.
		inflate.setSelected(isChecked);
	}
	
	

}
