/*
 * Builds a two-wheel hour-range picker inside a given layout. initDateTimePicker looks up the
 * wheels by id, gives the start and end wheels BorderWheelAdapter items, hides the day, hour and
 * minute wheels, and sizes the text from screenheight. getStartTime and getEndTime read those two
 * wheels, so initDateTimePicker must run before either is called.
 */
package com.bravofen.util.wheelview;

import android.view.View;

import com.bravofen.R;

/**
 * @ClassName: WheelBoredTime 
 * @Description: 时间段选择器
 */
public class WheelBoredTime {

	private View view;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelView wv_hours;
	private WheelView wv_mins;
	public int screenheight;
	private boolean hasSelectTime;
	
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
	private static int START_YEAR = 0, END_YEAR = 23;
	public static int getSTART_YEAR() {
		return START_YEAR;
	}

	public static void setSTART_YEAR(int sTART_YEAR) {
		START_YEAR = sTART_YEAR;
	}

	public static int getEND_YEAR() {
		return END_YEAR;
	}

	public static void setEND_YEAR(int eND_YEAR) {
		END_YEAR = eND_YEAR;
	}

	public WheelBoredTime(View view) {
		super();
		this.view = view;
		hasSelectTime = false;
		setView(view);
	}

	public WheelBoredTime(View view,boolean hasSelectTime) {
		super();
		this.view = view;
		this.hasSelectTime = hasSelectTime;
		setView(view);
	}

	public void initDateTimePicker() {
		// By default the start wheel opens on index 23 and the end wheel on index 8, which show
		// "23:00" and "8:00".
		initDateTimePicker(23,8);
	}

	/**
	 * @Description: 初始化时间段选择器
	 */
	public void initDateTimePicker(int startDate,int endDate) {
		
		// 开始时间
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_year.setAdapter(new BorderWheelAdapter()); // 设置开始时间的显示数据
		wv_year.setCyclic(true);// 可循环滚动
		wv_year.setCurrentItem(startDate);// 初始化时显示的数据
		wv_year.setLabel("~   ");

		// 结束时间
		wv_month = (WheelView) view.findViewById(R.id.month);
		// The adapter still yields 24 items starting at 0, so this wheel shows 0:00 to 23:00 just
		// like the start wheel.
		wv_month.setAdapter(new BorderWheelAdapter(0,9));
		wv_month.setCyclic(true);
		wv_month.setCurrentItem(endDate);

		// 日
		wv_day = (WheelView) view.findViewById(R.id.day);

		// 时
		wv_hours = (WheelView) view.findViewById(R.id.hour);

		// 分
		wv_mins = (WheelView) view.findViewById(R.id.min);

		wv_day.setVisibility(View.GONE);
		wv_hours.setVisibility(View.GONE);
		wv_mins.setVisibility(View.GONE);
		int text_size = 0;
		if(hasSelectTime) {
		   // Integer division truncates first, so a screenheight of 1920 gives 19 * 3 = 57 here
		   // and 76 below. If screenheight is not set before this call, the size is 0.
		   text_size = (screenheight / 100) * 3;
		}else {
			text_size = (screenheight / 100) * 4;
		}
		wv_day.TEXT_SIZE = text_size;
		wv_month.TEXT_SIZE = text_size;
		wv_year.TEXT_SIZE = text_size;
	}

	/**
	 * Returns the selected index rather than an hour. With minValue 0 the two are equal, so index
	 * 23 means 23:00.
	 */
	public int getStartTime() {
		return wv_year.getCurrentItem();
	}
	public int getEndTime() {
		return wv_month.getCurrentItem();
	}
}
