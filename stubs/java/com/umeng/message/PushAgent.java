/*
 * Plain stand-in of the Umeng push service SDK (com.umeng.message), which can't be had.
 * It keeps only the members the SDK calls: the enable flag is kept in SharedPreferences and
 * onAppStart "registers" by keeping a generated registration id (see UmengRegistrar).
 * No notification is ever received or shown.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {

	static final String PREFS = "umeng_push_stand_in";
	static final String KEY_ENABLED = "enabled";
	static final String KEY_REGISTRATION_ID = "registration_id";

	private final SharedPreferences prefs;

	private PushAgent(Context context) {
		prefs = prefs(context);
	}

	/** 状态都在SharedPreferences里, 所以每次新建也没关系 (不会留住旧的Context) */
	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	static SharedPreferences prefs(Context context) {
		Context app = context.getApplicationContext();
		return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** 注册: 第一次调用时生成并保存registration id */
	public void onAppStart() {
		synchronized (PushAgent.class) {
			if (prefs.getString(KEY_REGISTRATION_ID, null) == null) {
				prefs.edit().putString(KEY_REGISTRATION_ID, UUID.randomUUID().toString().replace("-", "")).commit();
			}
		}
	}

	public void enable() {
		prefs.edit().putBoolean(KEY_ENABLED, true).commit();
	}

	public void disable() {
		prefs.edit().putBoolean(KEY_ENABLED, false).commit();
	}

	public boolean isEnabled() {
		return prefs.getBoolean(KEY_ENABLED, false);
	}

	/** 替身不显示通知, 这个设置不起作用 */
	public void setMuteDurationSeconds(int seconds) {
	}

	/** 替身不显示通知, 这个设置不起作用 (方法名的拼写与原SDK相同) */
	public void setMergeNotificaiton(boolean merge) {
	}
}
