/*
 * Handles UI messages on its Looper's thread. Every message first dismisses the current dialog;
 * then WHAT_LOADING shows a new loading dialog and WHAT_LOAD_FAIL shows msg.obj as a toast. The
 * static helpers post a message to any Handler, and sendFailMsg turns a JSON error body into its
 * "msg" text.
 */
package cn.welvivik.entity;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.welvivik.manager.ToastManager;
import cn.welvivik.manager.UIManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MHandler extends Handler {

	public static final int WHAT_UPDATE_TIME = 2000;
	public static final int WHAT_LOADING = 3000;
	public static final int WHAT_LOAD_FAIL = 4000;
	public static final int WHAT_SUCCESS1 = 1000;
	public static final int WHAT_SUCCESS2 = 1001;
	public static final int WHAT_SUCCESS3 = 1002;
	public static final int WHAT_SUCCESS4 = 1003;
	public static final int WHAT_SUCCESS5 = 1005;
	public static final int WHAT_SUCCESS6 = 1006;
	public static final int WHAT_SUCCESS7 = 1007;
	public static final int WHAT_SUCCESS8 = 1008;
	public static final int WHAT_SUCCESS9 = 1009;
	public static final int WHAT_SUCCESS10 = 1010;
	public static final int WHAT_SUCCESS11 = 1011;
	public static final int WHAT_SUCCESS12 = 1012;
	public static final int WHAT_SUCCESS13 = 1013;

	private Context context;
	private Dialog dialog;

	/**
	 * The Handler constructor without a Looper binds to the calling thread's Looper, so this must
	 * be created on a thread that has one.
	 */
	public MHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		// This runs for every what, so a loading dialog stays up only until the next message of
		// any kind arrives.
		UIManager.dismissDialog(dialog);
		switch (msg.what) {

		/**
		 * 发出加载loading框
		 */
		case MHandler.WHAT_LOADING:
			dialog = UIManager.getLoadingDialog(context);
			dialog.show();
			break;
		case MHandler.WHAT_LOAD_FAIL:
			ToastManager.show(context, (String) msg.obj);
			break;
		}
	}

	/**
	 * 发送handler成功信息
	 * 
	 * @param message
	 * @param handler
	 * @param what
	 */
	public static void sendSuccessMsg(int what, Object message, Handler handler) {
		Message msg = handler.obtainMessage(what, message);
		handler.sendMessage(msg);
	}

	public static void sendFailMsg(Handler handler, Object msg) {
		String res = null;
		// For example, '{"msg":"timeout"}' gives "timeout", and JSON without "msg" gives an empty
		// string. A non-JSON string is passed on as is, and an obj that is not a String leaves res
		// null.
		if (msg instanceof String) {
			String message = (String) msg;
			try {
				res = new JSONObject(message).optString("msg");
			} catch (JSONException e) {
				res = message;
				e.printStackTrace();
			}
		}

		if (handler != null) {
			Message msgMessage = handler.obtainMessage(MHandler.WHAT_LOAD_FAIL, res);
			handler.sendMessage(msgMessage);
		}
	}

	public static void sendDelayedMsg(int what, Object message, Handler handler, long delayMillis) {
		Message msg = handler.obtainMessage(what, message);
		handler.sendMessageDelayed(msg, delayMillis);
	}

}
