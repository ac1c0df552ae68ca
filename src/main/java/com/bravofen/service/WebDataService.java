/*
 * Builds and sends JSON POST requests for user, company, group and mission operations, one public
 * static method per server endpoint. Each method fills a HashMap with its arguments, turns it into
 * a JSON string with the shared Gson instance, parses that string into an org.json JSONObject, and
 * passes it to the VolleyUtil singleton with the caller's JsonCallBack, so the server's answer
 * arrives asynchronously in that callback rather than as a return value. The class holds no state
 * of its own. All but getUserToken, userRegister and notifyNoJoinMember also attach
 * UserService.getCurrentUserId() and the static MLApplication.token as read at call time, so those
 * must be set beforehand for the request to carry them.
 */
package com.bravofen.service;

import com.google.gson.reflect.TypeToken;
import com.bravofen.base.MLApplication;
import com.bravofen.interfacer.JsonCallBack;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.GsonUtil;
import com.bravofen.util.VolleyUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebDataService {
	/**
	 * Sends userId, password and authData only, with no apiUserId or token, so it does not depend
	 * on MLApplication.token being set. Only the userId is written to the log. The initial HashMap
	 * capacity of 1 has no effect on the result because the map grows as keys are added.
	 */
	public static void getUserToken(String userId,String pwd,String authData,final JsonCallBack jsonCallBack){
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("userId",userId);
		map.put("password",pwd);
		map.put("authData",authData);
		DebugUtils.printLogE("token","userId:"+userId);
		try {
			// The JSONObject constructor re-parses the Gson output and may throw JSONException. In
			// that case the catch below only prints the trace, so no request is queued and
			// jsonCallBack is never called.
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/user/token", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The mobile number travels under the key "username" and nickName under "nickname". Like
	 * getUserToken, it adds no apiUserId or token.
	 */
	public static void userRegister(String mobile,String password,String nickName,final JsonCallBack jsonCallBack){
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("username",mobile);
		map.put("password",password);
		map.put("nickname",nickName);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/user/register", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the same "username" and "nickname" keys as userRegister, plus the current user id and
	 * token. The body is therefore five keys.
	 */
	public static void updateHXnickname(String mobile,String nickName,final JsonCallBack jsonCallBack){
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("username",mobile);
		map.put("nickname",nickName);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		// Logs only whether the token is present ("set" or "null"), not its value.
		DebugUtils.printLogE("Token:" + (MLApplication.token != null ? "set" : "null"));
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/updateInfo", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards message, companyId and from unchanged, together with the apiUserId and token pair.
	 */
	public static void notifyAdmin(String message,String companyId,String from,final JsonCallBack jsonCallBack){
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("message",message);
		map.put("companyId",companyId);
		map.put("from",from);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/notifyAdmin", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//创建公司
	public static void createCompany(String companyName,String industry,String founder,int serverMonth,final JsonCallBack jsonCallBack){
		// The map is typed Object so that serverMonth can be stored as a boxed Integer next to the
		// String values.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("companyName", companyName);
		map.put("industry",industry);
		map.put("founder", founder);
		map.put("serverMonth", serverMonth);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/createCompany", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//增加服务时长
	public static void addTime(String userId,int serverMonth,final JsonCallBack jsonCallBack){
		// Posts to the same endpoint as notifyAdmin. The body carries userId and serverMonth in
		// place of message, companyId and from.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId", userId);
		map.put("serverMonth",serverMonth);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/notifyAdmin", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//从群里删除成员
	public static void deleteGroupMember(String groupId,String userId,final JsonCallBack jsonCallBack){
		// Group id and member use the server's key names "group_id" and "members". A single userId
		// is sent as a plain string under the plural key.
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("group_id", groupId);
		map.put("members",userId);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/group/kick", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//从公司里删除成员
	public static void deleteCompanyMember(String userId,final JsonCallBack jsonCallBack){
		// The removed user's id goes out as "memberId". apiUserId identifies the caller, who is a
		// different user from the one being removed.
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("memberId", userId);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("fireMember", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/company/fireMember", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//，加入公司
	public static void joinCompanyMember(String userId,String companyId,final JsonCallBack jsonCallBack){
		// One user id is sent as a plain string under the plural key "userIds", paired with the
		// target companyId.
		HashMap<String,String> map=new HashMap<String, String>(1);
		map.put("userIds", userId);
		map.put("companyId", companyId);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/company/agreeJoin", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//申请加入公司
	public static void companyApply(String userId,String companyId,String realName,String jobTypeId,ArrayList<String> departmentId,final JsonCallBack jsonCallBack){
		// jobTypeId is sent under the key "jobTitle". The departmentId list is stored as a List so
		// it serializes as a JSON array, for example ["d1","d2"], not as a single string.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId", userId);
		map.put("companyId",companyId);
		map.put("realName", realName);
		map.put("jobTitle",jobTypeId);
		map.put("department", departmentId);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			// The HashMap<String,Object> type token lets Gson write each value by its runtime
			// type. That is what makes the ArrayList come out as an array.
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/companyApply", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//申请加入任务
	public static void missionApply(String userId,String missionId,String remark,final JsonCallBack jsonCallBack){
		// Same pattern as companyApply, but with only string fields: userId, missionId and remark,
		// plus the apiUserId and token pair.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("missionId", missionId);
		map.put("remark", remark);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/mission/apply", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//处理公司申请信息
	public static void handleApplyCompany(ArrayList<String> msgId,int operateType,final JsonCallBack jsonCallBack){
		// A whole list of application ids is handled in one request as "companyApplyId". The int
		// operateType is passed through as "handleType"; which values the server accepts is not
		// defined in this class.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("companyApplyId",msgId);
		map.put("handleType",operateType);
		map.put("apiUserId",UserService.getCurrentUserId());
		// 安全验证
		map.put("token",MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/company/handleApply", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//处理任务申请信息
	public static void handleApplyMission(ArrayList<String> treeId,int operateType,final JsonCallBack jsonCallBack){
		// Mirrors handleApplyCompany for mission applications: the id list goes under
		// "missionApplyId" and operateType under "handleType".
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("missionApplyId",treeId);
		map.put("handleType", operateType);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/mission/handleApply", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//修改用户所属公司
	public static void updateSubject(String userId,String companyId,final JsonCallBack jsonCallBack){
		// Builds exactly the same keys as joinCompanyMember ("userIds", "companyId", apiUserId,
		// token) and posts to the same endpoint. As written, both calls produce identical
		// requests.
		HashMap<String,String>map=new HashMap<String, String>(1);
		map.put("userIds", userId);
		map.put("companyId", companyId);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,String>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/company/agreeJoin", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//部门成员
	public static void getMember(String departMentId,String companyId, int limit, int skip,final JsonCallBack jsonCallBack){
		// limit and skip are sent as JSON numbers, unchanged. For example,
		// getMember("d1","c1",20,40,cb) sends departmentId "d1", companyId "c1", limit 20 and skip
		// 40, plus apiUserId and token.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("departmentId",departMentId);
		map.put("companyId",companyId);
		map.put("limit",limit);
		map.put("skip",skip);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("join", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/organization/department/getMember", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//设置部门职位
	public static void modifyUserInfo(String userId,ArrayList<String> departId,String nickname,String realName,String userPost, final JsonCallBack jsonCallBack){
		// departId becomes the "departmentIds" array and userPost is sent as "jobTitle". The whole
		// map, including the token, is logged under the tag "modifyUserInfo".
		HashMap<String,Object>map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("departmentIds",departId);
		map.put("nickname", nickname);
		map.put("realName", realName);
		map.put("jobTitle", userPost);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("modifyUserInfo", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/organization/member/modify", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    //绑定新手机号
	public static void bindPhoneByCode(String userId,String phone,String security_code,final JsonCallBack jsonCallBack)
	{
		// security_code is sent under the key "code". Although this endpoint sits on the user path
		// rather than the api path, the request still carries apiUserId and token.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("phone", phone);
		map.put("code", security_code);
		map.put("apiUserId", UserService.getCurrentUserId());
		// 安全验证
		map.put("token", MLApplication.token);
		DebugUtils.printLogE("bindPhoneByCode", map.toString());
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/user/bindPhoneByCode", null, jsonObject, jsonCallBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**<h3>Description</h3>功能 : 任务添加成员
     */
    public static void addMember(String missionId, String phone, String invite_username,ArrayList<String>userId,ArrayList<String> userPhone,ArrayList<String>userName, JsonCallBack callBack)
    {
    	    // The three lists userId, userPhone and userName each become their own JSON array
    	    // ("userIds", "userPhones", "userNames"). Nothing here checks that they have the same
    	    // length or line up index by index.
    	    HashMap<String,Object> map = new HashMap<String,Object>(1);
    		map.put("missionId", missionId);
    		map.put("phone", phone);
    		map.put("joinName", invite_username);
    		map.put("userIds",userId);
    		map.put("userPhones",userPhone);
    		map.put("userNames",userName);
    		// API安全认证
    		map.put("apiUserId", UserService.getCurrentUserId());
    		// 安全验证
    		map.put("token", MLApplication.token);
    		try
    		{
    			JSONObject json = new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String, Object>>()
    			{
    			}.getType()));
    			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/mission/addMember", null, json, callBack);
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    	
    }
    public static void notifyNoJoinMember(String missionId, int sendType, List<String> phones, JsonCallBack callBack)
    {
    	    // Adds no apiUserId or token, so the body holds only missionId, sendType and,
    	    // optionally, phones.
    	    HashMap<String,Object> map = new HashMap<String,Object>(1);
    		map.put("missionId", missionId);
    		map.put("sendType", sendType);
    		// When phones is null the key is left out entirely. For example,
    		// notifyNoJoinMember("m1",2,null,cb) sends just missionId "m1" and sendType 2.
    		if(phones!=null){
    			map.put("phones", phones);
    		}
    		
    		try
    		{
    			JSONObject json = new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String, Object>>()
    			{
    			}.getType()));
    			// Logs the final serialized body, after the optional phones key has been decided.
    			DebugUtils.printLogE("通知参加任务"+json.toString());
    			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/mission/notifyNoJoinMember", null, json, callBack);
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    	
    }
    
    /**进行中的任务，接口：api/user/getIngMission*/
	public static void getIngMission(String userId, final JsonCallBack callBack)
	{
		// Sends the userId being queried along with the apiUserId and token pair. The three
		// methods below build the same three-key body and differ only in the endpoint.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("apiUserId",UserService.getCurrentUserId());
		// 安全验证
		map.put("token",MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			DebugUtils.printLogE("getIngMission:"+jsonObject.toString());
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/getIngMission", null, jsonObject, callBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**接口：/api/user/getWaitingMission*/
	public static void getWaitingMission(String userId, final JsonCallBack callBack)
	{
		// Same body as getIngMission. The log line at the next step reuses the "getIngMission:"
		// prefix, so the prefix alone cannot tell these requests apart.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("apiUserId",UserService.getCurrentUserId());
		// 安全验证
		map.put("token",MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			DebugUtils.printLogE("getIngMission:"+jsonObject.toString());
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/getWaitingMission", null, jsonObject, callBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**进行中的协议，接口：api/user/getIngMissionLesson*/
	public static void getIngMissionLesson(String userId, final JsonCallBack callBack)
	{
		// Same three-key body as getIngMission, sent to the in-progress lesson endpoint, and
		// logged with the same "getIngMission:" prefix.
		HashMap<String,Object> map=new HashMap<String, Object>(1);
		map.put("userId",userId);
		map.put("apiUserId",UserService.getCurrentUserId());
		// 安全验证
		map.put("token",MLApplication.token);
		try {
			JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
			DebugUtils.printLogE("getIngMission:"+jsonObject.toString());
			VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/getIngMissionLesson", null, jsonObject, callBack);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**未开始的协议，接口：api/user/getNoBeginMissionLesson*/
	public static void getNoBeginMissionLesson(String userId,
			final JsonCallBack callBack)
	{
			// Same three-key body again, sent to the not-yet-started lesson endpoint. As in the
			// others, a JSONException only prints its trace and the callback is never called.
			HashMap<String,Object> map=new HashMap<String, Object>(1);
			map.put("userId",userId);
			map.put("apiUserId",UserService.getCurrentUserId());
			// 安全验证
			map.put("token",MLApplication.token);
			try {
				JSONObject jsonObject=new JSONObject(GsonUtil.getGsonObject().toJson(map, new TypeToken<HashMap<String,Object>>(){}.getType()));
				DebugUtils.printLogE("getIngMission:"+jsonObject.toString());
				VolleyUtil.getInstance().doJsonPost("https://www.service.example/api/user/getNoBeginMissionLesson", null, jsonObject, callBack);
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
