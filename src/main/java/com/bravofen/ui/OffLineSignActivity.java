/*
 * Lets the current user sign in to an offline mission lesson at its venue. The lesson arrives as a
 * sticky MsgMissionLesson event, and only then does initView show the user, fetch the time from a
 * cloud function and request a location fix from the Tencent location SDK. The fix is compared
 * with the lesson's geo point, and the sign button is enabled only within 0.3 km. Tapping it
 * uploads the coordinates through MissionService, then shows a reward dialog whose confirmation
 * finishes the screen. The last fix is kept in static fields that the sign click reads.
 */
package com.bravofen.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.FunctionCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.service.BaseService;
import com.bravofen.service.MissionService;
import com.bravofen.service.UserService;
import com.bravofen.util.DateUtils;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.DialogUtils;
import com.bravofen.util.ToolKits;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

@ContentView(R.layout.activity_offline_sign)
public class OffLineSignActivity extends BaseActivity implements View.OnClickListener,
		TencentLocationListener {
	@ViewInject(R.id.imgAvatar)
	private CircleImageView imgAvatar;
	@ViewInject(R.id.tvName)
	private TextView tvName;
	@ViewInject(R.id.tvLocation)
	private TextView tvLocation;
	@ViewInject(R.id.tvMyLocation)
	private TextView tvMyLocation;
	@ViewInject(R.id.tvSignTime)
	private TextView tvSignTime;
	/** 重新定位 */
	@ViewInject(R.id.tvReStartLocation)
	private TextView tvReStartLocation;
	/** 刷新时间 */
	@ViewInject(R.id.tvRefreshTime)
	private TextView tvRefreshTime;
	/** 签到按钮 */
	@ViewInject(R.id.tvSign)
	private TextView tvSign;
	/** 重新签到 */
	@ViewInject(R.id.tvReSign)
	private TextView tvReSign;
	/** 经验值 */
	@ViewInject(R.id.tvExperience)
	private TextView tvExperience;
	/** 超过300米,无法签到的提示 */
	@ViewInject(R.id.tvSignTips)
	private TextView tvSignTips;
	/** 加载进度 */
	@ViewInject(R.id.processBar)
	private ProgressBar processBar;
	/** 加载时间进度 */
	@ViewInject(R.id.processBarTime)
	private ProgressBar processBarTime;
	/** 没有开启GPS */
	@ViewInject(R.id.relHasNotOpenGPS)
	private RelativeLayout relHasNotOpenGPS;
	/** 开启GPS布局 */
	@ViewInject(R.id.relHasOpenGPS)
	private RelativeLayout relHasOpenGPS;

	/**
	 * Created in reStartLocation and stays null if location was never requested, which is why
	 * onDestroy checks it before removing updates.
	 */
	private TencentLocationManager mLocationManager;

	/**
	 * Last successful fix. These are static, so they outlive the instance; the sign click reads
	 * them, and they hold 0.0 until a fix arrives in this process.
	 */
	public static double mLatitude;
	public static double mLontitude;
	/** 定位间隔的默认下标 */
	private static final int DEFAULT = 2;
	/**
	 * Update intervals in milliseconds; with DEFAULT = 2 the request uses INTERVALS[2], which is
	 * 5000 ms.
	 */
	private static final long[] INTERVALS = { 2000, 3000, 5000, 10000 };
	private int mIndex = DEFAULT;
	private long mInterval = INTERVALS[mIndex];

	/**
	 * Set only by getIntentData before initView runs. initView is the only place the click
	 * listeners and the first location request start, so onLocationChanged and setGeoPoint
	 * dereference it without a check.
	 */
	MissionLesson missionLesson;// 接收event传过来的值
	private MissionJoinRecord missionJoinRecord;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before registration, because registering delivers a pending sticky
		// MsgMissionLesson at once on the main thread, and that delivery runs initView against the
		// injected views.
		ViewUtils.inject(this);
		EventBus.getDefault().register(this);// 注册event
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);// 销毁event
		// Removed only when the screen finishes, so a later registration does not receive it again.
		if (isFinishing()) {
			EventBus.getDefault().removeStickyEvent(MsgMissionLesson.class);
		}
		// Stops updates that are still running if the screen closes before a fix or an error
		// arrives.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * Runs once per delivered event. The sign button starts grey and unclickable; only an in-range
	 * fix in onLocationChanged makes it clickable.
	 */
	private void initView() {
		UserService.loadAvatar(imgAvatar, UserService.getCurrentUser());
		tvName.setText(UserService.getCurrentUser().getNickname());
		// With no lesson the label is left as is; a lesson whose location is null shows the text
		// null, since it is concatenated to a string.
		if (missionLesson != null) {
			tvLocation.setText("" + missionLesson.getLocation());
		}
		// 按钮事件
		tvReStartLocation.setOnClickListener(this);
		tvRefreshTime.setOnClickListener(this);
		tvSign.setOnClickListener(this);

		// 控件状态
		tvSign.setBackgroundColor(getResources()
				.getColor(R.color.signGray));
		tvSign.setTextColor(getResources().getColor(
				R.color.white));
		tvSign.setClickable(false);
		tvSignTips.setVisibility(View.GONE);
		tvReSign.setOnClickListener(this);

		// The time request and the location request run in parallel, and each one hides its own
		// progress indicator when it completes.
		refreshTime();
		startLocation();
	}

	/***
	 * 刷新当前时间
	 */
	private void refreshTime() {
		// Cleared first so an old time is not shown while the request runs. On error the text
		// stays empty and the progress bar stays visible.
		tvSignTime.setText("");
		processBarTime.setVisibility(View.VISIBLE);
		// The time comes from the Long timestamp returned by the getNetTime cloud function, not
		// from the device clock.
		AVCloud.callFunctionInBackground("getNetTime", null,
				new FunctionCallback<Long>() {

					@Override
					public void done(Long timestamp, AVException ex) {
						if (ex == null) {
							Date date = new Date(timestamp.longValue());
							SimpleDateFormat formatter = new SimpleDateFormat(
									"yyyy.MM.dd");
							String dateString = formatter.format(date);
							String weekString = DateUtils.getWeekStr(date);

							SimpleDateFormat formattTime = new SimpleDateFormat(
									"HH:mm");
							String strTime = formattTime.format(date);
							// Shown as yyyy.MM.dd, then the week text from DateUtils, then HH:mm,
							// joined by single spaces.
							tvSignTime
									.setText(dateString + " " + weekString
											+ " " + strTime);

							processBarTime.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * 检查位置权限，并执行定位操作
	 */
	private void startLocation() {
		// Only coarse location is checked, through PackageManager for the package name
		// com.bravofen. Without it, the not-open layout is shown and no request is made.
		boolean hasPermission = (PackageManager.PERMISSION_GRANTED == getPackageManager()
				.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
						"com.bravofen"));
		if (hasPermission) {
			relHasOpenGPS.setVisibility(View.VISIBLE);
			relHasNotOpenGPS.setVisibility(View.GONE);
			reStartLocation();
		} else {
			relHasOpenGPS.setVisibility(View.GONE);
			relHasNotOpenGPS.setVisibility(View.VISIBLE);
		}
	}

	/***
	 * 重新定位
	 */
	private void reStartLocation() {
		// 显示加载框
		showLoadingDialog();
		processBar.setVisibility(View.VISIBLE);
		tvMyLocation.setText("");
		DebugUtils.printLogE("\u6709\u8fd9\u4e2a\u6743\u9650");
		// Request level 3 with the 5000 ms interval. Each call registers this listener again, and
		// onLocationChanged removes it after the first callback, so each tap on a relocate control
		// gets one result.
		mLocationManager = TencentLocationManager.getInstance(this);
		TencentLocationRequest request = TencentLocationRequest.create()
				.setRequestLevel(3)
				.setInterval(mInterval);
		int error = mLocationManager.requestLocationUpdates(request, this);
		// The request result code is logged. A non-zero code brings no callback.
		DebugUtils.printLogE("location request:" + error);
		if (error != 0) {
			cancelLoading();
		}
	}

	/***
	 * 上传签到信息
	 */
	private void setGeoPoint(double latitude, double lontitude) {
		// The button is disabled until the upload ends. onFail re-enables it; onSucceed leaves it
		// disabled because the screen finishes once the dialog is confirmed.
		showLoadingDialog();
		tvSign.setClickable(false);
		DebugUtils.printLogE(latitude+","+lontitude);
		// The service receives the coordinates as a two-element list in the order latitude, then
		// longitude.
		ArrayList<Double> locationPoint = new ArrayList<Double>();
		locationPoint.add(latitude);
		locationPoint.add(lontitude);
		MissionService.signMissionLesson(missionLesson.getObjectId(), locationPoint,
				new BaseService.ServiceListener() {

					@Override
					public void onSucceed(Object obj) {
						cancelLoading();
						JSONObject jsonObject = (JSONObject) obj;
						// The server reply is parsed into a MissionLessonSign for this lesson and
						// handed on, together with the lesson id, to
						// MissionService.sendMissionLessonSign.
						MissionLessonSign missionLessonSign = MissionService.parseMissLessonSign(jsonObject, missionLesson);
						MissionService.sendMissionLessonSign(missionLesson.getObjectId(), missionLessonSign);
						// The reward text is the fixed base text. A points part is appended only
						// when the lesson's first points entry parses to a positive int: "20"
						// appends 20, and "0" appends nothing. The entry must be an integer
						// string, since Integer.parseInt throws otherwise.
						String text = "\u7ecf\u9a8c\u503c+50";
						if (missionLesson.getPoints() != null
								&& missionLesson.getPoints().size() > 0) {
							int point = Integer.parseInt(missionLesson
									.getPoints().get(0));
							if (point > 0) {
								text += ",\u79ef\u5206+" + point;
							}
						}
						getPoint(text);

					}

					@Override
					public void onFail(String message) {
						DebugUtils.showToastShortTest(OffLineSignActivity.this, message);
						tvSign.setClickable(true);
						cancelLoading();
					}
				});
	}

	/**
	 * 获得经验值 和 积分
	 */
	private void getPoint(String message) {
		// Confirming the dialog finishes the screen. The dialog's onFail callback does nothing, so
		// the screen stays open with the button disabled.
		DialogUtils.showExperienceDialog(OffLineSignActivity.this, "\u7b7e\u5230\u6210\u529f",
				message, new DialogUtils.DialogListener() {

					@Override
					public void onSucceed(String msg) {
						finish();
					}

					@Override
					public void onFail() {

					}
				});
	}

	/***
	 * 定位回调
	 */

	@Override
	public void onLocationChanged(TencentLocation location, int error,
			String reason) {
		DebugUtils.printLogE("location onLocationChanged");
		// After a successful fix, updates are removed so each request yields one position. The
		// coordinates go into the static fields that the sign click uses.
		if (error == TencentLocation.ERROR_OK) {
			cancelLoading();
			// 定位成功
			mLatitude = location.getLatitude();
			mLontitude = location.getLongitude();
			String city = location.getCity();
			String district = location.getDistrict();
			String street = location.getStreet();
			String streetNo = location.getStreetNo();
			// The address parts are joined without separators, and a null part appears as the text
			// null.
			tvMyLocation.setText(city + district + street + streetNo);
			DebugUtils.printLogE("===location", city);
			DebugUtils.printLogE("location", location.toString());
			mLocationManager.removeUpdates(this);
			AVGeoPoint mylocationPoint = new AVGeoPoint(mLatitude, mLontitude);
			// Signing is allowed when the lesson has a geo point and the distance is at most 0.3
			// km. For example, 0.25 km or exactly 0.3 km enables the button, while 0.31 km greys
			// it and shows the tip and the re-sign control. A lesson without a geo point always
			// takes the disabled branch.
			if (missionLesson.getLocationPoint() != null
					&& mylocationPoint != null
					&& !(mylocationPoint.distanceInKilometersTo(missionLesson
							.getLocationPoint()) > 0.3)) {// 距离判断
				tvSign.setBackgroundColor(getResources().getColor(
						R.color.main_text_color_blue));
				tvSign.setTextColor(getResources().getColor(
						R.color.white));
				tvSign.setClickable(true);
				tvSignTips.setVisibility(View.GONE);
				tvReSign.setVisibility(View.GONE);
				DebugUtils.printLogE("distanceInKilometersTo: "
						+ "\u53ef\u4ee5\u7b7e\u5230");
			} else {
				tvSign.setBackgroundColor(getResources().getColor(
						R.color.signGray));
				tvSign.setTextColor(getResources().getColor(
						R.color.white));
				tvSign.setClickable(false);
				tvSignTips.setVisibility(View.VISIBLE);
				tvReSign.setVisibility(View.VISIBLE);
				DebugUtils.printLogE("distanceInKilometersTo: "
						+ "\u8d85\u8fc7\u8303\u56f4\u4e0d\u51c6\u7b7e\u5230");
			}

			// Logs the distance in kilometres; it does not affect the button state.
			if (missionLesson.getLocationPoint() != null
					&& mylocationPoint != null) {
				DebugUtils.printLogE("distanceInKilometersTo:"
						+ mylocationPoint.distanceInKilometersTo(missionLesson
								.getLocationPoint()));// 两个点之间的距离，单位为千米。
			}
			if (missionLesson.getLocationPoint() != null
					&& mylocationPoint != null) {
				DebugUtils.printLogE(
						"distanceInKilometersTo:"
								+ mylocationPoint
										.distanceInKilometersTo(missionLesson
												.getLocationPoint()));
			}
		} else {
			// 定位失败
			String msg = "\u5b9a\u4f4d\u5931\u8d25: " + reason;
			// Updates stop on failure as well, so no retry happens until the user taps a relocate
			// control.
			mLocationManager.removeUpdates(this);
			DebugUtils.printLogE("location\u5931\u8d25", msg);
			ToolKits.toast(this, "\u5b9a\u4f4d\u5931\u8d25\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u5141\u8bb8\u5b9a\u4f4d\u6743\u9650");
			tvSign.setClickable(false);
			tvSign.setBackgroundColor(getResources().getColor(
					R.color.signGray));
			tvSign.setTextColor(getResources().getColor(
					R.color.white));
			cancelLoading();
		}
	}

	@Override
	public void onStatusUpdate(String name, int status, String desc) {
		// Provider status changes are only logged.
		DebugUtils.printLogE("location onStatusUpdate", name + " " + desc);
	}

	/***
	 * BUTTON点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvReStartLocation:// 重新定位
			reStartLocation();
			break;
		case R.id.tvRefreshTime:// 重新获取时间
			refreshTime();
			break;
		case R.id.tvSign:// 签到
			// Reads the static coordinates of the last fix. This click is delivered only after an
			// in-range fix has made the button clickable.
			setGeoPoint(mLatitude, mLontitude);
			break;
		case R.id.tvReSign:// 还没到指定位置,重新定位
			reStartLocation();
			break;
		default:
			break;
		}
	}
	/**
	 * 获取传过来的数据
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void getIntentData(MsgMissionLesson msgMissionLesson) {
		// Only action 103 is handled. The sticky event stays until the screen finishes (onDestroy),
		// so an instance rebuilt after a rotation receives it again.
		switch (msgMissionLesson.getAction()) {
		case 103:

			// A repeated delivery runs initView again, which refreshes the time and requests
			// location again.
			missionLesson = msgMissionLesson.getMissionLesson();
			missionJoinRecord = msgMissionLesson.getMissionJoinRecord();
			initView(); 
			DebugUtils.printLogE("\u6536\u5230\u4e00\u4e2alesson"+msgMissionLesson.getLessonId());
			break;
		}

	}
	/**
	 * Nothing extra is saved here. After recreation, the lesson comes back from the sticky event,
	 * which is re-delivered on registration.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
