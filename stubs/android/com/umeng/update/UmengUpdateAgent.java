// A plain stand-in for Umeng's UmengUpdateAgent: it never finds an update, so nothing happens.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
