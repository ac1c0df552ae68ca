package com.bravofen.util.wheelcity;

/**
 * @ClassName: OnWheelScrollListener 
 * @Description: Interface for listening wheel scrolling
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed.
	 */
    void onScrollingStarted(WheelView wheel);

	/**
	 * WheelTimeView counterpart of the start callback above; implementers supply both.
	 */
	void onScrollingStarted(WheelTimeView wheel);

	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed.
	 */
    void onScrollingFinished(WheelView wheel);

	/**
	 * WheelTimeView counterpart of the finish callback.
	 */
	void onScrollingFinished(WheelTimeView wheel);
}
