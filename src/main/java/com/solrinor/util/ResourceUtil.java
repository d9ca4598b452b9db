/*
 * Looks up a resource ID by type and name in the context's own package at run time, instead of
 * through compiled R constants.
 */
package com.solrinor.util;

import android.content.Context;

/**
 * 按名称取资源ID, SDK合并到宿主应用后R的值会变
 */
public class ResourceUtil {

	/**
	 * type为"id"、"layout"、"drawable"、"string"、"color"等; 找不到时返回0
	 */
	public static int getResourceId(Context context, String type, String name) {
		try {
			return context.getResources().getIdentifier(name, type, context.getPackageName());
		} catch (Exception e) {
			return 0;
		}
	}
}
