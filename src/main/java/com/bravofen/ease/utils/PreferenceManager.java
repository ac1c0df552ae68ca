package com.bravofen.ease.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the shared preferences of the chat settings (read and written by EaseModel).
 */
public class PreferenceManager {

	private static SharedPreferences preferences;

	public static synchronized void init(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("ease_settings", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}
}
