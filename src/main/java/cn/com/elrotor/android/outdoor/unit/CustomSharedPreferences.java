/*
 * Wraps Context.getSharedPreferences so callers pass a file name and key on every call; each call
 * fetches the file again through get, and nothing is cached here. Every write uses commit, so a
 * save has finished writing before it returns and the next read sees it. Readers get a fixed
 * default for unsaved keys: "" for strings, 0 for ints, and true for booleans unless a default is
 * passed in.
 */
package cn.com.elrotor.android.outdoor.unit;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Static access to the app's named SharedPreferences files (Context.getSharedPreferences, private
 * mode), so other code reading the same file name sees the same values.
 */
public class CustomSharedPreferences {

	/**
	 * Every public method goes through here, so all of them use the same private mode for a given
	 * file name.
	 */
	private static SharedPreferences get(Context context, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * The stored String, or "" for a key never saved.
	 */
	public static String getSharedPreferencesValue(Context context,
			String prefsName, String key) {
		String value = get(context, prefsName).getString(key, "");
		// The null check keeps the promise of "" even if getString yields null.
		return value == null ? "" : value;
	}

	public static void saveSharedPreferences(Context context, String prefsName,
			String key, String value) {
		get(context, prefsName).edit().putString(key, value).commit();
	}

	public static void saveSharedPreferences(Context context, String prefsName,
			String key, int value) {
		get(context, prefsName).edit().putInt(key, value).commit();
	}

	public static void saveSharedPreferences(Context context, String prefsName,
			String key, boolean value) {
		get(context, prefsName).edit().putBoolean(key, value).commit();
	}

	/**
	 * Saves every entry of the map as a String, keeping the file's other keys.
	 */
	public static void saveSharedPreferences(Context context, String prefsName,
			HashMap<String, String> map) {
		SharedPreferences.Editor editor = get(context, prefsName).edit();
		// Keys not in the map keep their stored values, keys already in the file are overwritten,
		// and all entries are written in a single commit.
		for (Map.Entry<String, String> entry : map.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	/**
	 * The stored int, or 0 when unsaved.
	 */
	public static int getSharedPreferencesIntValue(Context context,
			String prefsName, String key) {
		return get(context, prefsName).getInt(key, 0);
	}

	/**
	 * The stored boolean, or true when unsaved (first-run flag, push switch).
	 */
	public static boolean getSharedPreferencesBooleanValue(Context context,
			String prefsName, String key) {
		return get(context, prefsName).getBoolean(key, true);
	}

	public static boolean getSharedPreferencesBooleanValueFromDefValue(
			Context context, String prefsName, String key, boolean defValue) {
		return get(context, prefsName).getBoolean(key, defValue);
	}

	/**
	 * Removes every key of the named file, including ones that other code saved there.
	 */
	public static void clearSharedPreferences(Context context, String prefsName) {
		get(context, prefsName).edit().clear().commit();
	}
}
