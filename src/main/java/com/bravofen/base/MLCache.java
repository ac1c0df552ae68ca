/*
 * Keeps a per-user local cache of social data in an ACache store. Id lists live under a prefix
 * plus the current user id ("Friend_", "Chat_", "Group_", "Follow_", "LessonId_", "BlockGroup_"),
 * and each user or group is stored as JSON under its own id. Id lists are comma-terminated
 * strings: save methods append to them, and delete methods split and rebuild them. init must run
 * first, because every static method reads the store and context it sets. InitUser pages the
 * followee list from the cloud backend, fills the shared followList and writes the friend and chat
 * lists, which the nickname and avatar lookups later read.
 */
package com.bravofen.base;

import android.content.Context;
import android.content.Intent;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.PushService;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.bravofen.model.Company;
import com.bravofen.model.Group;
import com.bravofen.model.LessonLike;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgCircle;
import com.bravofen.service.UserService;
import com.bravofen.ui.MainActivity;
import com.bravofen.util.ACache;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class MLCache {

	/**
	 * Every static helper dereferences this store, so it is usable only after init or the Context
	 * constructor has run.
	 */
	private static ACache _cache;
	private static Context _ctx;
	private static MLCache _self;
	/**
	 * Page index for InitUser; page n skips 1000 * n followees. It is reset to zero only in
	 * clearCache.
	 */
	private static int friendMultiple = 0;//好友分页读取控制
	private static int LovePeopleMultiple = 0;//爱人分页读取控制
	private static int LoveArticleMultiple = 0;//文章赞分页读取控制

	/**
	 * True when the last page InitUser fetched held 1000 rows, so another page may follow;
	 * InitUser calls itself again while it is set.
	 */
	private static boolean isFriendOver1000 = false;
	private static boolean isLoveArticleOver1000 = false;

	/**
	 * Comma-terminated followee ids gathered across all pages, written as both the friend and the
	 * chat list after the last page.
	 */
	private String userIds = "";//好友分页缓存临时量
	private String temp = "";

	public MLCache() {
		super();
	}

	public MLCache(Context ctx) {
		_cache = ACache.get(ctx);
		_ctx = ctx;
	}

	/**
	 * Replaces the singleton and, through the constructor, the shared static store and context.
	 */
	public static void init(Context context) {
		_self = new MLCache(context);
	}

	public static ACache getCache() {
		return _cache;
	}

	/**
	 * 初始化用户的好友及聊天列表
	 */
	public void InitUser() {
		// Clearing only on the first page lets later pages append to the list built by earlier
		// ones.
		if (friendMultiple == 0) {
			MLApplication.followList.clear();
		}
		DebugUtils.printLogE("InitUser "+friendMultiple+"页");
		AVQuery<MLUser> list = MLUser.followeeQuery(UserService.getCurrentUserId(), MLUser.class);
		list.include("followee");
		list.setLimit(1000);
		list.setSkip(1000 * friendMultiple);
		list.findInBackground(new FindCallback<MLUser>() {
			@Override
			public void done(List<MLUser> avObjects, AVException avException) {
				if (avException == null) {
					if (avObjects.size() > 0) {
						// A full page means more rows may remain, so the page index advances for
						// the next skip. For example, 2350 followees arrive as pages of 1000, 1000
						// and 350, and the third page ends the loop.
						if(avObjects.size()>=1000){
							friendMultiple++;
							isFriendOver1000 = true;
						}else{
							isFriendOver1000 = false;
						}
						if (avObjects.size()!=0){
							MLApplication.followList.addAll(avObjects);
						}
						for (final MLUser mlUser : avObjects) {
							initChannel(mlUser.getObjectId());
							DebugUtils.printLogE("initChannel:"+mlUser.getObjectId());
							mlUser.setSubAvatar();
							// Each followee is cached as JSON under its object id, after
							// setSubAvatar, so that getNickById and getAvatarById can find it.
							_cache.put(mlUser.getObjectId(), mlUser.toJSONObject());
							userIds += mlUser.getObjectId() + ",";
						}
					} else {
						isFriendOver1000 = false;
					}
					// Runs only on the final page. It marks follows as loaded, rewrites the follow
					// list, posts MsgCircle(331) on EventBus and stores the friend and chat id
					// lists.
					if(!isFriendOver1000) {
						MLApplication.isLoadFollow = true;
						saveFollowId(MLApplication.followList);
						EventBus.getDefault().post(new MsgCircle(331));
						DebugUtils.printLogE("getFollow 最后一页，InitUser:"+MLApplication.followList.size());
						_cache.put("Friend_"+ UserService.getCurrentUserId(), userIds);
						_cache.put("Chat_"+ UserService.getCurrentUserId(), userIds);
						// 加载自己的信息
						UserService.getCurrentUser().setSubAvatar();
						_cache.put(UserService.getCurrentUserId(), UserService.getCurrentUser().toJSONObject());
						// 获取黑名单列表
						try {
							List<String> blackList = EMClient.getInstance().contactManager().getBlackListFromServer();
							EMClient.getInstance().contactManager().saveBlackList(blackList);
						} catch (HyphenateException e) {
							e.printStackTrace();
						}
					} else {
						InitUser();
					}

				}
			}
		});

	}

	/**
	 * Subscribes to the push channel named by the given id, with MainActivity as the activity
	 * opened from its notifications.
	 */
	public static void initChannel(String str){
		PushService.subscribe(_ctx, str, MainActivity.class);
	}

	public static void cancleChannel(String str){
		PushService.unsubscribe(_ctx, str);
	}

	/**
	 * 从服务器获取讲义赞id
	 */
	public void getLessonLike(){
		// Records the lesson id of every LessonLike row returned for the current user through
		// MLContext, then broadcasts action_like_lesson_refresh. Nothing is broadcast when the
		// query fails or returns no rows.
		AVQuery<LessonLike> query = new AVQuery<>("LessonLike");
		query.whereEqualTo("user", UserService.getCurrentUser());
		query.include("lesson");
		query.findInBackground(new FindCallback<LessonLike>() {
			@Override
			public void done(List<LessonLike> avObjects, AVException e) {
				if (e == null){
					if (avObjects.size()>0){
						for (LessonLike tempLessonLike:avObjects){
							// Rows whose lesson is missing or has no id are skipped.
							if (tempLessonLike.getLesson() != null && tempLessonLike.getLesson().getObjectId() != null) {
								MLContext.saveLessonLikeID(tempLessonLike.getLesson().getObjectId());
								MLContext.saveLike("like_type_lesson", tempLessonLike.getLesson().getObjectId());
							}
						}
						Intent intent = new Intent();
						intent.setAction("action_like_lesson_refresh");
						_ctx.sendBroadcast(intent);
					}
				}
			}
		});
	}

	/**
	 * For each group the chat client holds that has no cached entry, looks the group up by its
	 * Hyphenate id and caches the first match through saveGroup. Each query completes on its own,
	 * so results arrive in any order, and a query error shows a toast.
	 */
	public void getGroupAndSave(){
		List<EMGroup> grouplist = new ArrayList<>();
		grouplist.addAll(EMClient.getInstance().groupManager().getAllGroups());
		for (final EMGroup tempEmGroup : grouplist){
			if (getMyGroup(tempEmGroup.getGroupId()) == null){
				AVQuery<Group> query = new AVQuery<>("Group");
				query.whereEqualTo(Group.HX_GROUPID, tempEmGroup.getGroupId());
				query.include(Group.FOUNDER);
				query.findInBackground(new FindCallback<Group>() {
					@Override
					public void done(List<Group> list, AVException e) {
						if (e == null){
							if (list.size()>0){
								saveGroup(list.get(0));
								DebugUtils.printLogE("save group");
							}
						} else {
							ToolKits.toast(_ctx,"网络出错了");
						}
					}
				});
			}
		}
	}

	// ======================================= 保存工作单位缓存 ======================================= //
	/** 保存工作单位信息*/
	public static void saveCompany(Company avObject) {
		// Only sets the in-memory company; no cache entry is written here.
		MLApplication.company = avObject;
	}

	/** 删除工作单位Cache*/
	public static void deleteCompany() {
		String id = UserService.getCurrentUserId();
		_cache.put("Company_" + id, "");
	}

	/** 获取我的工作单位信息*/
	public static Company getMyCompany(){
		Company company = new Company();
		// Returns the held company only when the current user has a company and the held one has a
		// name; otherwise it returns null.
		if (UserService.getCurrentUser() != null && UserService.getCurrentUser().getCompany() != null &&
				MLApplication.company != null && MLApplication.company.getCompanyName() != null)
			company = MLApplication.company;
		else
			company = null;
		return company;
	}

	// ======================================= 保存朋友缓存 ======================================= //
	/** 是否为好友*/
	public static boolean isFriend(String id) {
		String _currentUserId = UserService.getCurrentUserId();
		// Membership is an exact match against the split friend list; the answer is false when
		// that list has never been written.
		if (_cache.getAsString("Friend_" + _currentUserId) != null) {
			String[] friendIDs = _cache.getAsString("Friend_" + _currentUserId).split(",");
			for (int i = 0; i < friendIDs.length; i++) {
				if (friendIDs[i].equals(id)) {
					return true;
				}
			}
		}
		return false;
	}

	/** 保存陌生人到Cache*/
	public static void saveStranger(MLUser mluser) {
		// Appends to the chat list without checking for duplicates, so repeated calls add the id
		// again; the user JSON is overwritten each time.
		String id = UserService.getCurrentUserId();
		String friendIDs = _cache.getAsString("Chat_" + id) == null ? "" : _cache.getAsString("Chat_" + id);
		_cache.put("Chat_" + id, friendIDs + mluser.getObjectId() + ",");
		mluser.setSubAvatar();
		_cache.put(mluser.getObjectId(), mluser.toJSONObject());
	}

	// ======================================= 保存某个群信息缓存 ======================================= //
	/** 保存群信息到Cache*/
	public static void saveGroup(Group group) {
		// Adds the group to the in-memory allGroup list and appends its Hyphenate id to the Group_
		// list, with no duplicate check, then stores its JSON under that Hyphenate id.
		MLApplication.allGroup.add(group);

		String id = UserService.getCurrentUserId();
		String groupIDs = _cache.getAsString("Group_" + id) == null ? "" : _cache.getAsString("Group_" + id);
		_cache.put("Group_" + id, groupIDs + group.getHXGroupId() + ",");
		if (group.getCompany() == null)
			group.setCompany(null);
		_cache.put(group.getHXGroupId(), group.toJSONObject());

	}

	/** 获取群信息*/
	public static Group getMyGroup(String groupId){
		// Returns null when there is no entry, when the stored hxGroupId differs from the
		// argument, or when a field is missing and a JSONException is thrown. If allGroup holds a
		// group with the same objectId, that in-memory instance is returned instead of the rebuilt
		// one.
		Group group = new Group();
		JSONObject jsonObj = getCache().getAsJSONObject(groupId);
		if (jsonObj != null){
			try {
				if (jsonObj.getString("hxGroupId").equals(groupId)){
					group.setName(jsonObj.getString("name"));
					group.setGroupId(jsonObj.getLong("groupId"));
					group.setObjectId(jsonObj.getString("objectId"));
					group.setHXGroupId(jsonObj.getString("hxGroupId"));
					group.setType(jsonObj.getInt("type"));
					// The founder is stored as a nested JSON string under "creator", and only its
					// id, nickname and isAdmin are restored.
					JSONObject founderTemp = new JSONObject(jsonObj.getString("creator"));
					MLUser user = new MLUser();
					user.setObjectId(founderTemp.getString("objectId"));
					user.setNickname(founderTemp.getString("nickname"));
					user.setIsAdmin(founderTemp.getInt("isAdmin"));
					group.setFounder(user);

				}else{
					group = null;
				}
				if (group != null && MLApplication.allGroup.size()  > 0){
					Iterator<Group> iterator = MLApplication.allGroup.iterator();
					while (iterator.hasNext()){
						Group tempGroup = iterator.next();
						if (tempGroup.getObjectId().equals(group.getObjectId())){
							return tempGroup;
						}
					}
				}
				return group;
			} catch (JSONException e) {
				e.printStackTrace();
				DebugUtils.printLogE("group JSONException:"+e.getMessage());
			}
		}
		return null;
	}

	/** 删除群信息Cache*/
	public static void deleteGroup(String groupId) {
		String id = UserService.getCurrentUserId();
		// Rebuilds the list without any entry equal to groupId, which also drops its duplicates.
		// For example, "a,b,a," with "a" removed splits to [a, b, a] and is saved as "b,".
		String[] groupIDs = _cache.getAsString("Group_" + id).split(",");
		String isString = "";
		for (int i = 0; i < groupIDs.length; i++) {
			if (!groupIDs[i].equals(groupId))
				isString += groupIDs[i] + ",";
		}
		if (isString.equals("null"))
			_cache.put("Group_" + id, "");
		else
			_cache.put("Group_" + id, isString);

	}

	// ======================================= 获取某个人信息缓存 ======================================= //
	/** 刷新我保存的朋友的资料*/
	public static void reloadContact() {
		// Refetches the user behind each chat id and overwrites its cached JSON. Each request
		// stands alone, and failures are ignored.
		String[] ids = getAllChatId();
		for(String str: ids){
			AVQuery<MLUser> query = new AVQuery<>("_User");
			query.getInBackground(str, new GetCallback<MLUser>() {
				@Override
				public void done(MLUser mlUser, AVException e) {
					if (e == null) {
						if (mlUser != null) {
							mlUser.setSubAvatar();
							_cache.put(mlUser.getObjectId(), mlUser.toJSONObject());
						}
					}
				}
			});
		}
	}

	/** 获取我所有聊天的人 除群聊外*/
	public static String[] getAllChatId() {
		String id = UserService.getCurrentUserId();
		// Splitting a comma-terminated list drops the trailing empty element, so "u1,u2," gives
		// [u1, u2], while an empty stored string gives one empty element.
		String[] chatIds = _cache.getAsString("Chat_" + id).split(",");
		return chatIds;
	}

	/** 获取所有可用课程id*/
	public static String[] getAllAvaiableLessonId() {
		String id = UserService.getCurrentUserId();
		String[] chatIds = _cache.getAsString("LessonId_" + id).split(",");
		return chatIds;
	}

	/** 去除所有可用课程id*/
	public static void clearAvaiableLessonId() {
		String id = UserService.getCurrentUserId();
		_cache.put("LessonId_" + id, "");
	}

	/** 添加可用课程id*/
	public static void saveAvaiableLessonId(String avaiable) {
		String id = UserService.getCurrentUserId();
		// Appends without a duplicate check; clearAvaiableLessonId resets the list to empty.
		String isTemp = _cache.getAsString("LessonId_" + id) == null ? "" : _cache.getAsString("LessonId_" + id);
		_cache.put("LessonId_" + id, isTemp + avaiable + ",");
	}

	/** 保存用户Follow id*/
	public static void saveFollowId(List<MLUser> ids) {
		String id = UserService.getCurrentUserId();
		// The list is emptied first and each id is then appended in order, so [u1, u2] is saved as
		// "u1,u2,".
		_cache.put("Follow_" + id, "");
		for (MLUser userId : ids){
			saveFollowId(userId.getObjectId());
		}
	}

	/** 保存用户Follow id*/
	public static void saveFollowId(String id) {
		String userId = UserService.getCurrentUserId();
		String isTemp = _cache.getAsString("Follow_" + userId) == null ? "" : _cache.getAsString("Follow_" + userId);
		_cache.put("Follow_" + userId, isTemp + id + ",");
	}

	/** 删除Follow id*/
	public static void removeFollowId(String id) {
		String userId = UserService.getCurrentUserId();
		// Does nothing when no follow list is stored; otherwise it rebuilds the list the same way
		// deleteGroup does.
		if (_cache.getAsString("Follow_" + UserService.getCurrentUserId()) != null){
			String[] followIDs = _cache.getAsString("Follow_" + userId).split(",");
			String isString = "";
			for (int i = 0; i < followIDs.length; i++) {
				if (!followIDs[i].equals(id))
					isString += followIDs[i] + ",";
			}
			if (isString.equals("null"))
				_cache.put("Follow_" + userId, "");
			else
				_cache.put("Follow_" + userId, isString);
		}
	}

	/** 获取所有Follow id*/
	public static String[] getAllFollowId() {
		String[] chatIds = null;
		// Returns null rather than an empty array when no follow list is stored.
		if (_cache.getAsString("Follow_" + UserService.getCurrentUserId()) == null){
			chatIds = null;
		}else{
			chatIds = _cache.getAsString("Follow_" + UserService.getCurrentUserId()).split(",");
		}
		return chatIds;
	}

	/** 获取所有朋友*/
	public static List<JSONObject> getAllFriend() {
		List<JSONObject> ChatId = new ArrayList<>();
		// An empty or absent friend list gives an empty result. Each listed id adds whatever
		// getAsJSONObject returns for it, one element per id.
		if (_cache.getAsString("Friend_" + UserService.getCurrentUserId()) != null){
			if(!_cache.getAsString("Friend_" + UserService.getCurrentUserId()).equals("")) {
				String[] chatsId = _cache.getAsString("Friend_" + UserService.getCurrentUserId()).split(",");
				for (int i = 0; i < chatsId.length; i++) {
					ChatId.add(_cache.getAsJSONObject(chatsId[i]));
				}
			}
		}
		return ChatId;
	}

	/** 从Cache中获取用户昵称*/
	public static String getNickById(String _id) {
		String nick = "";
		DebugUtils.printLogE("getNickById");
		// Fixed system and notification ids get fixed labels without a cache lookup.
		if(_id.equals("SYSTEM")){
			nick = "口袋君";
		}else if(_id.equals("new_msg_apply")){
			nick = "新成员申请";
		}else if(_id.equals("new_msg_notify")){
			nick = "消息通知";
		}else if(_id.equals("new_mission_apply")){
			nick = "新任务申请";
		}else {
			JSONObject jsonObj = _cache.getAsJSONObject(_id);
			if (jsonObj != null) {
				try {
					nick = jsonObj.getString("nickname");
					// When the viewer has a company, and the cached user's belongToCompany has the
					// same objectId and a non-empty realName, the real name replaces the nickname.
					// Any JSON error falls back to the nickname, and then to "陌生人".
					if (getMyCompany() != null){
						JSONObject userCompany = new JSONObject(jsonObj.getString("belongToCompany"));
						if (userCompany.getString("objectId").equals(getMyCompany().getObjectId()) && !StringUtils.isEmpty(jsonObj.getString("realName"))){
							nick = jsonObj.getString("realName");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						nick = jsonObj.getString("nickname");
					} catch (JSONException e1) {
						e1.printStackTrace();
						nick = "陌生人";
					}
				}

			} else {
				nick = "陌生人";
			}
		}
		return nick;
	}

	/** 不在Cache中的用户：从服务器获取并保存为陌生人，然后执行onLoaded */
	public static void loadStranger(String _id, final Runnable onLoaded) {
		// a cached user without a nickname is also named 陌生人: ask only for one that is not cached
		if (_cache.getAsJSONObject(_id) != null || !getNickById(_id).equals("陌生人")) {
			return;
		}
		AVQuery<MLUser> query = new AVQuery<>("_User");
		query.getInBackground(_id, new GetCallback<MLUser>() {
			@Override
			public void done(MLUser mlUser, AVException e) {
				// onLoaded runs only after a successful fetch and save; on an error, nothing is
				// called.
				if (e == null && mlUser != null) {
					saveStranger(mlUser);
					onLoaded.run();
				}
			}
		});
	}

	/** 从Cache中获取群聊用户昵称*/
	public static String getGroupNickById(String _id) {
		String nick = "";
			// Applies the same real-name rule as getNickById but has no fixed ids, and it returns
			// "" rather than "陌生人" for an uncached id.
			JSONObject jsonObj = _cache.getAsJSONObject(_id);
			if (jsonObj != null) {
				try {
					nick = jsonObj.getString("nickname");
					if (getMyCompany() != null && jsonObj.getString("belongToCompany") != null){
						JSONObject userCompany = new JSONObject(jsonObj.getString("belongToCompany"));
						if (userCompany.getString("objectId").equals(getMyCompany().getObjectId()) && !StringUtils.isEmpty(jsonObj.getString("realName"))){
							nick = jsonObj.getString("realName");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						nick = jsonObj.getString("nickname");
					} catch (JSONException e1) {
						e1.printStackTrace();
						nick = "陌生人";
					}
				}
			}
			return nick;
	}

	/** 邀请别人进群时*/
	public static String getInvitedNickById(ArrayList<String> arrayList){
		String result = "";
		// Joins the cached nicknames of the given ids with a full-width comma, and uncached ids
		// are skipped. For example, ids for A and B give "A，B". Only the first name is trimmed,
		// and a missing nickname becomes "陌生人".
		for (String tempStr : arrayList){
			JSONObject jsonObj = _cache.getAsJSONObject(tempStr);
			String nick = null;
			if (jsonObj != null) {
				try {
					nick = jsonObj.getString("nickname");
				} catch (JSONException e) {
					e.printStackTrace();
					DebugUtils.printLogE("JSONException："+e.getMessage());
					nick = "陌生人";
				}
				if (StringUtils.isEmpty(result))
					result = nick.trim();
					else
					result = result + "，" + nick;
			}
		}
		return result;
	}

	/** 从Cache中获取用户头像URL*/
	public static String getAvatarById(String _id) {
		String avatar;
		// Fixed ids map to drawable URIs. Other ids read subAvatar from their cached JSON, the
		// current user falls back to the live user's subAvatar, and all others give null.
		if(_id.equals("new_msg_apply")){
			avatar = "drawable://2130837953";
		}else if(_id.equals("new_msg_notify")){
			avatar = "drawable://2130837954";
		}else if(_id.equals("new_mission_apply")){
			avatar = "drawable://2130837954";
		}else {
			JSONObject jsonObj = _cache.getAsJSONObject(_id);
			if (jsonObj != null) {
				try {
					avatar = jsonObj.getString("subAvatar");
					DebugUtils.printLogE("=subAvatar", avatar);
				} catch (JSONException e) {
					e.printStackTrace();
					avatar = null;
				}

			} else {
				if (_id.equals(UserService.getCurrentUserId())){
					avatar = UserService.getCurrentUser().getSubAvatar();
				}else{
					avatar = null;
				}
			}
		}
		return avatar;
	}


	/** 保存被屏蔽群ID*/
	public static void saveBlockGroupId(String id){
		String userID = UserService.getCurrentUserId();
		// Appends without a duplicate check; isBlockGroup matches entries exactly.
		String blockDatas = _cache.getAsString("BlockGroup_" + userID) == null ? "" : _cache.getAsString("BlockGroup_" + userID);
		_cache.put("BlockGroup_" + userID, blockDatas + id + ",");

	}

	/** 判断该群是否为被屏蔽的群  */
	public static boolean isBlockGroup(String groupId) {
		String _currentUserId = UserService.getCurrentUserId();
		if (_cache.getAsString("BlockGroup_" + _currentUserId) != null) {
			String[] blockDatas = _cache.getAsString("BlockGroup_" + _currentUserId).split(",");
			for (int i=0; i<blockDatas.length;i++){
				if (blockDatas[i].equals(groupId)){
					return true;
				}
			}
		}
		return false;
	}

	public static void deleteBlockGroupId(String id) {
		String _currentUserId = UserService.getCurrentUserId();
		// Rebuilds the block list without any entry equal to id, removing duplicates too, in the
		// same way as deleteGroup.
		String[] blockDatas = _cache.getAsString("BlockGroup_" + _currentUserId).split(",");
		String isString = "";
		for (int i = 0; i < blockDatas.length; i++) {
			if (!blockDatas[i].equals(id))
				isString += blockDatas[i] + ",";
		}
		if (isString.equals("null"))
			_cache.put("BlockGroup_" + _currentUserId, "");
		else
			_cache.put("BlockGroup_" + _currentUserId, isString);

	}


	/** 清除本地缓存*/
	public void clearCache() {
		String id = UserService.getCurrentUserId();
		// Wipes the whole store, entries of every user included, and resets the paging state and
		// the gathered ids, so the next InitUser starts again at page 0.
		_cache.clear();
		friendMultiple = 0;
		LovePeopleMultiple = 0;
		LoveArticleMultiple = 0;

		isFriendOver1000 = false;
		isLoveArticleOver1000 = false;

		userIds = "";
	}
}
