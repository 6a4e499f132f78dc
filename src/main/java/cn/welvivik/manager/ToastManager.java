package cn.welvivik.manager;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {
	
	/**
	 * 显示Toast
	 * @param context 上下文
	 * @param info 字符串信息，id
	 */
	public static void show(Context context, Object info) {
		show(context,info,Toast.LENGTH_SHORT);
	}
	
	/**
	 * 长时间显示Toast
	 * @param context 上下文
	 * @param info 字符串信息，id
	 */
	public static void showLong(Context context, Object info) {
		show(context,info,Toast.LENGTH_LONG);
	}
	
	/**
	 * An Integer is used as a string resource id; other types and a null context show nothing.
	 */
	public static void show(Context context, Object info,int duration) {
		if(context!= null){
			if (info instanceof String) {
				Toast.makeText(context, (String) info, duration).show();
			}
			if (info instanceof Integer) {
				Toast.makeText(context, (Integer) info, duration).show();
			}
		}
	}

}
