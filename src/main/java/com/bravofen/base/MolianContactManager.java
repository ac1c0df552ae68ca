/*
 * Routes contact and group events in two directions. Incoming events are forwarded to one
 * registered listener; outgoing events become Hyphenate command messages or AVOS Cloud function
 * calls and pushes. A group membership change is sent as a group command and then echoed locally
 * as a system text line in the same conversation, through saveGroupGrayMsg and saveGroupGray.
 * getInstance creates one instance lazily, and that instance holds the listener. The forwarding
 * methods call the listener without a check, so setContactListener must first have run with a
 * non-null listener.
 */
package com.bravofen.base;

import android.content.Context;
import android.util.Log;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVPush;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SendCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MolianContactManager {

	/**
	 * The UI side implements this callback set; the manager's methods of the same names only
	 * forward to it.
	 */
	public interface MolianContactListerner {
		void onNewLike(EMMessage message);
		void onNewRecommend();
		void onForbiddenUser(String userId);
		void onDisableUser(String userId);
		void onNewCircle();
	}
	private MolianContactListerner mMolianContactListerner;
	private static MolianContactManager _instance=null;
	public Context context=MLApplication.getContext();
	/**
	 * Creates the instance on the first call and returns that same one afterwards; there is no
	 * locking around the null check.
	 */
	public static MolianContactManager getInstance (){
		if(_instance==null){
			_instance=new MolianContactManager();
		}
		return _instance;
	}
	
	/**
	 * Clears both the memory cache and the disk cache of the shared image loader in UserService.
	 */
	public void deleteCache() {
		UserService.imageLoader.clearMemoryCache();
		UserService.imageLoader.clearDiskCache();
	}
	
	/**
	 * Runs three background steps in a chain: load the target user, delete the _Follower rows
	 * linking the current user to them, and delete the matching _Followee rows only if that first
	 * delete succeeded. A failed lookup or a failed first delete ends the chain with no report.
	 */
	private void unfollow(String userId) {
		AVQuery<MLUser> queryUser = new AVQuery<MLUser>("_User");
		final MLUser curUser = new MLUser();
		curUser.setObjectId(UserService.getCurrentUserId());
		queryUser.getInBackground(userId, new GetCallback<MLUser>() {
			@Override
			public void done(final MLUser user, AVException e) {
				if (null == e && user != null) {
					AVQuery<MLUser> query = new AVQuery<MLUser>("_Follower");
					query.whereEqualTo("user", curUser);
					query.whereEqualTo("follower", user);
					query.deleteAllInBackground(new DeleteCallback() {
						@Override
						public void done(AVException error) {
							if (null == error) {
								
								AVQuery<AVObject> query = new AVQuery<AVObject>("_Followee");
								query.whereEqualTo("user", user);
								// Matched against the full current user object here, whereas the
								// _Follower query used a stub that holds only the object id.
								query.whereEqualTo("followee", UserService.getCurrentUser());
								query.deleteAllInBackground(new DeleteCallback() {
									@Override
									public void done(AVException error) {
									}
								});
							}
						}
					});

				}
			}
		});
	}

	public String getContactChangeAction() {
		return null;
	}

	public void setContactListener(MolianContactListerner l) {
		// Null and the listener already set are both ignored, so once set the listener can only be
		// replaced by a different non-null one.
		if (l != null && mMolianContactListerner != l){
			mMolianContactListerner = l;
		}
	}

	public void onNewLike(EMMessage message ) {
		mMolianContactListerner.onNewLike(message);
		
	}
	public void onNewRecommend() {
		mMolianContactListerner.onNewRecommend();
		
	}

	public void onForbiddenUser(String userId) {
		mMolianContactListerner.onForbiddenUser(userId);
		
	}
	public void onDisableUser(String userId) {
		mMolianContactListerner.onDisableUser(userId);
		
	}

	public void onNewCircle() {
		mMolianContactListerner.onNewCircle();
	}
	
	/**
	 * Asks the sendSysMsg cloud function to deliver msg to the signed-in user; with a null
	 * callback any error is dropped.
	 */
	public void onNewSysMsg(String msg){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("touserId", UserService.getCurrentUserId());
		params.put("msg", msg);
		AVCloud.callFunctionInBackground("sendSysMsg", params,null);
	}
	
	public void onNewCustomizationPush(String msg) {

	}
	public void onNewRecommedPush(String msg) {
		
	}
	public void onChannelPush(String channels,String msg) {
		// Targets every installation whose channels field equals the given value.
		AVQuery<AVInstallation> pushQuery = AVInstallation.getQuery();
		pushQuery.whereEqualTo("channels", channels);
		AVPush push = new AVPush();
		push.setQuery(pushQuery); 
		JSONObject object = new JSONObject();
		// If building the JSON fails, setData is skipped and the push below is still sent,
		// carrying no action or alert.
		try {
			object.put("action", "com.aidianbang.NEW_CIRCLE_PUSH");
			object.put("alert", msg);
			push.setData(object);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		push.sendInBackground(new SendCallback() {
			@Override
			public void done(AVException e) {
				
			}
		});
	}
	
	public void onCircleCMD(String msg) {
		Log.e("msg", msg);
		// Builds a command addressed to the current user with the sender set to "SYSTEM" and the
		// text carried in the msg attribute.
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody("com.aidianbang.NEW_CIRCLE_PUSH");
		cmdMsg.setReceipt(UserService.getCurrentUserId());
		cmdMsg.setFrom("SYSTEM");
		cmdMsg.setAttribute("msg", msg);
		cmdMsg.addBody(cmdBody);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	
	public void onAddGroupMember(String groupId, String invitedMembers, String inviter,String memberId,String groupName,boolean isCompany) {//群组添加成员
		// 透传给其他的人
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		String action;
		// isCompany chooses both the command action and the gray-line type further down: the
		// company action goes with type 3, the group action with type 0.
		if (isCompany) {
			action= "com.aidianbang.NEW_COMPANY_MEMBER_ADD";
		}else{
			action= "com.aidianbang.NEW_GROUP_MEMBER_ADD";
		}
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(groupId);
		cmdMsg.setFrom("SYSTEM");
		// saveGroupGrayMsg reads only members and inviter; memberId and groupName travel on the
		// message for its receivers.
		cmdMsg.setAttribute("members", invitedMembers);
		cmdMsg.setAttribute("inviter", inviter);
		cmdMsg.setAttribute("memberId", memberId);
		cmdMsg.setAttribute("groupName", groupName);
		cmdMsg.setAttribute("type", 1);
		cmdMsg.addBody(cmdBody);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
		// After sending, the same message object is reused to write the local gray line, whose
		// group id comes from its receipt.
		if (isCompany) {
			saveGroupGrayMsg(cmdMsg, 3);
		}else{
			saveGroupGrayMsg(cmdMsg, 0);
		}
	}
	
	public void onExitGroupMember(String groupId, String invitedMembers, String inviter,boolean isCompany) {//群组删除成员
		// 透传给其他的人
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		String action;
		if (isCompany) {
			action= "com.aidianbang.NEW_COMPANY_MEMBER_DELETE";
		}else{
			action= "com.aidianbang.NEW_GROUP_MEMBER_DELETE";
		}
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(groupId);
		cmdMsg.setFrom("SYSTEM");
		cmdMsg.setAttribute("members", invitedMembers);
		cmdMsg.setAttribute("inviter", inviter);
		cmdMsg.setAttribute("type", 1);
		cmdMsg.addBody(cmdBody);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
		// Type 2 marks a company departure; type 1 marks a group departure or removal.
		if (isCompany) {
			saveGroupGrayMsg(cmdMsg, 2);
		}else{
			saveGroupGrayMsg(cmdMsg, 1);
		}
	}
	
	public void pushFolderToMember(String member,String msg) {//推送收藏夹给组内的成员
	
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody("com.aidianbang.PUSH_FOLDER");
		cmdMsg.setReceipt(member);
		cmdMsg.setFrom(UserService.getCurrentUserId());
		cmdMsg.setAttribute("msg",msg);
		// With the GroupChat chat type, the member argument is used as a group receipt.
		cmdMsg.setChatType(EMMessage.ChatType.GroupChat);
		cmdMsg.addBody(cmdBody);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
		DebugUtils.printLogE("==send", "send push message");
		
	}
	
	/**
	 * Builds Chinese text from the message's attributes: with inviter "A", members "B" and type 0,
	 * the saved line reads "A邀请B加入了群组". A missing members attribute falls back to "Ta", and for
	 * types 1 and 3 an empty inviter selects the shorter wording. Any type outside 0 to 3 leaves
	 * content empty, saves nothing and only logs.
	 */
	public void saveGroupGrayMsg(EMMessage message,int type) {// 保存灰色条目
		String content = "";
		String groupId = message.getTo();
		String members = message.getStringAttribute("members", "Ta");
		String inviter = message.getStringAttribute("inviter", "");
		switch (type) {
		case 0:// 添加成员
			message.getFrom();
			content = inviter + "邀请" + members + "加入了群组";
			saveGroupGray(groupId, "SYSTEM", content);
			break;
		case 1:// 删除成员
			if(StringUtils.isEmpty(inviter) ){
				content = members + "退出了群组";
			}else{
				content = inviter + "把" + members + "移出了群组";
			}
			saveGroupGray(groupId, "SYSTEM", content);
			break;
			
		case 2:// 公司删除成员
			content = members + "离开了企业";
			saveGroupGray(groupId, "SYSTEM", content);
			break;

		case 3:// 公司添加成员
			if(StringUtils.isEmpty(inviter) ){
				content = members + "加入了企业";
			}else{
				content = inviter + "邀请" + members + "加入了企业";
			}
			
			saveGroupGray(groupId, "SYSTEM", content);
			
			break;
		}
		DebugUtils.printLogE("==save", content);
	}
	
	public static void saveGroupGray(String groupId, String fromId,String content) {
		// Created as a received message and saved locally, never sent; the random UUID makes every
		// line a distinct message.
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom(fromId);
		message.setReceipt(groupId);
		message.setAttribute("type", 1);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setMsgId(UUID.randomUUID().toString());
		message.setMsgTime(System.currentTimeMillis());
		EMTextMessageBody textBody = new EMTextMessageBody(content);
		message.addBody(textBody);
		EMClient.getInstance().chatManager().saveMessage(message);
    	 // Fetched after saveMessage, so the conversation already holds the new line when it is
    	 // marked read, which keeps gray lines out of the unread count.
    	 EMConversation conversation=EMClient.getInstance().chatManager().getConversation(groupId);
 		conversation.markMessageAsRead(message.getMsgId());
	}
	
	public void saveGrayMsg(String touserId,String content){//保存灰色消息
		// One-to-one counterpart of saveGroupGray: the line appears to come from touserId, is not
		// marked read, and has no chat type or receipt set.
		EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		message.setFrom(touserId);
		message.setAttribute("type", 1);
		EMTextMessageBody textBody = new EMTextMessageBody(content);
		message.addBody(textBody);
        message.setMsgId(UUID.randomUUID().toString());
        message.setMsgTime(System.currentTimeMillis());
        EMClient.getInstance().chatManager().getConversation(touserId);
		EMClient.getInstance().chatManager().saveMessage(message);
	}
	
	/**
	 * The callback is attached as the message status callback, so callers learn how sending the
	 * command turned out.
	 */
	public void sendCMDMsg(String fromUserNickname,String touserId,String action,EMCallBack callback) {//发送CMD消息
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(touserId);
		cmdMsg.setAttribute("nickname",fromUserNickname);
		cmdMsg.addBody(cmdBody);
		cmdMsg.setMessageStatusCallback(callback);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	
	public void sendSysMsg(String touserId,String content){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("touserId", touserId);
		params.put("msg", content);
		// Same cloud function as onNewSysMsg but aimed at any user; the empty callback throws the
		// result away.
		AVCloud.callFunctionInBackground("sendSysMsg", params,new FunctionCallback<Object>() {
			@Override
			public void done(Object result, AVException e) {
				
			}
		});
	}
	/**
	 * Adds a time attribute to the plain command; here action comes before time, the reverse of
	 * sendCMDMsg_ADDOrderIdAndTime.
	 */
	public void sendCMDMsg_ADDTime(String fromUserNickname,String touserId,String action,String time,EMCallBack callback){//发送CMD消息，包含有时间的字段
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(touserId);
		cmdMsg.setAttribute("nickname",fromUserNickname);
		cmdMsg.setAttribute("time", time);
		cmdMsg.addBody(cmdBody);
		cmdMsg.setMessageStatusCallback(callback);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	public void sendCMDMsg_ADDOrderId(String orderId,String fromUserNickname,String touserId,String action,EMCallBack callback){//发送CMD消息,包含有orderId
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(touserId);
		cmdMsg.setAttribute("nickname",fromUserNickname);
		cmdMsg.setAttribute("orderId", orderId);
		cmdMsg.addBody(cmdBody);
		cmdMsg.setMessageStatusCallback(callback);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	/**
	 * Carries both orderId and time; the arguments run orderId, nickname, target, time, action.
	 */
	public void sendCMDMsg_ADDOrderIdAndTime(String orderId,String fromUserNickname,String touserId,String time,String action,EMCallBack callback){//发送CMD消息，包含有orderId和时间
		EMMessage cmdMsg = EMMessage.createSendMessage(EMMessage.Type.CMD);
		EMCmdMessageBody cmdBody = new EMCmdMessageBody(action);
		cmdMsg.setReceipt(touserId);
		cmdMsg.setAttribute("nickname",fromUserNickname);
		cmdMsg.setAttribute("orderId", orderId);
		cmdMsg.setAttribute("time", time);
		cmdMsg.addBody(cmdBody);
		cmdMsg.setMessageStatusCallback(callback);
		EMClient.getInstance().chatManager().sendMessage(cmdMsg);
	}
	
}
