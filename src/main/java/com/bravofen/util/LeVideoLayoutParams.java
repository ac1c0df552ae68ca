/*
 * Computes RelativeLayout parameters for a centered video area as wide as the screen, with height
 * scaled to an aspect ratio. The height helper builds the same parameters for 16:9 and returns
 * only their height.
 */
package com.bravofen.util;

import android.content.Context;
import android.widget.RelativeLayout;

public class LeVideoLayoutParams {
	public static RelativeLayout.LayoutParams computeContainerSize(Context context, int mWidth, int mHeight) {
		int width = ToolKits.getScreenWidth(context);
		// Multiplies before dividing to keep integer precision: a 1080px screen with a 16x9 source
		// gives 1080*9/16 = 607 (607.5 truncated). An mWidth of zero throws ArithmeticException.
		int height =  width * mHeight / mWidth;

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.width = width;
		params.height = height;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}
	
	public static int getVideoLayoutHeight(RelativeLayout.LayoutParams layoutParams){
		return layoutParams.height;
	}
	
	public static int getVideoLayoutHeight(Context context){
		int width = ToolKits.getScreenWidth(context);
		// A 1080px-wide screen gives 607.
		int height =  width * 9 / 16; // video scale to ratio 16:9
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.width = width;
		params.height = height;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return getVideoLayoutHeight(params);
	}
}
