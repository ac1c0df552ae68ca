/*
 * Wraps an inflated avatar layout holding one image and one label: the image is loaded from a URL
 * through UserService or replaced by one of two fixed drawables, and the label can only be
 * switched to visible here.
 */
package com.bravofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravofen.R;
import com.bravofen.service.UserService;

public class AvatarView extends FrameLayout {

	private ImageView ivImageView;
	private TextView tvCurrentAvatar ;

	public AvatarView(Context context) {
		super(context);
		init(context);
	}
	
	public AvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Inflating with a null parent drops the layout root's own layout attributes, so addView
		// below gives it this FrameLayout's default params.
		View view = inflate(context, R.layout.view_avatar, null);
		ivImageView = (ImageView) view.findViewById(R.id.ivImageView);
		tvCurrentAvatar = (TextView) view.findViewById(R.id.tvCurrentAvatar);
		ivImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(view);
	}
	public void setAvatarText(){
		tvCurrentAvatar.setVisibility(View.VISIBLE);
	}
	public void setPhoto(String imageUrl) {
		UserService.displayAvatar(imageUrl,ivImageView);
	}
	public void setImageResource(){
		this.ivImageView.setImageResource(R.drawable.btn_send_pic_selector);

	}
	public void setImageNull(){
		this.ivImageView.setImageResource(R.drawable.icon_null);

	}
}
