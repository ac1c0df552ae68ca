/*
 * A process-wide singleton that remembers which group chats received a text message mentioning the
 * current user. parseMessages checks each message with isAtMeMsg and records its recipient;
 * hasAtMeMsg and removeAtMeGroup read and clear that set. The set is kept only in memory.
 */
package com.bravofen.ease.helper;

import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.bravofen.model.MLUser;
import com.bravofen.service.UserService;
import com.bravofen.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tracks group messages that mention the current user ("@" followed by his nickname) until the
 * group's chat is opened.
 */
public class EaseAtMessageHelper {

	private static EaseAtMessageHelper instance;
	private final Set<String> atMeGroups = new HashSet<String>();

	public static synchronized EaseAtMessageHelper get() {
		if (instance == null) {
			instance = new EaseAtMessageHelper();
		}
		return instance;
	}

	public boolean isAtMeMsg(EMMessage message) {
		MLUser user = UserService.getCurrentUser();
		// No match without a user or nickname, for non-group or non-text messages, or for messages
		// the user sent.
		if (user == null || StringUtils.isEmpty(user.getNickname())
				|| message.getChatType() != EMMessage.ChatType.GroupChat
				|| message.getType() != EMMessage.Type.TXT
				|| user.getObjectId().equals(message.getFrom())) {
			return false;
		}
		// Plain substring match: a nickname "Li" also matches a message containing "@Lily".
		return ((EMTextMessageBody) message.getBody()).getMessage().contains("@" + user.getNickname());
	}

	public boolean hasAtMeMsg(String groupId) {
		return atMeGroups.contains(groupId);
	}

	public void parseMessages(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			if (isAtMeMsg(message)) {
				atMeGroups.add(message.getTo());
			}
		}
	}

	public void removeAtMeGroup(String groupId) {
		atMeGroups.remove(groupId);
	}
}
