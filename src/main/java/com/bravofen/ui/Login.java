/*
 * Runs WeChat sign-in for the app. Tapping the login button checks that WeChat is installed, shows
 * the loading dialog and starts Umeng authorization. On success, loginLC(Map) copies the tokens
 * into fields, and loginLC() uses them to log into the AVOS backend. A user who is not banned gets
 * the credentials saved to the "USER" preferences and is subscribed to push. First-time users then
 * have their WeChat profile fetched and saved before CreateUserInfo opens; returning users are
 * handed to LoginService. Most failures toast and start a new Login, and a second back press
 * within two seconds exits.
 */
package com.bravofen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.RefreshCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.sns.SNS;
import com.avos.sns.SNSType;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.SystemConfigManager;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.custom.MyOnTouchListener;
import com.bravofen.model.MLUser;
import com.bravofen.object.WechatUserInfo;
import com.bravofen.service.LoginService;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.GsonUtil;
import com.bravofen.util.ShareReferanceUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;
import com.bravofen.util.VolleyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@ContentView(R.layout.activity_login)
public class Login extends Activity {
	/**
	 * Shown when the login button is tapped; dismissed on each failure path, when the account is
	 * banned, and when saveUserInfo finishes.
	 */
	private LoadingDailog mLoadingDialog;
	private MLApplication mlApplication;
	private String passwordStr;
	private boolean isLogin = false;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint. Starting at 0 means
	 * the first press always shows the hint.
	 */
	private long mExitTime = 0;
	private LoginService myLoginSevice;
	/**
	 * Set only by loginLC(Map) and read later by loginLC() and getUserInfo. uid and unionid both
	 * hold the map's "unionid" value, and openid holds "openid".
	 */
	private String uid, access_token, expires_in, openid, unionid;
	/**
	 * Receives the result of doOauthVerify. Success passes the authorization map to loginLC. Error
	 * and cancel dismiss the dialog, toast, and start a fresh Login.
	 */
	private UMAuthListener umAuthListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA share_media, int i,
				Map<String, String> map) {
			DebugUtils.printLogE("==wechat==", "登陆成功" + i + " map:" + map);
			loginLC(map);
		}

		@Override
		public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
			DebugUtils.printLogE("==wechat==", "登录失败" + i);
			mLoadingDialog.dismiss();
			ToolKits.toast(Login.this, "登录失败");
			startActivity(new Intent(Login.this, Login.class));
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media, int i) {
			DebugUtils.printLogE("==wechat==", "登陆取消" + i);
			mLoadingDialog.dismiss();
			ToolKits.toast(Login.this, "登录取消");
			startActivity(new Intent(Login.this, Login.class));
		}
	};
	/**
	 * Assigned in onLoginClick; onActivityResult and the first-login branch of loginLC() call it,
	 * so a login tap must come first.
	 */
	UMShareAPI api;
	/**
	 * Used only for users whose backend record is not yet initialized; success passes the profile
	 * map to getUserInfo.
	 */
	private UMAuthListener getUserInfoListener = new UMAuthListener() {
		@Override
		public void onComplete(SHARE_MEDIA share_media, int i,
				Map<String, String> map) {
			DebugUtils.printLogE("==wechat==", "获取信息成功" + i + " map:" + map);
			getUserInfo(map);
		}

		@Override
		public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
			DebugUtils.printLogE("==wechat==", "获取信息失败" + i);
			ToolKits.toast(Login.this, "获取信息失败");
			mLoadingDialog.dismiss();
			startActivity(new Intent(Login.this, Login.class));
		}

		@Override
		public void onCancel(SHARE_MEDIA share_media, int i) {
			DebugUtils.printLogE("==wechat==", "获取信息取消" + i);
			ToolKits.toast(Login.this, "登录失败");
			mLoadingDialog.dismiss();
			startActivity(new Intent(Login.this, Login.class));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets the layout from @ContentView and binds onLoginClick through its @OnClick
		// annotation; findViewById below depends on this running first.
		ViewUtils.inject(this);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		SystemConfigManager.getInstance(Login.this).setFirstRun(false);
		myLoginSevice = new LoginService(this);
		mLoadingDialog = ToolKits.createLoadingDialog(this, "登陆中...");
		mLoadingDialog.setText("加载中");

		mlApplication = MLApplication.getInstance();
		mlApplication.addActivity(this);

		// 获取屏幕启动参数
		String str = getIntent().getStringExtra("str");
		if (!StringUtils.isEmpty(str))
			ToolKits.toast(this, str);
		Button loginElse = (Button) findViewById(R.id.loginElse);
		loginElse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Login.this, LoginTest.class);
				startActivity(intent);
				finish();
			}
		});

		// Hidden straight away, so its listener, which opens LoginTest and finishes this screen,
		// only fires if the view is made visible again.
		loginElse.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		// The result is forwarded to both SNS and Umeng, so whichever library started the external
		// activity receives it; Umeng's WeChat authorization completes through this call.
		SNS.onActivityResult(requestCode, resultCode, data,
				SNSType.AVOSCloudSNS);
		// 分享回调
		api.onActivityResult(requestCode, resultCode, data);
		DebugUtils.printLogE("==wechat", "user data" + data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Pairs with addActivity in onCreate so the application's activity list drops this screen.
		mlApplication.removeActivity(this);
	}

	@OnClick(R.id.btnLogin)
	public void onLoginClick(View view) {
		if (!isWeixinAvilible(this)) {
			ToolKits.toast(this, "你还没有安装微信");
		} else {
			// The dialog is shown before authorization starts, and LoadingActivity is opened on
			// top; the outcome later arrives through umAuthListener.
			mLoadingDialog.show();
			api = UMShareAPI.get(this);
			SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
			// 第三方授权
			api.doOauthVerify(this, platform, umAuthListener);
			DebugUtils.printLogE("==wechat==", "登陆ing");
			startActivity(new Intent(this, LoadingActivity.class));
		}
	}

	/**
	 * 判断微信是否可用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWeixinAvilible(Context context) {
		// Scans every installed package for an exact name match. A null package list returns
		// false.
		final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String packageName = pinfo.get(i).packageName;
				if (packageName.equals("com.tencent.mm")) {
					return true;
				}
			}
		}
		return false;
	}

	private void loginLC(Map<String, String> map) {
		// For a non-null map, String.valueOf gives at least "{}", so in effect this only rejects
		// null.
		if (map != null && !StringUtils.isEmpty(String.valueOf(map))) {
			StringBuilder info = new StringBuilder();
			Set<String> keys = map.keySet();
			if (keys != null && keys.size() > 0) {
				for (String key : keys) {
					info.append(key + "=" + map.get(key).toString() + "\r\n");
				}
			}
			DebugUtils.printLogE("==wechat==", info.toString());
			// Each of these four keys is read with toString(), so each must be present in the map.
			access_token = map.get("access_token").toString();
			uid = map.get("unionid").toString();
			unionid = map.get("unionid").toString();
			expires_in = map.get("expires_in").toString();
			openid = map.get("openid").toString();
			// The no-argument overload reads the fields assigned just above, so they must be set
			// first.
			loginLC();
		} else {
			Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
			if (mLoadingDialog.isShowing() && !isFinishing()) {
				mLoadingDialog.dismiss();
			}
		}
	}

	private void loginLC() {
		// Built from the access token, an empty string, the platform name "weixin" and uid, which
		// holds the unionid value.
		AVUser.AVThirdPartyUserAuth auth = new AVUser.AVThirdPartyUserAuth(
				access_token, "", "weixin", uid);
		AVUser.loginWithAuthData(auth, new LogInCallback<AVUser>() {
			@Override
			public void done(AVUser user, AVException e) {
				if (e == null) {// 验证成功
					DebugUtils.printLogE("wechat", "exception is null");
					// A status of 1 is treated as banned: the user is told, the dialog is closed,
					// and nothing is saved or subscribed.
					if (UserService.getCurrentUser().getStatus() == 1) {
						ToolKits.toast(Login.this, "对不起该账号已被查封");
						if (mLoadingDialog.isShowing()) {
							mLoadingDialog.dismiss();
						}
						return;
					}
					DebugUtils.printLogE("wechat login", "duang!!!!!!!!!");
					// 完善信息并保存到本地
					MLApplication.isLogin = true;
					ShareReferanceUtils sharedUtil = new ShareReferanceUtils(
							MLApplication.getInstance().getContext(), "USER");
					sharedUtil.setStringValue("access_token", access_token);
					sharedUtil.setStringValue("uid", uid);
					sharedUtil.setStringValue("userId", user.getObjectId());
					sharedUtil.setStringValue("type", "weixin");
					// The unionid value is saved under the "openid" key, while uid also holds
					// unionid.
					sharedUtil.setStringValue("openid", unionid);
					sharedUtil.setStringValue("expires_in", expires_in);
					DebugUtils.printLogE("==wechat", "==login==uid:" + uid);
					DebugUtils.printLogE("==wechat", "==login==access_token:"
							+ (access_token != null ? "***" : null));
					initChannel();
					// If the backend record is not initialized, the WeChat profile is fetched
					// through api. Otherwise LoginService continues the login, and the dialog is
					// left for that path to handle.
					if (!UserService.getCurrentUser().getIsInited()) {
						SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
						api.getPlatformInfo(Login.this, platform,
								getUserInfoListener);
					} else {
						myLoginSevice.justHasCompanyAndLoginHX();
					}

				} else {
					if (mLoadingDialog.isShowing() && !isFinishing()) {
						mLoadingDialog.dismiss();
					}
					ToolKits.toast(Login.this,
							"第三方登录失败,错误码:" + e.getCode() + "," + e.getMessage());
					DebugUtils.printLogE("wechat", "exception is: "
							+ e.getMessage());
					// A backend login error shows the code and message, then starts a new Login.
					startActivity(new Intent(Login.this, Login.class));
				}
			}
		});
	}

	/**
	 * 获取微信用户信息
	 */
	private void getUserInfo(Map<String, String> map) {
		if (map != null && !StringUtils.isEmpty(String.valueOf(map))) {
			StringBuilder info = new StringBuilder();
			Set<String> keys = map.keySet();
			if (keys != null && keys.size() > 0) {
				for (String key : keys) {
					info.append(key + "=" + map.get(key).toString() + "\r\n");
				}
			}
			DebugUtils.printLogE("==wechat==", info.toString());
			VolleyUtil volleyUtil = VolleyUtil.getInstance();
			// The request uses the access_token and openid fields from loginLC(Map); the map given
			// here is only logged.
			String url = String
					.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
							access_token, openid);
			volleyUtil.addGetRequest(url, new VolleyUtil.RequestListener() {
				@Override
				public void getData(JSONObject jsonObject) {
					DebugUtils.printLogE("微信请求成功：" + jsonObject.toString());
					WechatUserInfo wechatRawData = GsonUtil
							.getWechatInfoJsonToRawData(jsonObject.toString());
					// 只有第一次登陆才保存用户信息
					saveUserInfo(wechatRawData.getNickname(),
							wechatRawData.getHeadimgurl());
				}

				@Override
				public void error(String message) {
					DebugUtils.printLogE("微信请求失败：" + message);
					// If the request fails, the user is still saved, with the fixed nickname "游客"
					// and an empty avatar URL.
					saveUserInfo("游客", "");
				}
			});
		} else {
			Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show();
			if (mLoadingDialog.isShowing() && !isFinishing()) {
				mLoadingDialog.dismiss();
			}
			startActivity(new Intent(this, Login.class));
		}

	}

	/**
	 * 保存用户信息
	 * 
	 * @param nickname
	 * @param headimgurl
	 */
	private void saveUserInfo(final String nickname, final String headimgurl) {
		AVFile avatar = new AVFile("headimgurl", headimgurl, new HashMap<String, Object>());
		final MLUser updateUser = new MLUser();
		// Setting the current user's objectId makes the save target that existing record instead
		// of a new one.
		updateUser.setObjectId(UserService.getCurrentUserId());
		updateUser.setNickname(nickname);
		updateUser.setAvatar(avatar);
		updateUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(AVException e) {
				// Every outcome opens CreateUserInfo with type "weixin". Nickname and avatar
				// extras are passed only when the save or the refresh fails. After a successful
				// refresh, the screen gets just the type.
				if (e != null) {
					if (mLoadingDialog.isShowing() && !isFinishing()) {
						mLoadingDialog.dismiss();
					}
					Intent intent = new Intent(Login.this, CreateUserInfo.class);
					intent.putExtra("type", "weixin");
					intent.putExtra("nickname", nickname);
					intent.putExtra("headimgurl", headimgurl);
					startActivity(intent);
				} else {
					UserService.getCurrentUser().refreshInBackground(
							new RefreshCallback<AVObject>() {
								@Override
								public void done(AVObject avObject,
										AVException e) {
									if (mLoadingDialog.isShowing()
											&& !isFinishing()) {
										mLoadingDialog.dismiss();
									}
									if (e == null) {
										Intent intent = new Intent(Login.this,
												CreateUserInfo.class);
										intent.putExtra("type", "weixin");
										startActivity(intent);
									} else {
										Intent intent = new Intent(Login.this,
												CreateUserInfo.class);
										intent.putExtra("type", "weixin");
										intent.putExtra("nickname", nickname);
										intent.putExtra("headimgurl",
												headimgurl);
										startActivity(intent);
									}
								}
							});
				}
			}
		});
	}

	/**
	 * 添加频道
	 */
	private void initChannel() {
		// 订阅平台推送
		PushService.subscribe(this, "com.aidianbang.NEW_PUBLIC_PUSH",
				MainActivity.class);
		// 订阅安卓平台推送
		PushService.subscribe(this, "com.aidianbang.NEW_ANROID_PUSH",
				MainActivity.class);
	}

	/**
	 * A single constant, GET, whose toString returns "GET".
	 */
	enum HttpMethod {
		GET("GET");
		private final String value;

		private HttpMethod(String value) {
			this.value = value;
		}

		public String toString() {
			return this.value;
		}
	}

	/**
	 * Back is intercepted and super is not called, so the default back handling never runs and
	 * showExitAlet decides instead.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAlet();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void showExitAlet() {

		// Example: a press at 10000 ms shows the hint and records 10000. A press at 11500 (1500 ms
		// later) exits. A press at 12500 instead (2500 ms later) shows the hint again and resets
		// the time.
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast toast = Toast.makeText(this, "再按一次退出程序",
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 150);
			toast.show();
			mExitTime = System.currentTimeMillis();
		} else {
			this.finish();
			// Besides finishing this screen, the application is asked to finish the activities it
			// tracks.
			mlApplication.finishActivity();
		}
	}

	/**
	 * Each listener sees every touch event, in list order, before the default handling runs.
	 */
	private ArrayList<MyOnTouchListener> touchListeners = new ArrayList<MyOnTouchListener>();

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		for (MyOnTouchListener listener : touchListeners) {
			listener.onTouchEvent(event);
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
