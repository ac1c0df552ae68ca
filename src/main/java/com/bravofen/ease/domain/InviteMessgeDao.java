package com.bravofen.ease.domain;

import android.content.Context;

import com.bravofen.ease.helper.DBManager;

/**
 * Stores group applications and answers in the chat database.
 */
public class InviteMessgeDao {

	public InviteMessgeDao(Context context) {
	}

	public void saveMessage(InviteMessage message) {
		DBManager.getInstance().saveMessage(message);
	}
}
