/*
 * A plain record of a group application: sender, time, reason, status, group id and name, and
 * nickname. DBManager.saveMessage writes each field to its own column.
 */
package com.bravofen.ease.domain;

/**
 * A group application or its answer, kept by InviteMessgeDao.
 */
public class InviteMessage {

	private String from;
	private long time;
	private String reason;
	private InviteMesageStatus status;
	private String groupId;
	private String groupName;
	private String nickname;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public InviteMesageStatus getStatus() {
		return status;
	}

	public void setStatus(InviteMesageStatus status) {
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String toString() {
		return "InviteMessage{from=" + from + ", groupId=" + groupId + ", groupName=" + groupName + ", nickname=" + nickname + ", reason=" + reason + ", status=" + status + ", time=" + time + "}";
	}

	/**
	 * DBManager stores these by ordinal, so reordering or inserting constants changes what saved
	 * rows mean.
	 */
	public enum InviteMesageStatus {
		/** 申请加入群 */
		BEAPPLYED,
		/** 已同意 */
		AGREED
	}
}
