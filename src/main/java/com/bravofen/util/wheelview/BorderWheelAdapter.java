/*
 * Supplies hour labels such as "7:00" to a wheel. getItem maps an index from 0 to 23 to minValue
 * plus index, and returns null outside that range. startTime and endTime are strings initialised
 * from the bounds and then set freely by callers.
 */
package com.bravofen.util.wheelview;

/**
 * @ClassName: BorderWheelAdapter
 * @Description: borderWheelView : 时间
 */
public class BorderWheelAdapter implements WheelAdapter {

	/** The default min value */
	private static final int DEFAULT_MIN_VALUE = 0;
	/** The default max value */
	public static final int DEFAULT_MAX_VALUE = 23;

	private int minValue;
	private int maxValue;
	private String startTime;
	private String endTime;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	// format
	private String format;

	/**
	 * Default constructor
	 */
	public BorderWheelAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	public BorderWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	/**
	 * Constructor
	 * 
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 */
	public BorderWheelAdapter(int minValue, int maxValue, String format) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		// With the default bounds these become "0:00" and "23:00".
		this.startTime = minValue + ":00";
		this.endTime = maxValue + ":00";
		this.format = format;
	}

	@Override
	public String getItem(int index) {

		// The count is fixed at 24 whatever the bounds are, so with minValue 5, index 23 gives
		// "28:00".
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return String.valueOf(value) + ":00";
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return 24;
	}

	@Override
	public int getMaximumLength() {
		return 24;
	}
}
