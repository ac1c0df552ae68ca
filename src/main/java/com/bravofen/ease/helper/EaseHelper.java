/*
 * Connects the Hyphenate chat SDK to the app through one lazily created singleton. init builds
 * chat options from EaseModel settings, initializes EaseUI once, installs the settings and
 * notification providers, and registers the connection, message, group and incoming-call
 * listeners. Incoming command messages update company, group and feed state through
 * MolianContactManager, MLCache, the shared fields of MLApplication and EventBus posts; ordinary
 * messages become status-bar notifications when no activity is in front. Group and blacklist data
 * are fetched on worker threads, guarded by in-progress and synced flags that are mirrored in
 * EaseModel. logout ends any call, logs out of the SDK and, on success, calls reset so the next
 * login starts from unsynced state.
 */
package com.bravofen.ease.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.RefreshCallback;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.EMMessageListener;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;
import com.hyphenate.easeui.domain.EaseUser;
import com.hyphenate.easeui.model.EaseNotifier;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;
import com.bravofen.R;
import com.bravofen.base.MLApplication;
import com.bravofen.base.MLCache;
import com.bravofen.base.MLContext;
import com.bravofen.base.MolianContactManager;
import com.bravofen.ease.domain.InviteMessage;
import com.bravofen.ease.domain.InviteMessgeDao;
import com.bravofen.ease.domain.RobotUser;
import com.bravofen.ease.receiver.CallReceiver;
import com.bravofen.ease.ui.ChatActivity;
import com.bravofen.ease.ui.VoiceCallActivity;
import com.bravofen.ease.utils.PreferenceManager;
import com.bravofen.model.Company;
import com.bravofen.model.MLUser;
import com.bravofen.model.message.MsgCompany;
import com.bravofen.model.message.MsgGroup;
import com.bravofen.model.message.MsgUser;
import com.bravofen.service.UserService;
import com.bravofen.ui.Login;
import com.bravofen.ui.MainActivity;
import com.bravofen.ui.MessageSetting;
import com.bravofen.ui.NewMsgApplyActivity;
import com.bravofen.ui.Splash;
import com.bravofen.util.DebugUtils;
import com.bravofen.util.StringUtils;
import com.bravofen.util.ToolKits;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Demo helper class
 * 
 */
public class EaseHelper {

	protected static final String TAG = "EaseHelper";

	/**
	 * Assigned only inside the guarded branch of init; getNotifier, the providers, pushActivity
	 * and popActivity all go through it, so init must have completed that branch before they are
	 * used.
	 */
	private EaseUI easeUI;

	/**
	 * 是否正在音频/视频通话
	 */
	public boolean isVoiceCalling;
	/**
	 * getLaunchIntent reads this flag and isVoiceCalling, and sends a tapped notification to
	 * VoiceCallActivity while either one is true.
	 */
	public boolean isVideoCalling;
	/**
	 * EMEventListener
	 */	
	protected EMMessageListener eventListener = null;
	
	/**
	 * contact list in cache
	 */
	private Map<String, EaseUser> contactList;
	
	private Map<String, RobotUser> robotList;	
	/**
	 * constructor
	 */
	private EaseHelper() {
	}

	/**
	 * Lazily created singleton; the constructor is private, so getInstance is the only way to
	 * obtain the object.
	 */
	private static EaseHelper instance = null;

	/**
	 * Synchronized so that two threads calling this for the first time at once still end up
	 * sharing one instance.
	 */
	public synchronized static EaseHelper getInstance() {
		if (instance == null) {
			instance = new EaseHelper();
		}
		return instance;
	}
	
	/**
	 * HuanXin sync contact nofity listener
	 */
	private List<DataSyncListener> syncContactsListeners;

	/**
	 * HuanXin sync blacklist nofity listener
	 */
	private List<DataSyncListener> syncBlackListListeners;
	private boolean alreadyNotified = false;
	
	/**
	 * Cached copy of the current user name; getCurrentUsernName fills it from demoModel when it is
	 * null.
	 */
	private String username;
	private Context appContext;
	private CallReceiver callReceiver;

	private EaseModel demoModel = null;
	/**
	 * Set by registerGroupAndContactListener so the group listener is added only once per login;
	 * reset clears it.
	 */
	private boolean isGroupAndContactListenerRegisted;
	/**
	 * init helper 
	 * 
	 * @param context
	 *            application context
	 */
	public void init(Context context) {

		// The model is created on every call, even when the rest of init is skipped, and it has to
		// exist before initChatOptions because that method reads its settings.
		demoModel = new EaseModel(context);

		EMOptions options = initChatOptions();

		// only initialize once
		if(EaseUI.getInstance().init(context, options) && !MLApplication.isHXInit){
			DebugUtils.printLogE("==init","init EaseHelper");
			// Setting the application-wide flag keeps a later call from repeating this setup, even
			// if EaseUI.init returns true again.
			MLApplication.isHXInit = true;
			// appContext must be set before setGlobalListeners, which registers the call receiver
			// on it, and before any provider callback builds intents with it.
			appContext = context;

			//debug mode, you'd better set it to false, if you want release your App officially.
			EMClient.getInstance().setDebugMode(false);
			//get easeui instance
			easeUI = EaseUI.getInstance();
			//to set user's profile and avatar
			setEaseUIProviders();
			//initialize preference manager
			PreferenceManager.init(context);
			//register global listeners
			setGlobalListeners();

			inviteMessgeDao = new InviteMessgeDao(appContext);
			broadcastManager = LocalBroadcastManager.getInstance(appContext);

			// The adaptive video encoding choice stored in the model is applied to the SDK's video
			// call helper once, at start-up.
			EMClient.getInstance().callManager().getVideoCallHelper().setAdaptiveVideoFlag(getModel().isAdaptiveVideoEncode());
		}else{
			DebugUtils.printLogE("==init","notttt init");
		}
	}

	/**
	 * Builds the SDK options from the model: invitations need manual acceptance, read acks are on
	 * and delivery acks are off, and an optional custom server is set, followed by the chatroom,
	 * exit-group and group-invitation choices.
	 */
	private EMOptions initChatOptions(){
		Log.d(TAG, "init HuanXin Options");

		EMOptions options = new EMOptions();
		options.setAcceptInvitationAlways(false);
		// set if you need read ack
		options.setRequireAck(true);
		// set if you need delivery ack
		options.setRequireDeliveryAck(false);

		// set custom servers, commonly used in private deployment
		if(demoModel.isCustomServerEnable()){
			if(demoModel.getRestServer()!=null && demoModel.getIMServer()!= null){
				options.setRestServer(demoModel.getRestServer());
				options.setIMServer(demoModel.getIMServer());
				// A value of the form name:1234 is split so that the IM server becomes name and
				// the port becomes 1234; a value without a colon is passed through unchanged.
				if(demoModel.getIMServer().contains(":")){
					options.setIMServer(demoModel.getIMServer().split(":")[0]);
					options.setImPort(Integer.valueOf(demoModel.getIMServer().split(":")[1]));
				}
			}
		}
		//you need to set it when allow group owner leave
		options.allowChatroomOwnerLeave(getModel().isChatroomOwnerLeaveAllowed());
		//set Delete messages when exit group
		options.setDeleteMessagesAsExitGroup(getModel().isDeleteMessagesAsExitGroup());
		//you need to set it,when you allow group membere invite other people join group
		options.setAutoAcceptGroupInvitation(getModel().isAutoAcceptGroupInvitation());
		return options;
	}
	
	protected void setEaseUIProviders() {
		// Each callback reads the current value from demoModel, so a changed setting takes effect
		// without installing the provider again.
		easeUI.setSettingsProvider(new EaseUI.EaseSettingsProvider() {
			
			@Override
			public boolean isSpeakerOpened() {
				return demoModel.getSettingMsgSpeaker();
			}
			
			@Override
			public boolean isMsgVibrateAllowed(EMMessage message) {
				return demoModel.getSettingMsgVibrate();
			}
			
			@Override
			public boolean isMsgSoundAllowed(EMMessage message) {
				return demoModel.getSettingMsgSound();
			}
			
			@Override
			public boolean isMsgNotifyAllowed(EMMessage message) {
				// A null message asks only about the global notification switch; the quiet-hours,
				// blocked-group and message-type checks below need a real message.
				if (message == null) {
					return demoModel.getSettingMsgNotification();
				}
				if (!demoModel.getSettingMsgNotification()){
					return  false;
				}
				//勿扰时段不提示
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY), start = MLContext.getBorederTimeMessage(MessageSetting.MESSAGE_BORDER_START), end = MLContext.getBorederTimeMessage(MessageSetting.MESSAGE_BORDER_END);
				if (MLContext.getMessage(MessageSetting.MESSAGE_BORDER) && (start <= end ? hour >= start && hour < end : hour >= start || hour < end)) {
					return false;
				}
				//为屏蔽的群消息不提示
				if (message.getChatType() == EMMessage.ChatType.GroupChat &&
						MLCache.isBlockGroup(message.getTo())){
					return false;
				}
				//透传消息不提示通知
				if (message.getIntAttribute("type", 0) == 1){
					return false;
				}
				boolean isTure = true;
				switch (1) {
					case 1://选中的人不通知
						String chatUsename = null;
						List<String> notNotifyIds = null;
						// get user or group id which was blocked to show message notifications
						if (message.getChatType() == EMMessage.ChatType.Chat) {
							chatUsename = message.getFrom();
						} else {
							chatUsename = message.getTo();
						}

						if (notNotifyIds == null || !notNotifyIds.contains(chatUsename)) {
							isTure = true;
						} else {
							isTure = false;
						}
						break;
				}
				return isTure;
			}
		});
		//set notification info provider
		easeUI.getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
			
			@Override
			public String getTitle(EMMessage message) {
				//you can update title here
				return null;
			}
			
			@Override
			public int getSmallIcon(EMMessage message) {
				//you can update icon here
				return R.drawable.icon_logo;
			}
			
			@Override
			public String getDisplayedText(EMMessage message) {
				// be used on notification bar, different text according the message type.
				String ticker = EaseCommonUtils.getMessageDigest(message, appContext);
				DebugUtils.printLogE("收到消息","getDisplayedText:"+ticker);
				Intent intent;
				if(message.getType() == EMMessage.Type.TXT){
					// Any bracketed run of two or three characters in text messages is replaced
					// with one fixed emoticon label, so "ok[abc]" becomes "ok[表情]", while "[a]"
					// and "[abcd]" stay as they are.
					ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
				}
				//收到消息通知
				String nickname = MLCache.getNickById(message.getFrom());
				// This broadcast goes out each time notification text is built, before the
				// nickname lookup.
				intent = new Intent().setAction("message_single_accept");
				appContext.sendBroadcast(intent);
				// Uses the cached nickname when there is one and the raw sender id otherwise. An
				// @-mention of the current user is shown through the at_your_in_group format
				// string, and every other message is shown as "sender: text".
				if (!StringUtils.isEmpty(nickname)){
					String at = null;
					if (EaseAtMessageHelper.get().isAtMeMsg(message)){
						DebugUtils.printLogE("atatttttt");
						at = String.format(appContext.getString(R.string.at_your_in_group), nickname);
					}else{
						DebugUtils.printLogE("ticker");
						at = nickname+": "+ticker;
					}
					return at;
				}else{
					//没有昵称时显示发送者id
					String at = null;
					if (EaseAtMessageHelper.get().isAtMeMsg(message)){
						DebugUtils.printLogE("atatttttt form");
						at = String.format(appContext.getString(R.string.at_your_in_group), message.getFrom());
					}else{
						DebugUtils.printLogE("ticker");
						at = message.getFrom()+": "+ticker;
					}
					return at;
				}
			}
			
			@Override
			public String getLatestText(EMMessage message, int fromUsersNum, int messagesNum) {
				// here you can customize the text.
				if (!message.getFrom().equals("new_msg_apply")&&!message.getFrom().equals("new_msg_notify")&&!message.getFrom().equals("new_mission_apply"))
					return fromUsersNum + "个朋友，发来了" + messagesNum + "条消息";
				return getDisplayedText(message);
			}
			
			@Override
			public Intent getLaunchIntent(EMMessage message) {
				// you can set what activity you want display when user click the notification
				Intent intent;
				DebugUtils.printLogE("click","from:"+message.getFrom());

				// When MainActivity has no live instance the app is restarted through Splash, and
				// sender-specific routing is skipped.
				if (MainActivity.getInstance()==null){
					intent = new Intent(appContext, Splash.class);
				}else if (message.getFrom().equals("new_msg_apply")) {
					DebugUtils.printLogE("click","from:NEW_MSG_APPLY");
					intent = new Intent(appContext, NewMsgApplyActivity.class);
					// open new message
				} else if (message.getFrom().equals("new_msg_notify")) {
					DebugUtils.printLogE("click","from:NEW_MSG_NOTIFY");
					//打开系统通知
					intent = new Intent(appContext, ChatActivity.class);
					intent.putExtra("chatType", 1);
					String userId = message.getFrom();
					intent.putExtra("userId", userId);
					intent.putExtra("nickName", MLCache.getNickById(userId));
					intent.putExtra("avatar", MLCache.getAvatarById(userId));
				}else if (message.getFrom().equals("new_mission_apply")) {
					DebugUtils.printLogE("click","from:NEW_MISSION_APPLY");
					intent = new Intent(appContext, NewMsgApplyActivity.class).putExtra("type", 1);
					// open application notice
				} else {
					DebugUtils.printLogE("click","from:chat");
					intent = new Intent(appContext, ChatActivity.class);
					// During a voice or video call the tap returns to the call screen instead of
					// opening a chat.
					if(isVideoCalling){
						intent = new Intent(appContext, VoiceCallActivity.class);
					}else if(isVoiceCalling){
						intent = new Intent(appContext, VoiceCallActivity.class);
					}else{
						// chatType extra: 1 for one-to-one chats, keyed by sender; 2 for group
						// chats and 3 for any other type, both keyed by the getTo() id.
						EMMessage.ChatType chatType = message.getChatType();
						if(chatType == EMMessage.ChatType.Chat){ // 单聊信息
							intent.putExtra("chatType", 1);
							String userId = message.getFrom();
							intent.putExtra("userId", userId);
							intent.putExtra("nickName", MLCache.getNickById(userId));
							intent.putExtra("avatar", MLCache.getAvatarById(userId));
						}else{ // 群聊信息
							//message.getTo()为群聊id
							String userId = message.getTo();
							intent.putExtra("userId", userId);
							intent.putExtra("nickName", MLCache.getNickById(userId));
							intent.putExtra("avatar", MLCache.getAvatarById(userId));
							if(chatType == EMMessage.ChatType.GroupChat){
								intent.putExtra("chatType", 2);
							}else{
								intent.putExtra("chatType", 3);
							}

						}
					}
				}
				
				
				return intent;
			}
		});
		
	}
	/**
	 * set global listener
	 */
	protected void setGlobalListeners(){
		// The sync listener lists are created here, and the notify methods iterate over them, so
		// those methods depend on init having run this.
		syncGroupsListeners = new ArrayList<DataSyncListener>();
		syncContactsListeners = new ArrayList<DataSyncListener>();
		syncBlackListListeners = new ArrayList<DataSyncListener>();
		
		// The synced flags are loaded from persisted model values, so a sync that finished in an
		// earlier session is not repeated on connect.
		isGroupsSyncedWithServer = demoModel.isGroupsSynced();
		isContactsSyncedWithServer = demoModel.isContactSynced();
		isBlackListSyncedWithServer = demoModel.isBacklistSynced();
		
		// create the global connection listener
		connectionListener = new EMConnectionListener() {

			@Override
			public void onDisconnected(int error) {
				// 207: account removed, 206: logged in on another device
				if (error == 207) {
					onCurrentAccountRemoved();
				} else if (error == 206) {
					onConnectionConflict();
				}
			}

			@Override
			public void onConnected() {
				// in case group and contact were already synced, we supposed to notify sdk we are ready to receive the events
				if(isGroupsSyncedWithServer && isContactsSyncedWithServer){				 
					EMLog.d(TAG, "group and contact already synced with servre");
				}else{
					if(!isGroupsSyncedWithServer){
						asyncFetchGroupsFromServer(null);
					}
					
					if(!isContactsSyncedWithServer){
					}
					
					if(!isBlackListSyncedWithServer){
						asyncFetchBlackListFromServer(null);
					}
				}
			}
		};
		
		// The filter uses the SDK's incoming-call broadcast action. The CallReceiver is created
		// once and reused if this method runs again.
		IntentFilter callFilter = new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction());
		if(callReceiver == null){
			callReceiver = new CallReceiver();
		}
		
		//register incoming call receiver
		appContext.registerReceiver(callReceiver, callFilter);
		//register connection listener
		EMClient.getInstance().addConnectionListener(connectionListener);
		//register group and contact listener, you need register when login
		registerGroupAndContactListener();
		//register message event listener
		registerEventListener();
	}

	/**
	 * 透传消息的广播接收者
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DebugUtils.printLogE("==action","收到透传消息");
			String hxId = intent.getStringExtra("msgid");
			EMMessage messageCMD = intent.getParcelableExtra("message");

			EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) messageCMD.getBody();
			String action = cmdMsgBody.action();

			try {
				messageCMD.getStringAttribute("a");
			} catch (HyphenateException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 注册消息监听,透传的消息会来到这个地方
	 */
	protected void registerEventListener() {
		eventListener = new EMMessageListener() {
			private BroadcastReceiver broadCastReceiver = null;

			@Override
			public void onMessageReceived(List<EMMessage> messages) {
				// Parsing for @-mentions runs before the notification loop, so the notifier's
				// isAtMeMsg check sees the result for these messages.
				EaseAtMessageHelper.get().parseMessages(messages);
				for (EMMessage message : messages) {
					EMLog.d(TAG, "onMessageReceived id : " + message.getMsgId());
					// in background, do not refresh UI, notify it in notification bar
					if (!easeUI.hasForegroundActivies()) {
						getNotifier().onNewMsg(message);
					}
				}
			}

			@Override
			public void onCmdMessageReceived(List<EMMessage> messages) {
				for (EMMessage message : messages) {
					EMLog.d(TAG, "receive command message");
					//get message body
					EMCmdMessageBody cmdMsgBody = (EMCmdMessageBody) message.getBody();
					final String action = cmdMsgBody.action();

					Log.e("==shou","收到透传消息");
					EMMessage messageCMD = message;
					DebugUtils.printLogE("==!!====","收到透传消息");
					DebugUtils.printLogE("==action==","action: "+action);

					EMClient.getInstance().chatManager().getMessage(messageCMD.getMsgId());

					DebugUtils.printLogE("===.getFrom()",message.getFrom());
					DebugUtils.printLogE("===.getTo()",message.getTo());
					DebugUtils.printLogE("===.getUserName()",message.getUserName());
					DebugUtils.printLogE("===.members()",message.getStringAttribute("members", ""));
					DebugUtils.printLogE("===.inviter()",message.getStringAttribute("inviter", ""));

					// Each action string is compared exactly; an action that matches none of the
					// branches skips to the toast broadcast at the end of the loop.
					if (action.equals("com.aidianbang.NEW_GROUP_MEMBER_ADD")) {
						//群成员新增
						MolianContactManager.getInstance().saveGroupGrayMsg(messageCMD, 0);
					} else if (action.equals("com.aidianbang.NEW_GROUP_MEMBER_DELETE")) {
						//群成员退出，或被移除。
						MolianContactManager.getInstance().saveGroupGrayMsg(messageCMD, 1);
					} else if (action.equals("com.aidianbang.NEW_COMPANY_MEMBER_ADD")) {
						//公司新人加入添加聊天消息，并清空通讯录和公司列表的数据
						DebugUtils.printLogE("==action","action:有人加入公司");

						MolianContactManager.getInstance().saveGroupGrayMsg(messageCMD, 3);
						// The cached company and contact lists are emptied so that later screens
						// load them again after membership changes.
						MLApplication.companyList.clear();
						MLApplication.contactList.clear();
						// The cached staff count is raised by one only when the current user is
						// the founder of the cached company.
						if (MLCache.getMyCompany() != null && MLCache.getMyCompany().getFounder().getObjectId().equals(UserService.getCurrentUserId())){
							int count = MLApplication.company.getStaffCount()+ 1;
							MLApplication.company.setStaffCount(count);
						}

						// When the new member is the current user, the user object is refreshed
						// first so that getCompany returns the new company, and that company is
						// then fetched by id. MsgCompany(295) is posted only after it has been
						// saved to MLApplication and MLCache.
						if (message.getStringAttribute("memberId", "").equals(UserService.getCurrentUserId())){ //我被加入
							DebugUtils.printLogE("==action","action:我我我");

							/**
							 * 把自己的公司数据先更新
							 * 再发送信息
							 */
							UserService.getCurrentUser().refreshInBackground(new RefreshCallback<AVObject>() {
								@Override
								public void done(AVObject avObject, AVException e) {
									if (e == null){
										// After a successful refresh with no company linked, the
										// user only sees a toast asking for a restart, and no
										// event is posted.
										if (UserService.getCurrentUser().getCompany() == null){
											ToolKits.toast(appContext, "获取企业失败，请重启软件");
											DebugUtils.printLogE("getCompany","company is null");
										}else{
											AVQuery<Company> companyAVQuery = new AVQuery<Company>("Company");
											companyAVQuery.getInBackground(UserService.getCurrentUser().getCompany().getObjectId(), new GetCallback<Company>() {
												@Override
												public void done(Company company, AVException e) {
													if (e == null) {
														MLApplication.company = company;
														MLCache.saveCompany(company);
														DebugUtils.printLogE("getCompany", "加入company:" + MLCache.getMyCompany());
														DebugUtils.printLogE("============on如果自己被加");
														MsgCompany msgCompany = new MsgCompany(295);
														EventBus.getDefault().post(msgCompany);
													}else{
														ToolKits.toast(appContext, "网络错误：" + e.getMessage());
														DebugUtils.printLogE("getCompany", "网络错误:" + e.getMessage());
													}
												}

											});

										}

									}else {
										DebugUtils.printLogE("refreshInBackground", "网络错误:" + e.getMessage());
									}
								}
							});
						} else {
							DebugUtils.printLogE("==memberId",message.getStringAttribute("memberId", ""));
						}
					}else if (action.equals("com.aidianbang.NEW_COMPANY_MEMBER_DELETE")) {
						//公司成员退出或被移除，清空通讯录和公司列表的数据
						DebugUtils.printLogE("==action","action:有人退出公司");

						MolianContactManager.getInstance().saveGroupGrayMsg(messageCMD, 2);
						MLApplication.companyList.clear();
						MLApplication.contactList.clear();

						DebugUtils.printLogE("==mlApp","MLApplication.companyList:"+MLApplication.companyList+" contactList:"+contactList);
						// The cached staff count is lowered here for every removal, without the
						// founder check used on the add path.
						int count = MLApplication.company.getStaffCount()- 1;
						MLApplication.company.setStaffCount(count);

						// When the removed member is the current user, the company is cleared from
						// MLCache, the user object and MLApplication; the identity is set to 0 and
						// both a company event and a user event are posted.
						if (message.getStringAttribute("memberId", "").equals(UserService.getCurrentUserId())){ //我被移除
							DebugUtils.printLogE("==action","action:我我我");

							MLCache.saveCompany(null);

							UserService.getCurrentUser().setCompany(null);

							MLApplication.company = null;
							DebugUtils.printLogE("getCompany", "离职company:" + MLCache.getMyCompany());
							DebugUtils.printLogE("============on如果自己被离职");
							MsgCompany msgCompany = new MsgCompany(295);
							EventBus.getDefault().post(msgCompany);

							MLContext.saveIdentify(0);
							MsgUser msgUser = new MsgUser(295);
							EventBus.getDefault().post(msgUser);
						}
					}else if (action.equals("com.aidianbang.PUSH_FOLDER")){//文件夹刷新透传，显示在消息中心
						DebugUtils.printLogE("==action","action:收到文件夹推送");
						/**
						 * 不要提醒自己
						 * 并且不能一次收多次
						 */
						if (MLCache.getMyCompany() != null && MLCache.getMyCompany().getFounder() != null &&!UserService.getCurrentUserId().equals(MLCache.getMyCompany().getFounder().getObjectId())&&!isReceiveFolderPush) {
							Intent intent = new Intent();
							intent.setAction("action_company_folder_refresh");
							appContext.sendBroadcast(intent);
							isReceiveFolderPush = true;
							Map<String, Object> paramsToMem = new HashMap<>();
							paramsToMem.put("touserId", UserService.getCurrentUserId());
							paramsToMem.put("from", "new_msg_notify");
							paramsToMem.put("msg", message.getStringAttribute("msg", ""));
							// The "sendSysMsg" cloud function is asked to send the current user a
							// system message from "new_msg_notify" carrying the push's "msg" text.
							// The flag is cleared in the callback whether or not e is null.
							AVCloud.callFunctionInBackground("sendSysMsg", paramsToMem, new FunctionCallback<Object>() {
								@Override
								public void done(Object object, AVException e) {
									isReceiveFolderPush = false;
								}
							});
						}
					} else if (action.equals("com.aidianbang.NEW_CIRCLE_PUSH")) {
						//新动态
						DebugUtils.printLogE("==action","action:关注的人发了动态");

						MolianContactManager.getInstance().onNewCircle();

					} else if (action.equals("com.aidianbang.NEW_WEB_PUSH")) {
						//不用处理
						DebugUtils.printLogE("==action","收到网页端的透传不处理");

					}
					EMLog.d(TAG, String.format("透传消息：action:%s,message:%s", action,
							message.toString()));

					String cmdParam = appContext.getString(R.string.receive_the_passthrough);
					final String str = cmdParam +action;
					IntentFilter cmdFilter = new IntentFilter("easemob.demo.cmd.toast");
				    // The receiver for the toast action is created and registered once per
				    // listener instance, on the first command message; the broadcast below is
				    // still sent for every command message.
				    if(broadCastReceiver == null){
				    	broadCastReceiver = new BroadcastReceiver(){
					    	@Override
					    	public void onReceive(Context context, Intent intent) {
					    	}
				    	};
				    	appContext.registerReceiver(broadCastReceiver, cmdFilter);
				    }
				    Intent broadcastIntent = new Intent("easemob.demo.cmd.toast");
				    broadcastIntent.putExtra("cmd_value", str);
				    appContext.sendBroadcast(broadcastIntent,null);

					EMLog.d(TAG, String.format("Command：action:%s,message:%s", action,
							message.toString()));
				}
			}

			@Override
			public void onMessageReadAckReceived(List<EMMessage> messages) {
				
			}

			@Override
			public void onMessageDeliveryAckReceived(List<EMMessage> message) {
			}

			@Override
			public void onMessageChanged(EMMessage message, Object change) {
				
			}
		};
		EMClient.getInstance().chatManager().addMessageListener(eventListener);
	}

	public interface DataSyncListener {
		/**
		 * data sync complete callback
		 * 
		 * @param success
		 *            true：data sync successful，false: failed to sync data ,
		 */
		void onSyncComplete(boolean success);
	}

	/**
	 * logout
	 * 	
	 * @param unbindDeviceToken
	 *            whether you need unbind your device token
	 * @param callback
	 *            callback
	 */
	public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
		// Any active call is ended before the SDK logout starts.
		endCall();
		EMClient.getInstance().logout(unbindDeviceToken, new EMCallBack() {

			@Override
			public void onSuccess() {
				// Local sync state is reset only after a successful logout. On error the flags
				// stay as they were and the error is passed through to the caller's callback, if
				// one was given.
				reset();
				if (callback != null) {
					callback.onSuccess();
				}

			}

			@Override
			public void onProgress(int progress, String status) {
				if (callback != null) {
					callback.onProgress(progress, status);
				}
			}

			@Override
			public void onError(int code, String message) {
				if (callback != null) {
					callback.onError(code, message);
				}
			}
		});
	}

	public EaseNotifier getNotifier(){
		return easeUI.getNotifier();
	}

	public EaseModel getModel(){
		return demoModel;
	}
	   
	/**
	 * set current username
	 */
	public void setCurrentUserName(String username){
		this.username = username;
		demoModel.setCurrentUserName(username);
	}
	
    /**
     * get current user's id
     */
    public String getCurrentUsernName(){
		// Falls back to the name the model persisted, so the value is available after a restart
		// before setCurrentUserName is called.
		if(username == null){
			username = demoModel.getCurrentUsernName();
		}
		
    	return username;
    }

	public boolean isLoggedIn() {
		// The fetch threads check this after the server returns, to detect a logout that happened
		// while they were waiting.
		return EMClient.getInstance().isLoggedInBefore();
	}
	
	public void setRobotList(Map<String, RobotUser> robotList) {
		this.robotList = robotList;
	}
	 
	/**
	 * Any exception from the call manager, including the case where no call is active, is printed
	 * and swallowed so logout can continue.
	 */
	void endCall() {
		try {
			EMClient.getInstance().callManager().endCall();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 是否已经sync过group
	 */
	private boolean isGroupsSyncedWithServer = false;
	
	/**
	 * 是否已经sync黑名单
	 */
	private boolean isBlackListSyncedWithServer = false;
	
	/**
	 * 是否已经sync联系人
	 */
	private boolean isContactsSyncedWithServer = false;
	
	/**
	 * 如果正在sync data的标识
	 */
	private boolean isSyncingGroupsWithServer = false;
	/**
	 * Set while a folder-push system message is being sent; the cloud callback clears it.
	 */
	private boolean isReceiveFolderPush = false;
	private boolean isSyncingContactsWithServer = false;
	private boolean isSyncingBlackListWithServer = false;
			
	private List<DataSyncListener> syncGroupsListeners;
    
	private EMConnectionListener connectionListener;

	private LocalBroadcastManager broadcastManager;
	/**
	 * sync groups from server
	 * 
	 * @param callback
	 */
	public synchronized void asyncFetchGroupsFromServer(final EMCallBack callback){
		// Synchronized check-and-set: a second call made while a fetch is running returns at once,
		// and its callback is never invoked.
		if(isSyncingGroupsWithServer){
			return;
		}
		
		isSyncingGroupsWithServer = true;
		
		// The server request blocks, so it runs on a new thread. Listeners and callbacks are
		// therefore called on that thread and not on the UI thread.
		new Thread(){
			@Override
			public void run(){
				try {
					EMClient.getInstance().groupManager().getJoinedGroupsFromServer();
					
					//in case that logout already before server returns, we should return immediately
					if(!isLoggedIn()){
						isGroupsSyncedWithServer = false;
						isSyncingGroupsWithServer = false;
						noitifyGroupSyncListeners(false);
						return;
					}
					
					// The synced state is persisted so that onConnected and the next start-up can
					// skip this fetch.
					demoModel.setGroupsSynced(true);
					
					isGroupsSyncedWithServer = true;
					isSyncingGroupsWithServer = false;
					
					//notify sync group list success
					noitifyGroupSyncListeners(true);
					
					if(callback != null){
						callback.onSuccess();
					}
				} catch (HyphenateException e) {					
					demoModel.setGroupsSynced(false);
					isGroupsSyncedWithServer = false;
					isSyncingGroupsWithServer = false;
					noitifyGroupSyncListeners(false);
					if(callback != null){
						callback.onError(e.getErrorCode(), e.toString());
					}
					
				}
				
			}
		}.start();
	}
	
	
	/**
	 * Same shape as the group fetch, on its own in-progress and synced flags. On success the
	 * fetched user names are passed to the callback.
	 */
	public void asyncFetchBlackListFromServer(final EMValueCallBack<List<String>> callback){
		if(isSyncingBlackListWithServer){
			return;
		}
		
		isSyncingBlackListWithServer = true;
		
		new Thread(){
			@Override
			public void run(){
				try {
					List<String> usernames = EMClient.getInstance().contactManager().getBlackListFromServer();

					//in case that logout already before server returns, we should return immediately
					if(!isLoggedIn()){
						isBlackListSyncedWithServer = false;
						isSyncingBlackListWithServer = false;
						notifyBlackListSyncListener(false);
						return;
					}
					
					demoModel.setBlacklistSynced(true);
					
					isBlackListSyncedWithServer = true;
					isSyncingBlackListWithServer = false;
					
					notifyBlackListSyncListener(true);
					if(callback != null){
						callback.onSuccess(usernames);
					}
				} catch (HyphenateException e) {
					// On failure only the callback, if any, hears about it; the blacklist sync
					// listeners are not notified on this path.
					demoModel.setBlacklistSynced(false);
					
					isBlackListSyncedWithServer = false;
					isSyncingBlackListWithServer = false;	
					e.printStackTrace();
					if(callback != null){
						callback.onError(e.getErrorCode(), e.toString());
					}
				}
				
			}
		}.start();		
	}
			
	/**
	 * Called from the group fetch thread, so listeners run off the UI thread. syncGroupsListeners
	 * must have been created by setGlobalListeners.
	 */
	public void noitifyGroupSyncListeners(boolean success){
		for (DataSyncListener listener : syncGroupsListeners) {
			listener.onSyncComplete(success);
		}
	}
	
	public void notifyContactsSyncListener(boolean success){
		for (DataSyncListener listener : syncContactsListeners) {
			listener.onSyncComplete(success);
		}
	}
	
	public boolean isGroupsSyncedWithServer(){
		return isGroupsSyncedWithServer;
	}
	
	public boolean isContactsSyncedWithServer(){
		return isContactsSyncedWithServer;
	}
	
	public void registerGroupAndContactListener(){
		// Adds a new MyGroupChangeListener only when the flag is clear, so repeated calls within
		// one login do not stack duplicate listeners.
		if(!isGroupAndContactListenerRegisted){
			EMClient.getInstance().groupManager().addGroupChangeListener(new MyGroupChangeListener());
			isGroupAndContactListenerRegisted = true;
		}
	}
	
	public void notifyBlackListSyncListener(boolean success) {
		for (DataSyncListener listener : syncBlackListListeners) {
			listener.onSyncComplete(success);
		}
	}

	// 添加联系人和群消息记录
	private InviteMessgeDao inviteMessgeDao;
	/**
	 * Stores the invite record and then triggers the notifier's vibration and tone. The DAO is
	 * created on demand in case init's branch never ran.
	 */
	private void notifyNewIviteMessage(InviteMessage msg) {
		if (inviteMessgeDao == null) {
			inviteMessgeDao = new InviteMessgeDao(appContext);
		}
		inviteMessgeDao.saveMessage(msg);
		Log.e("==save","save msg:" + msg.toString());
		// 让sdk处理发通知、震动之类的
		getNotifier().vibrateAndPlayTone(null);
	
	}
	
	/**
	 * Turns group events into EventBus MsgGroup(327) posts, and for join applications and
	 * approvals also into stored InviteMessage records.
	 */
	class MyGroupChangeListener implements EMGroupChangeListener {

		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
			DebugUtils.printLogE("============onInvitationReceived");
			MsgGroup msgGroup = new MsgGroup(327);
			EventBus.getDefault().post(msgGroup);
		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {
			DebugUtils.printLogE("============onInvitationDeclined");
		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			DebugUtils.printLogE("============onUserRemoved");
			MsgGroup msgGroup = new MsgGroup(327);
			EventBus.getDefault().post(msgGroup);
		}

		@Override
		public void onAutoAcceptInvitationFromGroup(String groupId, String groupName, String inviter) {
			DebugUtils.printLogE("============onAutoAcceptInvitationFromGroup");
			MsgGroup msgGroup = new MsgGroup(327);
			EventBus.getDefault().post(msgGroup);
		}

		@Override
		public void onGroupDestroyed(String groupId, String groupName) {
			DebugUtils.printLogE("============onGroupDestroy");

			MsgGroup msgGroup = new MsgGroup(327);
			EventBus.getDefault().post(msgGroup);
		}

		/**
		 * 有人申请加入群
		 * @param groupId
		 * @param groupName
		 * @param applyer
		 * @param reason
		 */
		@Override
		public void onApplicationReceived(String groupId, String groupName, final String applyer, final String reason) {
			DebugUtils.printLogE("============onApplicationReceived");

			// The applicant's user record is loaded by id from the "_User" class so the stored
			// request carries a nickname; if the query fails, nothing is cached or saved.
			AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
			query.getInBackground(applyer, new GetCallback<MLUser>() {
				@Override
				public void done(MLUser newuser, AVException e) {
					if (e == null) {
						MLCache.saveStranger(newuser);
						//将数据加入数据库
						InviteMessage msg = new InviteMessage();
						msg.setFrom(applyer);
						msg.setTime(System.currentTimeMillis());
						msg.setGroupId(groupId);
						msg.setGroupName(groupName);
						msg.setReason(reason);
						msg.setNickname(newuser.getNickname());
						Log.e("get nickname",""+newuser.getNickname());
						msg.setStatus(InviteMessage.InviteMesageStatus.BEAPPLYED);
						notifyNewIviteMessage(msg);
					}
				}
			});
			Log.e("EaseHelper",applyer+ " 申请加入群聊："+groupName);
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
			appContext.getString(R.string.Agreed_to_your_group_chat_application);
			//将数据加入数据库
			final InviteMessage msg = new InviteMessage();
			msg.setFrom(accepter);
			msg.setTime(System.currentTimeMillis());
			msg.setGroupId(groupId);
			msg.setGroupName(groupName);
			AVQuery<MLUser> query = new AVQuery<MLUser>("_User");
			query.getInBackground(accepter, new GetCallback<MLUser>() {
				@Override
				public void done(MLUser newuser, AVException e) {
					if (e == null) {
						msg.setNickname(newuser.getNickname());
						Log.e("get nickname",""+newuser.getNickname());
						msg.setStatus(InviteMessage.InviteMesageStatus.AGREED);
						notifyNewIviteMessage(msg);
						DebugUtils.printLogE("============onApplicationAccept");

						MsgGroup msgGroup = new MsgGroup(327);
						EventBus.getDefault().post(msgGroup);
					}
				}
			});
			Log.e("EaseHelper",accepter+ "同意加入群聊："+groupName);
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
			DebugUtils.printLogE("============onApplicationDeclined");
		}

		@Override
		public void onInvitationAccepted(String groupId, String invitee, String reason) {
			DebugUtils.printLogE("============onInvitationAccepted");
		}

	}
	protected void onConnectionConflict(){
		// appContext is not an Activity, and starting an activity from such a context needs
		// FLAG_ACTIVITY_NEW_TASK. The "conflict" extra tells Login why the user was signed out.
		Intent intent = new Intent(appContext, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("conflict", true);
		appContext.startActivity(intent);
	}
	
	protected void onCurrentAccountRemoved(){
		// Same routing as onConnectionConflict, but with the "account_removed" extra set.
		Intent intent = new Intent(appContext, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("account_removed", true);
		appContext.startActivity(intent);
	}
	
	/**
	 * Synchronized with asyncFetchGroupsFromServer, so in-progress and synced flags are not
	 * cleared in the middle of that method's guard. Clearing the persisted synced state makes the
	 * next connection fetch groups and the blacklist again.
	 */
	synchronized void reset(){
		isSyncingGroupsWithServer = false;
		isSyncingContactsWithServer = false;

		demoModel.setGroupsSynced(false);
		demoModel.setContactSynced(false);
		demoModel.setBlacklistSynced(false);
				
		isGroupsSyncedWithServer = false;
		isContactsSyncedWithServer = false;
		isBlackListSyncedWithServer = false;
		
		// Clearing the listener flag lets the next login register the group listener again.
		// The blacklist in-progress flag is kept in memory.
		alreadyNotified = false;
		isGroupAndContactListenerRegisted = false;
		
		setRobotList(null);
		// The local database is closed as the last step of teardown, after the in-memory state has
		// been cleared.
		DBManager.getInstance().closeDB();
	}
	
	/**
	 * Delegates to EaseUI's activity tracking; callers push when an activity comes to the front
	 * and pop when it leaves.
	 */
	public void pushActivity(Activity activity){
	    easeUI.pushActivity(activity);
	}
	
	public void popActivity(Activity activity){
        easeUI.popActivity(activity);
	}

}
