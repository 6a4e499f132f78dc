/*
 * Reads and writes single values in one private SharedPreferences file named config, and each
 * getter falls back to a fixed default when the key is absent. Every setter opens a new editor and
 * commits at once, so each write is its own synchronous disk write.
 */
package cn.welvivik.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences读写，未保存时返回false、0、null
 */
public class PreferenceManager {

	private static final String NAME = "config";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key) {
		// A key stored with a different type throws ClassCastException instead of returning the
		// default.
		return sp(context).getBoolean(key, false);
	}

	public static void setBoolean(Context context, String key, boolean value) {
		// commit blocks until the value is written, and its boolean result is discarded.
		sp(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key) {
		return sp(context).getInt(key, 0);
	}

	public static void setInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key) {
		return sp(context).getLong(key, 0);
	}

	public static void setLong(Context context, String key, long value) {
		sp(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return sp(context).getString(key, null);
	}

	public static void setString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).commit();
	}
}
