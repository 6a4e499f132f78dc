/*
 * Passes error messages straight to Android's Log at error level.
 */
package cn.welvivik.manager;

import android.util.Log;

/**
 * 日志
 */
public class LogManager {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
