/*
 * Returns the screen width and height in pixels from the default display of an Activity's window
 * manager. It falls back to 480 by 850 when no context is given or the lookup fails.
 */
package com.solrinor.util;

import android.app.Activity;
import android.content.Context;
import android.view.Display;

/**
 *获取屏幕长宽工具类
 */
public class DisplayUtil {

    public DisplayUtil() {
    }

    private static Display display = null;

    /**
     *获取屏幕宽度
     *@param context
     */
    public static int getScreenWidth(Context context) {
        if (context == null)
            return 480;
        try {
            // A Context that is not an Activity fails this cast, and the catch then yields the
            // default.
            display = ((Activity) context).getWindowManager().getDefaultDisplay();
            return display.getWidth();
        } catch (Exception ex) {
            return 480;
        }
    }

    /**
     *获取屏幕高度
     * 
     *@param context
     */
    public static int getScreenHeight(Context context) {
        if (context == null)
            return 850;
        try {
            display = ((Activity) context).getWindowManager().getDefaultDisplay();
            return display.getHeight();
        } catch (Exception ex) {
            return 850;
        }
    }
}
