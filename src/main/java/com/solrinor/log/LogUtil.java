/*
 * Static wrappers that pass a tag and message to the matching android.util.Log level; the
 * exception overload logs only toString, with no stack trace.
 */
package com.solrinor.log;

import android.util.Log;

public class LogUtil {

	public static void error(String TAG,String msg){
		Log.e(TAG, msg);
	}
	
	public static void error(String TAG,Exception e){
		Log.e(TAG, e.toString());
	}
	
	public static void info(String TAG,String msg){
		Log.i(TAG, msg);
	}
	
	public static void debug(String TAG,String msg){
		Log.d(TAG, msg);
	}
	public static void warn(String TAG,String msg){
		Log.w(TAG, msg);
	}
}
