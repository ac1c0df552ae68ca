/*
 * Static helpers for mission administration that reach two backends. Web API calls go through
 * post, which builds a form map and hands the raw JSON reply to a ServiceListener; AVQuery calls
 * hand model lists, counts or a single user to their callback. Replies from getNoSignList and
 * getNoExamUsers become MLUser lists through the two parse methods, which share one parser. The
 * remaining methods show UI: a toast after a reminder, or an action sheet that opens a screen. No
 * state is kept between calls.
 */
package com.bravofen.service;

import android.app.Activity;
import android.content.Intent;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.CountCallback;
import com.avos.avoscloud.FindCallback;
import com.bravofen.custom.ActionSheetDialog;
import com.bravofen.exception.WebDataException;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.model.Department;
import com.bravofen.model.ExamRecord;
import com.bravofen.model.MLUser;
import com.bravofen.model.Mission;
import com.bravofen.model.MissionJoinRecord;
import com.bravofen.model.MissionLesson;
import com.bravofen.model.MissionLessonSign;
import com.bravofen.ui.CompanyContact;
import com.bravofen.ui.MissionAddUserByPhoneActivity;
import com.bravofen.util.ToolKits;
import com.bravofen.util.VolleyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Company admin's mission statistics, rosters and reminders. Web API answers reach onSucceed as
 * the whole JSON reply ({"code":0,"data":...}); backend queries give the model objects.
 */
public class AdminService {
    /**
     * Base of every web API call. post appends the path with no separator, so the trailing slash
     * here is what joins them.
     */
    private static final String API = "https://www.service.example/api/";

    /**
     * Sends a POST to API + path, with params taken from keyValues as alternating keys and values,
     * and forwards the JSON reply or the error message to listener. Keys must be Strings and the
     * count must be even: an odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException
     * before any request is sent.
     */
    private static void post(String path, final BaseService.ServiceListener listener, Object... keyValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            // For example, ("missionLessonId", "x", "userId", "y") gives two entries; a repeated
            // key keeps the later value, because HashMap.put overwrites.
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        VolleyUtil.getInstance().addPostRequest(API + path, params, new VolleyUtil.RequestListener() {
            @Override
            public void getData(JSONObject jsonObject) {
                // post itself does not inspect the reply's code field; it passes jsonObject on as
                // received.
                listener.onSucceed(jsonObject);
            }

            @Override
            public void error(String message) {
                listener.onFail(message);
            }
        });
    }

    /** data.missionJoinRecord: joined members of the mission with no sign for the lesson. */
    public static void getNoSignList(String missionId, String missionLessonId, BaseService.ServiceListener listener) {
        post("missionLesson/getNoSignList", listener, "missionId", missionId, "missionLessonId", missionLessonId);
    }

    /** data: [{user, progress}] signs of the lesson with progress below 100. */
    public static void getGoingList(String missionLessonId, BaseService.ServiceListener listener) {
        post("missionLesson/getGoingList", listener, "missionLessonId", missionLessonId);
    }

    /** data: [{user, progress}] signs of the lesson with progress 100 or more. */
    public static void getFinishList(String missionLessonId, BaseService.ServiceListener listener) {
        post("missionLesson/getFinishList", listener, "missionLessonId", missionLessonId);
    }

    /** data.missionJoinRecord: joined members of the lesson's mission with no exam record for it. */
    public static void getNoExamUsers(String missionLessonId, BaseService.ServiceListener listener) {
        post("missionLesson/getNoExamUsers", listener, "missionLessonId", missionLessonId);
    }

    /** Reminds one member to sign in to the lesson. */
    public static void notifyNoSign(String missionId, String missionLessonId, String userId, BaseService.ServiceListener listener) {
        post("missionLesson/notifyNoSign", listener, "missionId", missionId, "missionLessonId", missionLessonId, "userId", userId);
    }

    /**
     * data: {finishMissionCount, joinMemberCount, averageCount} of the company's missions ended in
     * the current month (type 0), quarter (1) or year (2); year/quarter/month 0 mean the current one.
     */
    public static void getTrain(String companyId, int type, int year, int quarter, int month, BaseService.ServiceListener listener) {
        // The int arguments go into the params map as boxed Integer values.
        post("company/getTrain", listener, "companyId", companyId, "type", type, "year", year, "quarter", quarter, "month", month);
    }

    /** data: {participationRate, finishRate} as fractions 0..1 over the company's missions. */
    public static void getMissionStatistics(String companyId, BaseService.ServiceListener listener) {
        post("company/getMissionStatistics", listener, "companyId", companyId);
    }

    /**
     * Same parse as parseNoExamJson: both replies carry their users under data.missionJoinRecord.
     */
    public static void parseNoSignJson(JSONObject json, ArrayList<MLUser> users) {
        parseJoinRecordUsers(json, users);
    }

    public static void parseNoExamJson(JSONObject json, ArrayList<MLUser> users) {
        parseJoinRecordUsers(json, users);
    }

    /** Refills users from data.missionJoinRecord[].user. */
    private static void parseJoinRecordUsers(JSONObject json, ArrayList<MLUser> users) {
        // Cleared first, so users holds only this reply's members even when parsing stops part
        // way.
        users.clear();
        try {
            // A missing data or missionJoinRecord key throws JSONException, which is caught below
            // and leaves users empty.
            JSONArray records = json.getJSONObject("data").getJSONArray("missionJoinRecord");
            for (int i = 0; i < records.length(); i++) {
                JSONObject u = records.getJSONObject(i).optJSONObject("user");
                // A record with no user object, or with a null or absent objectId, is skipped and
                // the loop goes on. For example, three records where the second lacks a user give
                // two MLUsers.
                if (u == null || u.isNull("objectId")) continue;
                MLUser user = new MLUser();
                // isNull above is true both for a missing key and for JSON null, so getString here
                // finds a value.
                user.setObjectId(u.getString("objectId"));
                // optString returns an empty string, not null, when nickname is absent.
                user.setNickname(u.optString("nickname"));
                JSONObject avatar = u.optJSONObject("avatar");
                // Only the URL inside the avatar object is kept; with no avatar object, nothing is
                // set.
                if (avatar != null) user.setSubAvatar(avatar.optString("url"));
                // With no department array, setDepartment is not called at all, whereas an empty
                // array sets an empty list.
                JSONArray departments = u.optJSONArray(MLUser.BELONG_TO_DEPARTMENT);
                if (departments != null) {
                    List<Department> list = new ArrayList<>();
                    for (int j = 0; j < departments.length(); j++) {
                        JSONObject d = departments.optJSONObject(j);
                        // A department without an objectId is dropped, the same way as a user
                        // above.
                        if (d == null || d.isNull("objectId")) continue;
                        Department department = new Department();
                        department.setObjectId(d.getString("objectId"));
                        department.setName(d.optString("name"));
                        list.add(department);
                    }
                    user.setDepartment(list);
                }
                users.add(user);
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop; users keeps the members parsed before it, and no
            // error reaches the caller.
            e.printStackTrace();
        }
    }

    /** Reminds members who have not joined: all of them when phones is null, else those phones. */
    public static void notifyNoJoinUser(final Activity activity, String missionId, List<String> phones) {
        // For example, null phones sends mode 0 with null, while a list of two numbers sends mode
        // 1 with that list; an empty list still sends mode 1.
        WebDataService.notifyNoJoinMember(missionId, phones == null ? 0 : 1, phones, new JsonCallBack() {
            @Override
            public void success(JSONObject data) {
                ToolKits.toast(activity, "提醒已发送");
            }

            @Override
            public void error(WebDataException exp) {
                ToolKits.toast(activity, "提醒失败:" + exp.getMessage());
            }
        });
    }

    /** Offers the two ways of adding participants to the mission. */
    public static void addUser(final Activity activity, final String missionId) {
        // Can be dismissed with back or a touch outside. Each item starts a screen carrying
        // missionId, and the contact screen also gets isSelectContact set to true.
        new ActionSheetDialog(activity).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                .addSheetItem("从企业录添加", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        activity.startActivity(new Intent(activity, CompanyContact.class)
                                .putExtra("isSelectContact", true).putExtra("missionId", missionId));
                    }
                })
                .addSheetItem("按手机号添加", ActionSheetDialog.SheetItemColor.Gray, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        activity.startActivity(new Intent(activity, MissionAddUserByPhoneActivity.class)
                                .putExtra("missionId", missionId));
                    }
                }).show();
    }

    /** The user whose username or notify phone is phone (onSucceed gets the MLUser). */
    public static void getUserByPhone(String phone, final BaseService.ServiceListener listener) {
        // _User is the built-in user class, and the two queries joined by AVQuery.or match either
        // field.
        AVQuery<MLUser> byName = new AVQuery<>("_User");
        byName.whereEqualTo("username", phone);
        AVQuery<MLUser> byPhone = new AVQuery<>("_User");
        byPhone.whereEqualTo(MLUser.NOTIFY_PHONE_NUM, phone);
        // Matching either field can find more than one user, such as one whose username equals
        // phone and another whose notify phone does; only the first in the list is passed on.
        AVQuery.or(Arrays.asList(byName, byPhone)).findInBackground(new FindCallback<MLUser>() {
            @Override
            public void done(List<MLUser> list, AVException e) {
                // No match is reported as a failure, never as a success with null.
                if (e != null) listener.onFail(e.getMessage());
                else if (list == null || list.isEmpty()) listener.onFail("用户不存在");
                else listener.onSucceed(list.get(0));
            }
        });
    }

    /** One page (newest first) of the lesson's signs with their users; onSucceed gets the List. */
    public static void getSignList(String missionLessonId, int page, int pageSize, final BaseService.ServiceListener listener) {
        AVQuery<MissionLessonSign> query = new AVQuery<>("MissionLessonSign");
        // A MissionLesson stub holding only the objectId is enough for the pointer comparison.
        query.whereEqualTo("belongToMissionLesson", missionLesson(missionLessonId));
        query.include("user");
        // Nested include, so each sign's user arrives with its departments fetched rather than as
        // bare pointers.
        query.include("user." + MLUser.BELONG_TO_DEPARTMENT);
        query.orderByDescending("createdAt");
        query.limit(pageSize);
        // page counts from 0: page 2 with pageSize 20 skips 40 and returns signs 41 to 60.
        query.skip(page * pageSize);
        query.findInBackground(new FindCallback<MissionLessonSign>() {
            @Override
            public void done(List<MissionLessonSign> list, AVException e) {
                if (e == null) listener.onSucceed(list);
                else listener.onFail(e.getMessage());
            }
        });
    }

    /** The exam records of the lesson with their users; onSucceed gets the List. */
    public static void getExamUsers(MissionLesson missionLesson, final BaseService.ServiceListener listener) {
        AVQuery<ExamRecord> query = new AVQuery<>("ExamRecord");
        query.whereEqualTo("belongToMissionLesson", missionLesson);
        query.include("belongToUser");
        // At most 1000 records come back from this single call, with no paging.
        query.limit(1000);
        query.findInBackground(new FindCallback<ExamRecord>() {
            @Override
            public void done(List<ExamRecord> list, AVException e) {
                if (e == null) listener.onSucceed(list);
                else listener.onFail(e.getMessage());
            }
        });
    }

    /** Members who joined the mission. */
    public static void getAllJoinMissionCount(String missionId, CountCallback callback) {
        Mission mission = new Mission();
        mission.setObjectId(missionId);
        AVQuery<MissionJoinRecord> query = new AVQuery<>("MissionJoinRecord");
        query.whereEqualTo("belongToMission", mission);
        // isJoin is compared with the integer 1, so records holding any other value are not
        // counted.
        query.whereEqualTo("isJoin", 1);
        query.countInBackground(callback);
    }

    /** Signs of the lesson with progress 100 or more. */
    public static void getFinishMissionLessonCount(String missionLessonId, CountCallback callback) {
        AVQuery<MissionLessonSign> query = new AVQuery<>("MissionLessonSign");
        query.whereEqualTo("belongToMissionLesson", missionLesson(missionLessonId));
        // Together with the below-100 count that follows, this splits signs at 100: progress 100
        // counts as finished and 99 as going.
        query.whereGreaterThanOrEqualTo("progress", 100);
        query.countInBackground(callback);
    }

    /** Signs of the lesson with progress below 100. */
    public static void getGoingMissionLessonCount(String missionLessonId, CountCallback callback) {
        AVQuery<MissionLessonSign> query = new AVQuery<>("MissionLessonSign");
        query.whereEqualTo("belongToMissionLesson", missionLesson(missionLessonId));
        query.whereLessThan("progress", 100);
        query.countInBackground(callback);
    }

    /**
     * Builds an unsaved MissionLesson that carries only the objectId, used as the pointer value in
     * where clauses.
     */
    private static MissionLesson missionLesson(String objectId) {
        MissionLesson missionLesson = new MissionLesson();
        missionLesson.setObjectId(objectId);
        return missionLesson;
    }
}
