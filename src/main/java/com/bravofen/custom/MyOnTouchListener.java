/*
 * A callback that receives a MotionEvent and returns nothing.
 */
package com.bravofen.custom;

import android.view.MotionEvent;

/**
 * @TITLE 触摸事件回调接口
 */
public interface MyOnTouchListener {
	public abstract void onTouchEvent(MotionEvent event);
}
