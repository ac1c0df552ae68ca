/*
 * Keeps one DBManager for the application context and one SQLiteOpenHelper for the chat database,
 * which has a single table of group applications. getDb creates the helper lazily, and closeDB
 * drops it so that the next save reopens the database.
 */
package com.bravofen.ease.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravofen.base.MLApplication;
import com.bravofen.ease.domain.InviteMessage;

/**
 * The chat database of the app (group applications and answers).
 */
public class DBManager {

	private static DBManager dbMgr;
	private final Context context;
	private SQLiteOpenHelper dbHelper;

	private DBManager(Context context) {
		this.context = context;
	}

	public static synchronized DBManager getInstance() {
		// The cached instance is reused only while MLApplication.getContext() returns the same
		// object it was built with.
		if (dbMgr == null || dbMgr.context != MLApplication.getContext()) {
			dbMgr = new DBManager(MLApplication.getContext());
		}
		return dbMgr;
	}

	private SQLiteDatabase getDb() {
		if (dbHelper == null) {
			dbHelper = new SQLiteOpenHelper(context, "ease.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE new_friends_msgs (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, groupid TEXT, groupname TEXT, reason TEXT, status INTEGER, time INTEGER, nickname TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		// Called for every insert; SQLiteOpenHelper keeps the opened database and returns the same
		// one until it is closed.
		return dbHelper.getWritableDatabase();
	}

	public synchronized void saveMessage(InviteMessage message) {
		ContentValues values = new ContentValues();
		values.put("username", message.getFrom());
		values.put("groupid", message.getGroupId());
		values.put("groupname", message.getGroupName());
		values.put("reason", message.getReason());
		// Status is stored as its ordinal and must be set, since ordinal() is called on it.
		values.put("status", message.getStatus().ordinal());
		values.put("time", message.getTime());
		values.put("nickname", message.getNickname());
		getDb().insert("new_friends_msgs", null, values);
	}

	public synchronized void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
}
