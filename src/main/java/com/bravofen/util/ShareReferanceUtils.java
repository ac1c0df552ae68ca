/*
 * Wraps one named private SharedPreferences file. Reads go through mSetting and every write goes
 * through one shared Editor, committed synchronously before the setter returns.
 */
package com.bravofen.util;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareReferanceUtils {
	private Context mContext;
	private SharedPreferences mSetting;
	private SharedPreferences.Editor mEditor;

	public ShareReferanceUtils(Context context, String name) {
		this.mContext = context;
		mSetting = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
		mEditor = mSetting.edit();
	}

	public void setIntValue(String name, int value) {
		mEditor.putInt(name, value).commit();
	}

	/**
	 * Returns -1 when the key is absent.
	 */
	public int getIntDefaultNagative1(String name) {
		return mSetting.getInt(name, -1);
	}

	public int getIntValue(String name, int defaultvalue) {
		return mSetting.getInt(name, defaultvalue);
	}

	public boolean getBooleanValue(String key, boolean defaultValue) {
		return mSetting.getBoolean(key, defaultValue);
	}

	public void setBooleanValue(String key, boolean value) {
		mEditor.putBoolean(key, value).commit();
	}

	/**
	 * Clears only the keys in this named preference file.
	 */
	public void removeAll() {
		mEditor.clear().commit();
	}

	public void remove(String key) {
		mEditor.remove(key).commit();
	}

	public void setStringValue(String key, String value) {
		mEditor.putString(key, value).commit();
	}
	/**
	 * The second argument is the default returned when the key is absent.
	 */
	public String getStringValue(String key, String value) {
		return mSetting.getString(key, value);
	}
}
