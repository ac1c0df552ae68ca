/*
 * Wraps the preferences from PreferenceManager in typed getters and setters for chat settings,
 * sync flags, the current user name and server options. Booleans go through get and set, which
 * read with a per-key default and write with apply.
 */
package com.bravofen.ease.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravofen.ease.utils.PreferenceManager;

/**
 * Chat settings and sync flags, kept in the preferences of PreferenceManager.
 */
public class EaseModel {

	private final SharedPreferences sp;

	public EaseModel(Context context) {
		// init must run first, because getPreferences is read straight after it.
		PreferenceManager.init(context);
		sp = PreferenceManager.getPreferences();
	}

	private boolean get(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	private void set(String key, boolean value) {
		// apply writes to disk in the background, but a read straight afterwards already sees the
		// new value.
		sp.edit().putBoolean(key, value).apply();
	}

	public boolean getSettingMsgNotification() {
		// Notification, sound, vibrate and speaker settings default to on until a value is stored.
		return get("msg_notification", true);
	}

	public void setSettingMsgNotification(boolean value) {
		set("msg_notification", value);
	}

	public boolean getSettingMsgSound() {
		return get("msg_sound", true);
	}

	public void setSettingMsgSound(boolean value) {
		set("msg_sound", value);
	}

	public boolean getSettingMsgVibrate() {
		return get("msg_vibrate", true);
	}

	public void setSettingMsgVibrate(boolean value) {
		set("msg_vibrate", value);
	}

	public boolean getSettingMsgSpeaker() {
		return get("msg_speaker", true);
	}

	public boolean isContactSynced() {
		// Sync flags default to false, so a fresh install reports nothing synced.
		return get("contact_synced", false);
	}

	public void setContactSynced(boolean synced) {
		set("contact_synced", synced);
	}

	public boolean isGroupsSynced() {
		return get("groups_synced", false);
	}

	public void setGroupsSynced(boolean synced) {
		set("groups_synced", synced);
	}

	public boolean isBacklistSynced() {
		return get("blacklist_synced", false);
	}

	public void setBlacklistSynced(boolean synced) {
		set("blacklist_synced", synced);
	}

	public void setCurrentUserName(String username) {
		sp.edit().putString("current_username", username).apply();
	}

	public String getCurrentUsernName() {
		// Returns null until a user name has been stored.
		return sp.getString("current_username", null);
	}

	public boolean isCustomServerEnable() {
		return get("custom_server", false);
	}

	public String getRestServer() {
		return sp.getString("rest_server", null);
	}

	public String getIMServer() {
		return sp.getString("im_server", null);
	}

	public boolean isAdaptiveVideoEncode() {
		return get("adaptive_video_encode", false);
	}

	public boolean isAutoAcceptGroupInvitation() {
		return get("auto_accept_group_invitation", true);
	}

	public boolean isChatroomOwnerLeaveAllowed() {
		return get("chatroom_owner_leave", true);
	}

	public boolean isDeleteMessagesAsExitGroup() {
		return get("delete_messages_exit_group", true);
	}
}
