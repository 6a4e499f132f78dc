// A plain stand-in for the JPush SDK's JPushInterface: a stable registration id per install,
// setAlias answers its callback at once with success; nothing is pushed from here.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_CONTENT_TYPE = "cn.jpush.android.CONTENT_TYPE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";

	public static void init(Context context) {
	}

	public static void setDebugMode(boolean debug) {
	}

	/** Made once per install and kept in SharedPreferences. */
	public static String getRegistrationID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
		String id = sp.getString("registrationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("registrationId", id).commit();
		}
		return id;
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		callback.gotResult(0, alias, null);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
