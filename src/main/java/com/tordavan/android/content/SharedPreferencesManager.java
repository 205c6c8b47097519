package com.tordavan.android.content;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps settings in one private preferences file, named when the manager is made. Each setPref
 * call writes its value with apply(), so it is stored in the background and read back at once.
 */
public class SharedPreferencesManager {
	private SharedPreferences _prefs;

	public SharedPreferencesManager(Context context, String prefsName) {
		_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPrefs() {
		return _prefs;
	}

	public void setPref(String key, String value) {
		_prefs.edit().putString(key, value).apply();
	}

	public void setPref(String key, boolean value) {
		_prefs.edit().putBoolean(key, value).apply();
	}

	public void setPref(String key, int value) {
		_prefs.edit().putInt(key, value).apply();
	}
}
