/*
 * Buys lessons through a cloud function, checks whether the current user has liked a lesson, and
 * builds a query for the user's active mission records. modifyBalance shows a loading dialog,
 * calls "buyLesson", and on success notifies the lesson owner, posts a MsgLesson event, may
 * publish a Circle post, and increments the lesson's join count. On failure it maps error codes to
 * toasts. checkCollect answers either from a local cache or from a LessonLike query. Results reach
 * callers through LessonListener, and the most recent dialog is also kept in a shared static
 * field.
 */
package com.bravofen.service;

import android.app.Activity;
import android.util.Log;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.SaveCallback;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.base.MolianContactManager;
import com.bravofen.custom.LoadingDailog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Circle;
import com.bravofen.model.Company;
import com.bravofen.model.Lesson;
import com.bravofen.model.LessonLike;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.message.MsgLesson;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonService {

	/**
	 * Reassigned on each modifyBalance call and not cleared when the dialog is dismissed, so it
	 * may refer to a dialog that is already closed.
	 */
	public static LoadingDailog loadingDailog;
	
	
	
	/**
	 * lessonListener may be null. If type is 0, the join count grows by one. Any other type adds
	 * the staff count of the cached company.
	 */
	public static void modifyBalance(final Activity ctx, final String userId,
			final int type, final String forUserId, final String aboutUserId,
			final String lessonId, final String forCompanyId,
			final double finalPrice, final int gold, final String companyId,
			final String lessonName, final LessonListener lessonListener) {
		Log.e("==modifyBalance", "userId:" + userId + " forUserId:" + forUserId
				+ " lessonId:" + lessonId + " aboutuserId:" + aboutUserId
				+ " forCompanyId:" + forCompanyId + " price:" + finalPrice
				+ " gold:" + gold);

		// The dialog is also kept in a static field; the callback dismisses its own local
		// reference, so a second call before the first finishes does not affect it.
		final LoadingDailog dialog = ToolKits.createLoadingDialog(ctx, "请稍等");
		loadingDailog = dialog;
		dialog.show();

		DebugUtils.printLogE("isPayForPerson companyId:" + companyId);
		// companyId and lessonName are not sent to the cloud function. They only pick the
		// notification route and build the message text.
		Map<String, Object> params = new HashMap<>();
		params.put("userId", userId);// userId
		params.put("type", type);
		params.put("aboutuserId", aboutUserId);
		params.put("lessonId", lessonId);
		params.put("forUserId", forUserId);// for user_id
		params.put("forCompanyId", forCompanyId);// for company_id
		params.put("price", finalPrice);
		params.put("gold", gold);
		AVCloud.callFunctionInBackground("buyLesson", params,
				new FunctionCallback<Object>() {

					@Override
					public void done(Object result, AVException e) {
						// The dialog is dismissed before branching, so it closes on both success
						// and failure.
						dialog.dismiss();
						if (e == null) {
							// The suffix closes the quoted lesson name. A positive price also
							// appends the income, so a price of 9.9 yields the quote followed by
							// the income text with 9.9 and yuan.
							String earning = "”";
							if (finalPrice > 0) {
								earning = "”，收入金额" + finalPrice + "元";
							}

							// A non-empty companyId sends the notice to that company's admins
							// through WebDataService. Otherwise it goes to aboutUserId through the
							// sendSysMsg cloud function. Neither path reports a failed notice to
							// the user, since the error callback here is empty.
							if (companyId != null
									&& StringUtils.isEmpty(companyId) != true) {
								DebugUtils.printLogE("购买公司的视频");
								WebDataService.notifyAdmin(
										UserService.getCurrentUser()
												.getNickname()
												+ "参加了你的课程“"
												+ lessonName
												+ earning,
										companyId,
										"new_msg_notify",
										new JsonCallBack() {

											@Override
											public void success(
													JSONObject response) {
												try {
													if (response.getInt("code") == 0) {
														DebugUtils
																.printLogE("发送管理员消息成功");
													} else {
														DebugUtils
																.printLogE("发送管理员消息失败");
													}
												} catch (JSONException e) {
													e.printStackTrace();
													DebugUtils
															.printLogE("发送管理员消息失败:"
																	+ e.getMessage());
												}
											}

											@Override
											public void error(
													WebDataException e) {

											}
										});
							} else {
								DebugUtils.printLogE("购买个人的视频");
								Map<String, Object> params = new HashMap<>();
								params.put("touserId", aboutUserId);
								params.put("from", "new_msg_notify");
								params.put("msg", UserService.getCurrentUser()
										.getNickname()
										+ "参加了你的课程“"
										+ lessonName
										+ earning);
								// The result of sendSysMsg is ignored, so a failed notice does not
								// affect the purchase outcome.
								AVCloud.callFunctionInBackground("sendSysMsg",
										params,
										new FunctionCallback<Object>() {

											@Override
											public void done(Object arg0,
													AVException arg1) {

											}
										});

							}

							MsgLesson msgLesson = new MsgLesson(140081);
							// The flags are exclusive and forUserId wins. For example, if both
							// forUserId and forCompanyId are set, only isPayForPerson is true. If
							// both are empty, neither flag is set.
							if (forUserId != null && StringUtils.isEmpty(forUserId) != true) {
								msgLesson.setIsPayForPerson(true);
							} else if (forCompanyId != null
									&& StringUtils.isEmpty(forCompanyId) != true) {
								msgLesson.setIsPayForCompany(true);
							}

							EventBus.getDefault().post(msgLesson);
							ToolKits.toast(ctx, "参加成功");

							// The Lesson carries only its objectId, so it acts as a pointer for
							// both the Circle post and the join-count increment.
							Lesson lesson = new Lesson();
							lesson.setObjectId(lessonId);

							// A Circle post is created only when the purchase is not for a
							// company. It gets a company pointer if the current user belongs to
							// one.
							if (forCompanyId == null
									|| StringUtils.isEmpty(forCompanyId) == true) {
								Circle circle = new Circle();
								MLUser mlUser = new MLUser();
								mlUser.setObjectId(UserService
										.getCurrentUserId());
								circle.setBelongToLesson(lesson);
								circle.setUser(mlUser);
								circle.setContent("我参加了课程，赶紧来看看吧！");
								circle.setBelongToLesson(lesson);
								if (UserService.getCurrentUser().getCompany() != null) {
									Company company = new Company();
									company.setObjectId(UserService
											.getCurrentUser().getCompany()
											.getObjectId());
									circle.setBelongToCompany(company);
								}
								
								circle.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(
											AVException e) {
										// The channel push is sent only after the Circle post has
										// saved successfully.
										if (e == null) {
											MolianContactManager
													.getInstance()
													.onChannelPush(
															UserService
																	.getCurrentUserId(),
															UserService
																	.getCurrentUser()
																	.getNickname()
																	+ "参加了课程");
										}
									}
								});
							}

							// For example, a company purchase with 25 staff raises the join count
							// by 25.
							if (type == 0) {
								lesson.increment(Lesson.JOINCOUNT);
							} else {
								lesson.increment(
										Lesson.JOINCOUNT,
										MLCache.getMyCompany().getStaffCount());
							}

							// The save runs without a callback, so onSucceed fires before it
							// completes and a failed save is never reported.
							lesson.saveInBackground();
							if (lessonListener != null) {
								lessonListener.onSucceed(null);
							}
						} else {
							// onFail is called before the error toast is shown.
							if (lessonListener != null) {
								lessonListener.onFail();
							}
							// 124 and 100 are network failures; other errors carry a JSON body with a code
							if (e.getCode() == 124
									|| e.getCode() == 100) {
								ToolKits.toast(ctx, "请检查网络");
							} else {
								// The error message is parsed as JSON. Code 1010 means low
								// balance, 1011 means low gold, and 202 is treated as a network
								// error. Any other code is shown together with the raw message. If
								// the message is not JSON, only a stack trace is printed and no
								// toast appears.
								try {
									String jsonStr = e.getMessage();
									JSONObject jsonObject = new JSONObject(
											jsonStr);
									int code = jsonObject.getInt("code");
									if (code == 1010) {
										ToolKits.toast(ctx, "余额不足");
									} else if (code == 1011) {
										ToolKits.toast(ctx, "金币不足");
									} else if (code == 202) {
										ToolKits.toast(ctx, "请检查网络");
									} else {
										ToolKits.toast(ctx, "请检查网络,code:" + code
												+ ":" + jsonStr);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					}
				});
	}
	
	/**
	 * Exactly one of onSucceed or onFail is called, and lessonListener must not be null. A cached
	 * size of -1 forces a server query. Otherwise, a non-zero cached LessonLike ID for the lesson
	 * counts as liked.
	 */
	public static void checkCollect(final String lessonId, final LessonListener lessonListener) {
		if (MLContext.getLessonLikeSize("lessonSize") == -1) {
			AVQuery<LessonLike> query = new AVQuery<LessonLike>("LessonLike");
			final MLUser curUser = new MLUser();
			curUser.setObjectId(UserService.getCurrentUserId());
			final Lesson lesson = new Lesson();
			lesson.setObjectId(lessonId);
			query.whereEqualTo("lesson", lesson);
			query.whereEqualTo("user", curUser);
			query.findInBackground(new FindCallback<LessonLike>() {

				@Override
				public void done(List<LessonLike> list, AVException e) {
					// The query already filters by lesson, and the loop re-checks the objectId. No
					// match, an error, or an empty list all lead to onFail.
					if (e == null && list.size() > 0) {
						for (LessonLike tempLessonLike : list) {
							if (tempLessonLike.getLesson().getObjectId()
									.equals(lesson.getObjectId())) {
								lessonListener.onSucceed(null);
								return;
							}
						}
						lessonListener.onFail();
					} else {
						lessonListener.onFail();
					}

				}
			});
		} else {
			int lessonLikeID = MLContext.getLessonLikeID(lessonId);
			if (lessonLikeID != 0) {
				lessonListener.onSucceed(null);
			} else {
				lessonListener.onFail();
			}
		}
	}
	
	
	/**
	 * Matches records tied to the current user either by user pointer or by notify phone. The
	 * record must have isJoin equal to 1, its mission must not have ended, and its progress must
	 * be below 100. Results come newest-updated first.
	 */
	public static AVQuery<MissionJoinRecord> getLessonQuery(int type) {
		MLUser mlUser = new MLUser();
		mlUser.setObjectId(UserService.getCurrentUserId());
		AVQuery<MissionJoinRecord> q1 = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		q1.whereEqualTo("user", mlUser);

		AVQuery<MissionJoinRecord> q2 = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		q2.whereEqualTo("phone", UserService.getCurrentUser().getNotifyPhone());
		// The two queries are combined with OR first, so the constraints added afterwards apply to
		// both branches.
		AVQuery<MissionJoinRecord> query = AVQuery.or(Arrays.asList(q1, q2));
		query.whereEqualTo("isJoin", 1);
		AVQuery<Mission> queryMain = new AVQuery<Mission>("Mission");
		queryMain.whereGreaterThanOrEqualTo("endTime", new Date());
		query.whereMatchesQuery("belongToMission", queryMain);
		query.whereLessThan("progress", 100);
		query.orderByDescending("updatedAt");
		return query;
	}
	
	
	
	/**
	 * Both methods here pass null to onSucceed, so callers get no payload on success.
	 */
	public interface LessonListener {
		public void onSucceed(Object obj);
		public void onFail();
	}
}
