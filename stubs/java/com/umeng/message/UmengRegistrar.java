/*
 * Plain stand-in of the Umeng push service SDK (com.umeng.message), which can't be had.
 * Gives the registration id that PushAgent.onAppStart generated and kept.
 */
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

	/** 注册完成前返回null */
	public static String getRegistrationId(Context context) {
		return PushAgent.prefs(context).getString(PushAgent.KEY_REGISTRATION_ID, null);
	}
}
