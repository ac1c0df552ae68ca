/*
 * Shows one conversation from the chat SDK as a plain list of text messages and sends text the
 * user types. onCreate reads the peer or group id and the chat type, sets up the header, builds an
 * ArrayAdapter over the shared messages list, registers this screen as a message listener and
 * calls refresh. refresh rebuilds the list from the SDK conversation, marks the messages read and
 * asks MLCache to load each unknown sender; the namesLoaded callback then redraws names. Message
 * callbacks go through refreshIfOurs, which posts refresh to the UI thread, and onDestroy
 * unregisters the listener.
 */
package com.bravofen.ease.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.controller.EaseUI;
import com.bravofen.R;
import com.bravofen.base.BaseActivity;
import com.bravofen.base.MLCache;
import com.bravofen.custom.HeaderLayout;
import com.bravofen.ease.helper.EaseAtMessageHelper;
import com.bravofen.model.Group;
import com.bravofen.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聊天页面. Extras: userId (user id, or group id for a group), nickName, chatType (1 single chat,
 * 2 group chat).
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, EMMessageListener {

	/**
	 * Static handle to the latest chat screen, set in onCreate; onDestroy clears it only while it
	 * still points at this instance, so destroying an older screen leaves a newer screen's
	 * reference in place.
	 */
	public static ChatActivity activityInstance;

	/**
	 * Peer user id in single chat or group id in group chat; it is also the conversation id passed
	 * to getConversation and matched against getUserName of incoming messages.
	 */
	private String toChatUsername;
	/**
	 * 1 is single chat; any other value takes the group path: group name in the header, a
	 * group-info button, and GroupChat type on sent messages.
	 */
	private int chatType;
	private ListView listView;
	private EditText etContent;
	private ArrayAdapter<EMMessage> adapter;
	/**
	 * Shared with the adapter; refresh clears and refills this same list in place, so the adapter
	 * sees the changes after notifyDataSetChanged.
	 */
	private List<EMMessage> messages = new ArrayList<EMMessage>();
	private HeaderLayout header;
	/** Redraws the names once a sender who was not in the cache has been loaded. */
	private final Runnable namesLoaded = new Runnable() {
		@Override
		public void run() {
			// Only single chat takes its title from the cache, because that nickname may have been
			// unknown when onCreate drew it.
			if (chatType == 1) {
				header.setMiddleText(MLCache.getNickById(toChatUsername));
			}
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ease_chat);
		activityInstance = this;
		toChatUsername = getIntent().getStringExtra("userId");
		// Defaults to 1, single chat, when the extra is absent.
		chatType = getIntent().getIntExtra("chatType", 1);

		header = (HeaderLayout) findViewById(R.id.mainHeader);
		header.init(HeaderLayout.HeaderStyle.IMG_TITLE_TEXT);
		header.setLeftContainerClickListener(new HeaderLayout.onLeftContainerListener() {
			@Override
			public void onClick() {
				finish();
			}
		});
		if (chatType == 1) {
			String nickName = getIntent().getStringExtra("nickName");
			// A passed nickName wins; only when it is empty does the title come from MLCache by
			// id.
			header.setMiddleText(StringUtils.isEmpty(nickName) ? MLCache.getNickById(toChatUsername) : nickName);
			header.setRightText("");
		} else {
			header.setMiddleText(getGroupName(toChatUsername));
			EaseAtMessageHelper.get().removeAtMeGroup(toChatUsername);
			header.setRightText(getString(R.string.ease_group_info));
			header.setRighttContainerClickListener(new HeaderLayout.onRightContainerListener() {
				@Override
				public void onClick() {
					startActivity(new Intent(ChatActivity.this, GroupDetailsActivity.class).putExtra("groupId", toChatUsername));
				}
			});
		}

		listView = (ListView) findViewById(R.id.list);
		etContent = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.btn_send).setOnClickListener(this);
		// Rows are built by hand: convertView is reused when given, and the row layout's root must
		// be a LinearLayout because it is cast for setGravity.
		adapter = new ArrayAdapter<EMMessage>(this, R.layout.item_ease_chat_msg, messages) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_ease_chat_msg, parent, false);
				}
				EMMessage message = getItem(position);
				TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
				// A message whose int attribute "type" is 1 is drawn centred with no name.
				// Messages without that attribute read as 0 and sit on the right when sent and on
				// the left when received.
				boolean gray = message.getIntAttribute("type", 0) == 1;
				boolean send = message.direct() == EMMessage.Direct.SEND;
				((LinearLayout) convertView).setGravity(gray ? Gravity.CENTER_HORIZONTAL : send ? Gravity.RIGHT : Gravity.LEFT);
				tvName.setVisibility(gray ? View.GONE : View.VISIBLE);
				tvName.setText(send ? getString(R.string.ease_me) : MLCache.getNickById(message.getFrom()));
				((TextView) convertView.findViewById(R.id.tvContent)).setText(message.getBody() instanceof EMTextMessageBody
						? ((EMTextMessageBody) message.getBody()).getMessage() : "");
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		EMClient.getInstance().chatManager().addMessageListener(this);
		refresh();
	}

	/**
	 * Resolves a group's display name in this order: the company name when the id equals the
	 * cached company's group id, then the cached Group's name, then the SDK group's name, and
	 * finally the raw id. groupId must not be null while a company is cached, because equals is
	 * called on it.
	 */
	public static String getGroupName(String groupId) {
		if (MLCache.getMyCompany() != null && groupId.equals(MLCache.getMyCompany().getGroupId())) {
			return MLCache.getMyCompany().getCompanyName();
		}
		Group myGroup = MLCache.getMyGroup(groupId);
		if (myGroup != null) {
			return myGroup.getName();
		}
		EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
		return group != null ? group.getGroupName() : groupId;
	}

	/**
	 * Reloads the conversation's messages and marks them read.
	 */
	private void refresh() {
		messages.clear();
		// The set removes duplicates, so each distinct sender gets one loadStranger call per
		// refresh even when that sender has many messages.
		Set<String> senders = new HashSet<String>();
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername);
		if (conversation != null) {
			for (EMMessage message : conversation.getAllMessages()) {
				// CMD messages are neither listed nor marked read.
				if (message.getType() != EMMessage.Type.CMD) {
					messages.add(message);
					conversation.markMessageAsRead(message.getMsgId());
					// Only received non-notice messages need a name lookup; sent rows show the
					// fixed "me" label, and notices (type 1) hide the name.
					if (message.direct() == EMMessage.Direct.RECEIVE && message.getIntAttribute("type", 0) != 1) {
						senders.add(message.getFrom());
					}
				}
			}
		}
		for (String sender : senders) {
			MLCache.loadStranger(sender, namesLoaded);
		}
		adapter.notifyDataSetChanged();
		// Jumps to the newest message; with an empty list this becomes setSelection(-1).
		listView.setSelection(messages.size() - 1);
	}

	@Override
	public void onClick(View v) {
		// Trimmed first, so input made only of spaces sends nothing and leaves the field as it is.
		String content = etContent.getText().toString().trim();
		if (StringUtils.isEmpty(content)) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new EMTextMessageBody(content));
		message.setReceipt(toChatUsername);
		// Any chatType other than 1 marks the message as a group message addressed to the group id
		// set as receipt.
		if (chatType != 1) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		EMClient.getInstance().chatManager().sendMessage(message);
		etContent.setText("");
		// The list is rebuilt from the conversation right after sending, so the list shows the
		// conversation's messages as they stand after the send.
		refresh();
	}

	/**
	 * Refreshes at most once per batch: at the first message whose conversation id matches this
	 * screen it posts one refresh and returns. The posted refresh is skipped when the screen is
	 * already finishing.
	 */
	private void refreshIfOurs(List<EMMessage> list) {
		for (EMMessage message : list) {
			if (toChatUsername.equals(message.getUserName())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isFinishing()) {
							refresh();
						}
					}
				});
				return;
			}
		}
	}

	@Override
	public void onMessageReceived(List<EMMessage> list) {
		refreshIfOurs(list);
	}

	@Override
	public void onCmdMessageReceived(List<EMMessage> list) {
		// group member notices are saved into the conversation on these
		refreshIfOurs(list);
	}

	/**
	 * Read receipts, delivery receipts and message changes do not affect this list, so these
	 * callbacks do nothing.
	 */
	@Override
	public void onMessageReadAckReceived(List<EMMessage> list) {
	}

	@Override
	public void onMessageDeliveryAckReceived(List<EMMessage> list) {
	}

	@Override
	public void onMessageChanged(EMMessage message, Object change) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// pushActivity here is paired with popActivity in onStop.
		EaseUI.getInstance().pushActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EaseUI.getInstance().popActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EMClient.getInstance().chatManager().removeMessageListener(this);
		if (activityInstance == this) {
			activityInstance = null;
		}
	}
}
