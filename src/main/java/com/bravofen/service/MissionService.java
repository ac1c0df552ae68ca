/*
 * Builds cloud queries and sends server requests for the mission feature, all tied to whoever
 * UserService reports as the current user. The query builders return AVQuery objects without
 * running them, and callers execute them. checkIsJoinMission chains two background lookups, a join
 * record first and then an apply record, and reports the outcome through MissionJoinListener. The
 * sign-in, progress and join calls send form POSTs through VolleyUtil and hand the raw JSON reply
 * or the error text to a BaseService.ServiceListener. getStatusRes and isCanMission are local
 * checks against the current clock and the user's company.
 */
package com.bravofen.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionApplyRecord;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.model.message.MsgMissionLesson;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.VolleyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionService {


	/**
	 * Callback for applyMission, which forwards the JsonCallBack success to onSucceed and its
	 * error to onFail.
	 */
	public interface MissionListener {
		void onSucceed();

		void onFail(WebDataException e);
	}

	/**
	 * Builds a join-record query without running it. A record matches if its user pointer is the
	 * current user or its phone equals the user's notify phone. The type code adds further
	 * filters. A code not listed returns the bare or-query, with no isJoin filter and no ordering.
	 */
	public static AVQuery<MissionJoinRecord> getMissionQuery(int type) {
		MLUser user = new MLUser();
		user.setObjectId(UserService.getCurrentUserId());
		AVQuery<MissionJoinRecord> userQuery = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		userQuery.whereEqualTo("user", user);
		AVQuery<MissionJoinRecord> phoneQuery = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		phoneQuery.whereEqualTo("phone", UserService.getCurrentUser().getNotifyPhone());
		// Filters added after AVQuery.or apply to the combined query, so each one narrows both
		// branches at once.
		AVQuery<MissionJoinRecord> missionQuery = AVQuery.or(Arrays.asList(userQuery, phoneQuery));
		switch (type) {
		case 11111:
			// 待参加的
			missionQuery.whereEqualTo("isJoin", 0);
			AVQuery<Mission> queryNoJoin = new AVQuery<>("Mission");
			// new Date() is read once, when the query is built. A query that is kept and rerun
			// later still compares against that build time.
			queryNoJoin.whereGreaterThanOrEqualTo("endTime", new Date());
			// whereMatchesQuery keeps only records whose belongToMission pointer refers to a
			// Mission the inner query returns. Here that means missions whose end time has not
			// passed.
			missionQuery.whereMatchesQuery("belongToMission", queryNoJoin);
			missionQuery.orderByDescending("updatedAt");
			break;
		case 22222:
			// 已参加的、进行中的、已结束的
			missionQuery.whereEqualTo("isJoin", 1);
			missionQuery.orderByDescending("updatedAt");
			break;
		case 33333:
			// 已参加的已结束的
			missionQuery.whereEqualTo("isJoin", 1);
			AVQuery<Mission> queryHistory = new AVQuery<>("Mission");
			queryHistory.whereLessThan("endTime", new Date());
			missionQuery.whereMatchesQuery("belongToMission", queryHistory);
			missionQuery.orderByDescending("endTime");
			break;
		case 44444:
			// 已参加的已完成的
			missionQuery.whereEqualTo("isJoin", 1);
			// Progress is read from the join record itself, and 100 or more counts as done.
			// getStatusRes uses the same threshold.
			missionQuery.whereGreaterThanOrEqualTo("progress", 100);
			missionQuery.orderByDescending("updatedAt");
			break;
		case 55555:
			// 已参加且未结束
			missionQuery.whereEqualTo("isJoin", 1);
			AVQuery<Mission> queryMain = new AVQuery<>("Mission");
			queryMain.whereGreaterThanOrEqualTo("endTime", new Date());
			missionQuery.whereMatchesQuery("belongToMission", queryMain);
			missionQuery.orderByDescending("updatedAt");
			break;
		case 777777:
			missionQuery.whereEqualTo("isJoin", 1);
			AVQuery<Mission> queryCoimg = new AVQuery<>("Mission");
			missionQuery.whereMatchesQuery("belongToMission", queryCoimg);
			missionQuery.orderByDescending("updatedAt");
			break;
		case 888888:// 进行中
			missionQuery.whereEqualTo("isJoin", 1);
			AVQuery<Mission> queryGoing = new AVQuery<>("Mission");
			// Two bounds on one Mission query: started at or before now and ending at or after
			// now. The progress filter below then drops records already at 100 or more.
			queryGoing.whereLessThanOrEqualTo("startTime", new Date());
			queryGoing.whereGreaterThanOrEqualTo("endTime", new Date());
			missionQuery.whereMatchesQuery("belongToMission", queryGoing);
			missionQuery.whereLessThan("progress", 100);
			missionQuery.orderByDescending("updatedAt");
			break;
		}

		return missionQuery;
	}

	/**
	 * Builds an unrun Mission query chosen by type code. Only two codes add filters. For the
	 * second, the company and start-time filters apply only when UserService.isAdmin() is true,
	 * and otherwise the query stays unfiltered.
	 */
	public static AVQuery<Mission> getMission(int type) {
		Company company = new Company();
		// A new Company holding only the object id serves as the pointer value for the equality
		// filter.
		company.setObjectId(UserService.getCurrentUser().getCompany().getObjectId());
		AVQuery<Mission> query = new AVQuery<>("Mission");
		switch (type) {

		case 33333:
			// 已结束的
			query.whereLessThan("endTime", new Date());
			query.orderByDescending("endTime");
			break;
		case 44444:
			// 管理员：本企业未开始的
			if (UserService.isAdmin()) {
				query.whereEqualTo("company", company);
				query.whereGreaterThanOrEqualTo("startTime", new Date());
				query.orderByAscending("startTime");
			}
			break;

		}

		return query;
	}

	/**
	 * Lists every mission of the company, newest created first. The company id comes from MLCache,
	 * not from the current user object.
	 */
	public static AVQuery<Mission> getCompanyMissionHistory() {
		Company company = new Company();
		company.setObjectId(MLCache.getMyCompany().getObjectId());
		AVQuery<Mission> query = new AVQuery<>("Mission");
		query.whereEqualTo("company", company);
		query.orderByDescending("createdAt");
		return query;
	}

	/**
	 * Maps a type code to a display title and returns the empty string for any code not listed.
	 * For one code the title depends on MLContext.getIdentify(). When that value is not 0, it also
	 * depends on admin status, so a non-admin gets the empty string there.
	 */
	public static String getTypeNName(int type) {
		String name = "";
		switch (type) {
		case 11111:
			name = "待参加任务";
			break;
		case 22222:
			name = "已参加任务";
			break;
		case 33333:
			name = "已结束任务";
			break;
		case 44444:
			if (MLContext.getIdentify() == 0) {
				name = "已完成任务";
			} else {
				if (UserService.isAdmin()) {
					name = "未开始任务";
				}
			}

			break;
		case 999999:
			name = "企业任务";
			break;
		}

		return name;
	}

	/**
	 * Picks a drawable id by testing in order: not started, progress at least 100, past the end
	 * date, else running. The order matters. A record at progress 100 whose mission ended
	 * yesterday gets the complete tag, not the end tag. If the record has no mission, a debug
	 * toast is shown and 0 is returned.
	 */
	public static int getStatusRes(MissionJoinRecord missionJoinRecord) {
		int res = 0;
		Mission mission = missionJoinRecord.getMission();
		if (mission == null) {
			DebugUtils.showToastShortTest(MLApplication.getContext(), "missionItem里mission空了");
		} else {
			if (new Date().getTime() < mission.getStartTime().getTime()) {
				res = R.drawable.icon_mission_progress_tag_no_start;
			} else if (missionJoinRecord.getProgress() >= 100) {
				res = R.drawable.icon_mission_progress_tag_complete;
			} else if (new Date().getTime() > mission.getEndTime().getTime()) {
				res = R.drawable.icon_mission_progress_tag_end;
			} else {
				res = R.drawable.icon_mission_progress_tag_start;
			}
		}

		return res;
	}

	/**
	 * Resolves how the current user relates to a mission using up to two background queries. It
	 * calls onJoin with the first matching join record. Failing that, it calls onApply if an
	 * application exists, and otherwise onNull.
	 */
	public static void checkIsJoinMission(final Mission mission, final MissionJoinListener listener) {

		// 查询用户本人或其绑定手机号的参加记录
		MLUser user = new MLUser();
		user.setObjectId(UserService.getCurrentUserId());
		AVQuery<MissionJoinRecord> userQuery = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		userQuery.whereEqualTo("user", user);
		AVQuery<MissionJoinRecord> phoneQuery = new AVQuery<MissionJoinRecord>("MissionJoinRecord");
		phoneQuery.whereEqualTo("phone", UserService.getCurrentUser().getNotifyPhone());
		AVQuery<MissionJoinRecord> missionQuery = AVQuery.or(Arrays.asList(userQuery, phoneQuery));
		missionQuery.whereEqualTo("belongToMission", mission);
		missionQuery.getFirstInBackground(new GetCallback<MissionJoinRecord>() {

			@Override
			public void done(MissionJoinRecord object, AVException e) {
				// A query error is handled like finding nothing. A failed lookup therefore falls
				// through to the apply check and can end in onNull.
				if (e != null || object == null) {// 没参加过
					// 查询是否申请过
					checkAppayMission(mission, listener);
				} else {
					listener.onJoin(object);
				}
			}
		});

	}

	private static void checkAppayMission(Mission mission, final MissionJoinListener listener) {
		AVQuery<MissionApplyRecord> avQuery = new AVQuery<>("MissionApplyRecord");
		avQuery.whereEqualTo("belongToMission", mission);
		// This filter uses the current user object directly and has no phone alternative, unlike
		// the join lookup.
		avQuery.whereEqualTo("user", UserService.getCurrentUser());
		// Apply records with status 2 are ignored, and any other status counts as an existing
		// application.
		avQuery.whereNotEqualTo("status", 2);
		avQuery.findInBackground(new FindCallback<MissionApplyRecord>() {

			@Override
			public void done(List<MissionApplyRecord> applyList, AVException e) {
				// Errors also end in onNull, so callers cannot tell a failed lookup from no
				// application.
				if (e == null && applyList != null && applyList.size() > 0) {// 有申请
					listener.onApply();
				} else {// 没申请过
					listener.onNull();
				}
			}
		});
	}

	/**
	 * Submits an application through WebDataService with the user id, the mission id and the
	 * free-text detail.
	 */
	public static void applyMission(Mission mission, String detail, final MissionListener listener) {
		WebDataService.missionApply(UserService.getCurrentUserId(), mission.getObjectId(), detail, new JsonCallBack() {
			@Override
			public void success(JSONObject jsonObject) {
				listener.onSucceed();
			}

			@Override
			public void error(WebDataException e) {
				listener.onFail(e);
			}
		});
	}

	/**
	 * Makes no network call. It only posts a MsgMissionLesson on the default EventBus, so
	 * subscribers receive the lesson id and the sign record.
	 */
	public static void sendMissionLessonSign(String missionLessonId, MissionLessonSign missionLessonSign) {
		MsgMissionLesson msg = new MsgMissionLesson(144);
		msg.setMissionLessonId(missionLessonId);
		msg.setMissionLessonSign(missionLessonSign);
		EventBus.getDefault().post(msg);
		DebugUtils.printLogE("发送任务签到数据");
	}

	/**
	 * Returns true for a type 1 mission or one with no company. Otherwise it returns true only
	 * when the current user's company id equals the mission's company id. A null mission, or a
	 * user with no company, gives false.
	 */
	public static boolean isCanMission(Mission mission) {
		boolean res = false;
		if (mission == null) {
			DebugUtils.printLogE("没有mission");
			res = false;
		} else {
			if (mission.getType() == 1 || mission.getCompany() == null) {

				res = true;
			} else {
				if (UserService.getCurrentUser().getCompany() != null) {
					if (UserService.getCurrentUser().getCompany().getObjectId().equals(mission.getCompany().getObjectId())) {
						res = true;
					}
				}
			}

		}
		return res;
	}

	/**
	 * Posts a lesson sign-in. The location list is added only when it is non-null. On success the
	 * listener gets the raw response first, and UserService.addExperience(0) runs afterwards.
	 */
	public static void signMissionLesson(String missionLessonId, ArrayList<Double> location, final BaseService.ServiceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("missionLessonId", missionLessonId);
		params.put("userId", UserService.getCurrentUserId());
		if (location != null) {
			params.put("geoLocation", location);
		}

		VolleyUtil.getInstance().addPostRequest("http://www.app.example/api/missionLesson/sign", params, new VolleyUtil.RequestListener() {
			@Override
			public void getData(JSONObject jsonObject) {
				DebugUtils.printLogE("signMissionLesson getData  " + jsonObject.toString());
				listener.onSucceed(jsonObject);
				UserService.addExperience(0);
			}

			@Override
			public void error(String error) {
				DebugUtils.printLogE("signMissionLesson error" + error);
				// The error text gets a prefix before it reaches the listener, while the other
				// request methods pass it on unchanged.
				listener.onFail("签到失败:" + error);
				DebugUtils.printLogE(error);
			}
		});

	}

	/**
	 * Builds a local sign record from a sign-in response by reading data.signRecord.objectId. The
	 * lesson comes from the argument and the user is the current one, with progress set to 0. If
	 * any of those JSON keys is missing, it returns null.
	 */
	public static MissionLessonSign parseMissLessonSign(JSONObject json, MissionLesson missionLesson) {
		MissionLessonSign missionLessonSign = new MissionLessonSign();
		try {
			String id = json.getJSONObject("data").getJSONObject("signRecord").getString("objectId");
			missionLessonSign.setObjectId(id);
			missionLessonSign.setBelongToMissionLesson(missionLesson);
			missionLessonSign.setProgress(0);
			missionLessonSign.setUser(UserService.getCurrentUser());

		} catch (JSONException e) {
			missionLessonSign = null;
			e.printStackTrace();
		}

		return missionLessonSign;

	}

	/**
	 * Posts the mission, section and current user ids, then relays the raw reply or the error text
	 * to the listener.
	 */
	public static void createProgressRecord(String missionId, String sectionId, final BaseService.ServiceListener listener) {

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("missionId", missionId);
		params.put("sectionId", sectionId);
		params.put("userId", UserService.getCurrentUserId());

		VolleyUtil.getInstance().addPostRequest("http://www.app.example/api/mission/createProgressRecord", params, new VolleyUtil.RequestListener() {
			@Override
			public void getData(JSONObject jsonObject) {
				DebugUtils.printLogE("createProgressRecord getData  " + jsonObject.toString());
				listener.onSucceed(jsonObject);
			}

			@Override
			public void error(String error) {
				DebugUtils.printLogE("createProgressRecord error" + error);
				listener.onFail(error);
			}
		});
	}

	/**
	 * The three outcomes reported by checkIsJoinMission.
	 */
	public interface MissionJoinListener {
		void onJoin(MissionJoinRecord object);

		void onApply();// 已申请

		void onNull();// 没参加过、没申请过
	}

	/**
	 * When the lesson id is empty, nothing is sent and the listener is never called. isFinishExam
	 * is sent only when it is non-zero. For example, isFinishExam 0 with progress 40 sends only
	 * missionLessonId, userId and progress.
	 */
	public static void updateProgress(String missionLessonId, int isFinishExam, int progress, final BaseService.ServiceListener listener) {
		if (!StringUtils.isEmpty(missionLessonId)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("missionLessonId", missionLessonId);
			params.put("userId", UserService.getCurrentUserId());
			if (isFinishExam != 0) {
				params.put("isFinishExam", isFinishExam);
			}
			params.put("progress", progress);
			VolleyUtil.getInstance().addPostRequest("http://www.app.example/api/mission/updateProgress", params, new VolleyUtil.RequestListener() {
				@Override
				public void getData(JSONObject jsonObject) {
					DebugUtils.printLogE("updateProgress getData  " + jsonObject.toString());
					listener.onSucceed(jsonObject);
				}

				@Override
				public void error(String error) {
					DebugUtils.printLogE("updateProgress error" + error);
					listener.onFail(error);
				}
			});

		}

	}

	/**
	 * Joins the current user to a mission. joinType is always sent, and phone only when it is
	 * non-empty.
	 */
	public static void joinMission(String missionId, String phone, int joinType, final BaseService.ServiceListener listener) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("missionId", missionId);
		params.put("userId", UserService.getCurrentUserId());
		params.put("joinType", joinType);
		if (!StringUtils.isEmpty(phone)) {
			params.put("phone", phone);
		}

		VolleyUtil.getInstance().addPostRequest("http://www.app.example/api/mission/certain", params, new VolleyUtil.RequestListener() {
			@Override
			public void getData(JSONObject jsonObject) {
				listener.onSucceed(jsonObject);
			}

			@Override
			public void error(String error) {
				listener.onFail(error);
			}
		});

	}
}
