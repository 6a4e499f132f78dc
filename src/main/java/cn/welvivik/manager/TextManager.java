package cn.welvivik.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

public class TextManager {
	/**
	 * 获取EditText中的字段，去除空格
	 * @param et 输入框控件
	 * @return
	 */
	public static String getStringByET(EditText et) {
		return et.getText().toString().trim();
	}
	
	/**
	 * 获取本机号码
	 * @param context
	 * @return
	 */
	public static String getPhoneNumbder(Context context){
		// getLine1Number needs READ_PHONE_STATE and may return null or an empty string.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}
	
	/**
	 * 判断是否是标准的手机号位数
	 * @param str 11位
	 * @return
	 */
	public static boolean isStandardPNDigit(String str) {
		// Checks length only; a null str throws.
		return str.length() == 11;
	}
	
	/**
	 * 判断是不是标准的手机号格式
	 * @param str 只有13\15\17\18开头
	 * @return
	 */
	public static boolean isStandardPNFormat(String str) {
		// Eleven digits starting with 13, 15, 17 or 18; "13812345678" passes, "14712345678" fails.
		String reg="^(((17)|(13)|(15)|(18))\\d{9})$";
		return str.matches(reg);
	}

	/**
	 * 判断密码
	 * @param str 密码不少于6位
	 * @return
	 */
	public static boolean isStandardPwdDigit(String str) {
		// At least 6 characters, so "12345" fails.
		return str.length() >= 6;
	}
	
	/**
	 * 判断验证码
	 * @param str 6位
	 * @return
	 */
	public static boolean isStandardAuthCodeDigit(String str) {
		return str.length() == 6;
	}

	/**
	 * 获取本地版本号
	 * @param context
	 */
	public static String getVersionName(Context context) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A fallback text, not a version number; callers must not parse it.
			versionName = "未找到";
		}
		return versionName;
	}

}
