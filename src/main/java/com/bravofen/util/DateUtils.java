/*
 * Formats dates for display, mostly as relative Chinese labels (today, yesterday, tomorrow, the
 * day after) with times, and parses "yyyy-MM-dd HH:mm:ss" or ISO strings into Date. Each relative
 * method builds a string for a reference day and compares it with the given date formatted by
 * ToolKits.showTime, so both sides must use the same pattern to match. When no day matches, dates
 * in a later year than now get a year-qualified label and all others get month and day only.
 */
package com.bravofen.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	public static String getCurrentTime(String format) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		String currentTime = sdf.format(date);
		return currentTime;
	}

	public static String getCurrentTime() {
		// The default pattern has two spaces between the date and the time.
		return getCurrentTime("yyyy-MM-dd  HH:mm:ss");
	}


    public static String getWeekStr(Date sdate) {
        String str = "";
        str = getWeek(sdate);
        // Maps Calendar.DAY_OF_WEEK, Sunday first, to weekday names: a Monday gives "2" and
        // becomes 星期一; any other value would be returned unchanged.
        if ("1".equals(str)) {
            str = "星期日";
        } else if ("2".equals(str)) {
            str = "星期一";
        } else if ("3".equals(str)) {
            str = "星期二";
        } else if ("4".equals(str)) {
            str = "星期三";
        } else if ("5".equals(str)) {
            str = "星期四";
        } else if ("6".equals(str)) {
            str = "星期五";
        } else if ("7".equals(str)) {
            str = "星期六";
        }
        return str;
    }

    public static String getWeek(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // The day of the week as "1" (Sunday) to "7" (Saturday), whatever the locale.
        return String.valueOf(c.get(Calendar.DAY_OF_WEEK));
    }


	/**
	 * 
	 * 将时间转换成类似“今天10:47结束”的描述
	 * 
	 * @param date
	 * @return String
	 */
	public static String getTimeForward(Date date) {
		String str;
		// Branches are checked in order today, tomorrow, the day after, later year, else; a date
		// today at 10:47 yields 今天10:47结束, and a past date falls to the month-day form.
		if (getTodayData().equals(ToolKits.showTime(date, "yyyy年M月d日"))) {
			str = "今天" + ToolKits.showTime(date, "HH:mm") + "结束";
		} else if (getTomorrowData("yyyy年M月dd日").equals(
				ToolKits.showTime(date, "yyyy年M月dd日"))) {
			str = "明天" + ToolKits.showTime(date, "HH:mm") + "结束";
		} else if (getTheDayAfterTomorrowData("yyyy年M月dd日").equals(
				ToolKits.showTime(date, "yyyy年M月dd日"))) {
			str = "后天" + ToolKits.showTime(date, "HH:mm") + "结束";
		} else if (Calendar.getInstance().get(Calendar.YEAR) < Integer
				.valueOf(ToolKits.showTime(date, "yyyy"))) {
			str = ToolKits.showTime(date, "yyyy年M月dd日HH:mm") + "结束";
		} else {
			str = ToolKits.showTime(date, "M月dd日HH:mm") + "结束";
		}
		return str;

	}

	/**
	 * 
	 * 将获取当前日期
	 * 
	 * @return String
	 * 
	 */
	public static String getTodayData() {
		Calendar calendar = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1; no zero padding is added, which matches
		// the "M" and "d" pattern letters on the other side of the comparison.
		String date = "" + calendar.get(Calendar.YEAR);
		date += "年" + (calendar.get(Calendar.MONTH) + 1);
		date += "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
		DebugUtils.printLogE("getTodayData:" + date);
		return date;
	}
	
	public static String getTodayData2() {
		Calendar calendar = Calendar.getInstance();
		String date = "" + calendar.get(Calendar.YEAR);
		// Dash-separated, unpadded form, compared with the "yyyy-M-d" pattern in dateToStrDetail.
		date += "-" + (calendar.get(Calendar.MONTH) + 1);
		date += "-" + calendar.get(Calendar.DAY_OF_MONTH);
		DebugUtils.printLogE("getTodayData:" + date);
		return date;
	}

	/**
	 * 
	 * 获取 明天的日期
	 * 
	 * @param format
	 * @return String
	 * 
	 */
	public static String getTomorrowData(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		// Adds 86,400,000 ms (24 hours) to the current instant rather than a calendar day; the
		// product fits in an int.
		c.setTime(new Date(c.getTime().getTime() + 24 * 60 * 60 * 1000));// 日期加一
		return df.format(c.getTime());
	}

	/**
	 * 
	 * 获取 后天的日期
	 * 
	 * @param format
	 * @return String
	 * 
	 */
	public static String getTheDayAfterTomorrowData(String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		// 2 * 86,400,000 = 172,800,000 ms, still within int range.
		c.setTime(new Date(c.getTime().getTime() + 2 * 24 * 60 * 60 * 1000));// 日期加二
		return df.format(c.getTime());
	}

	/**
	 * 
	 * 获取 昨天日期
	 * 
	 * @param format
	 * @return String
	 * 
	 */
	public static String getYesterdayData(String format) {
		Calendar cal = Calendar.getInstance();
		// Unlike the tomorrow helpers, this subtracts one calendar day through Calendar.add.
		cal.add(Calendar.DATE, -1);
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		String yesterday = formatter.format(cal.getTime());
		DebugUtils.printLogE("yesterday:" + yesterday);
		return yesterday;
	}
	/**
     * 将yyyy-MM-dd HH:mm:ss格式的字符串转换为日期
     * @param strDate
     * @return
     */
	
	public static Date strToDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match, and text after the matched part is ignored; isoStr2Date relies on this after
		// cutting an ISO string to its first 19 characters and replacing T with a space.
		ParsePosition pos = new ParsePosition(0);
		Date strtodate = formatter.parse(strDate, pos);
		return strtodate;
	}

    // 截取ISO格式字符串的日期时间部分，将T替换为空格后解析
    public static Date isoStr2Date(String isoStr){
        // A null input throws NullPointerException, and input shorter than 19 characters throws
        // StringIndexOutOfBoundsException.
        return strToDate(isoStr.substring(0, 19).replace("T"," "));
    }
	
	/**
	 * // 指定的日期是否是今天、昨天、还是具体的某一天
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToStr(Date date) {
		String str;
		// Today shows only HH:mm, yesterday only 昨天, a later year the full date, and anything else
		// month and day.
		if (getTodayData().equals(ToolKits.showTime(date, "yyyy年M月d日"))) {
			str = ToolKits.showTime(date, "HH:mm");
		} else if (getYesterdayData("yyyy年M月dd日").equals(
				ToolKits.showTime(date, "yyyy年M月dd日"))) {
			str = "昨天";
		} else if (Calendar.getInstance().get(Calendar.YEAR) < Integer
				.valueOf(ToolKits.showTime(date, "yyyy"))) {
			str = ToolKits.showTime(date, "yyyy年M月dd日");
		} else {
			str = ToolKits.showTime(date, "M月dd日");
		}
		return str;
	}
	
	/**
	 * // 指定的日期是否是今天、昨天、还是具体的某一天
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToStrDetail(Date date) {
		String str;
		// Same branch order as dateToStr, but with dash patterns and the time kept in every
		// branch.
		if (getTodayData2().equals(ToolKits.showTime(date, "yyyy-M-d"))) {
			str = ToolKits.showTime(date, "HH:mm");
		} else if (getYesterdayData("yyyy-MM-dd").equals(
				ToolKits.showTime(date, "yyyy-MM-dd"))) {
			str = ToolKits.showTime(date, "昨天 HH:mm");
		} else if (Calendar.getInstance().get(Calendar.YEAR) < Integer
				.valueOf(ToolKits.showTime(date, "yyyy"))) {
			str = ToolKits.showTime(date, "yyyy-MM-dd HH:mm");
		} else {
			str = ToolKits.showTime(date, "MM-dd HH:mm");
		}
		return str;
	}
	
	/**
	 * // 指定的日期是否是今天、昨天、还是具体的某一天
	 * 
	 * @param date
	 * @return
	 */
	public static String dateToStrWithDetail(Date date) {
		String str;
		// Like dateToStr, except that every branch also shows the time.
		if (getTodayData().equals(ToolKits.showTime(date, "yyyy年M月d日"))) {
			str = ToolKits.showTime(date, "HH:mm");
		} else if (getYesterdayData("yyyy年M月dd日").equals(
				ToolKits.showTime(date, "yyyy年M月dd日"))) {
			str = ToolKits.showTime(date, "昨天 HH:mm");
		} else if (Calendar.getInstance().get(Calendar.YEAR) < Integer
				.valueOf(ToolKits.showTime(date, "yyyy"))) {
			str = ToolKits.showTime(date, "yyyy年M月dd日 HH:mm");
		} else {
			str = ToolKits.showTime(date, "M月dd日 HH:mm");
		}
		return str;
	}
}
