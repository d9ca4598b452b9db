/*
 * Classifies the active connection as Wi-Fi, a mobile generation, disconnected or unknown, and
 * keeps a readable name for it in the shared netTypeName. getNetworkType queries the system on
 * every call until setCurrentChannel stores a value in cachedNetType; from then on it returns that
 * value without a query.
 */
package com.solrinor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network Utility
 */
public class NetworkUtil {
    private final static String tag = NetworkUtil.class.getSimpleName();

    /**
     * Represents unknown type of network.
     */
    public static final int NET_UNKNOWN = -1;

    /**
     * Returned when no network is active or background data is off. The values are not in
     * generation order (NET_WIFI is 4, NET_4G is 5), so a larger value does not mean a faster
     * network.
     */
    public static final int NET_DISCONNECTED = -2;

    /**
     * Network type is 2G.
     */
    public static final int NET_2G = 0;

    /**
     * Network type is 2.75G.
     */
    public static final int NET_2_75G = 1;

    /**
     * Network type is 3.5G.
     */
    public static final int NET_3_5G = 2;

    /**
     * Network type is 3G.
     */
    public static final int NET_3G = 3;

    /**
     * Network type is 4G.
     */
    public static final int NET_4G = 5;

    /**
     * Network type is WIFI
     */
    public static final int NET_WIFI = 4;

    /**
     * -10 marks that no value has been stored; it lies outside every NET_ constant.
     */
    private static int cachedNetType = -10;

    /**
     * Also sets a coarse name: 0 and 1 become "2G", and any other value, including
     * NET_DISCONNECTED, becomes "3G or WIFI".
     */
    public static void setCurrentChannel(int currentChannel) {
        switch (currentChannel) {
            case NetworkUtil.NET_2G:
            case NetworkUtil.NET_2_75G:
                netTypeName = "2G";
                break;
            default:
                netTypeName = "3G or WIFI";
                break;
        }
        cachedNetType = currentChannel;
    }

    public static String netTypeName = "";

    public static int getNetworkType(Context context) {
        // Nothing here writes cachedNetType, so without a stored value each call queries
        // ConnectivityManager again.
        if (cachedNetType == -10) {
            int netType = NET_UNKNOWN;
            ConnectivityManager mConnectivity = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = mConnectivity.getActiveNetworkInfo();

            // Every branch updates netTypeName, so it describes the most recent lookup or stored
            // value.
            if (info == null || !mConnectivity.getBackgroundDataSetting()) {
                netType = NET_DISCONNECTED;
                netTypeName = "当前无连接网络";
            } else {
                // Only Wi-Fi and mobile types are mapped; any other connection type, such as
                // Ethernet, gives NET_UNKNOWN.
                netType = info.getType();
                int netSubtype = info.getSubtype();

                if (netType == ConnectivityManager.TYPE_WIFI) {
                    netType = NET_WIFI;
                    netTypeName = "WIFI";
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {
                    // Mobile subtypes map by generation. For example, HSPA returns NET_3_5G, value
                    // 2, with the name "3.5G", and an unlisted subtype returns NET_UNKNOWN.
                    if (netSubtype == TelephonyManager.NETWORK_TYPE_GPRS
                            || netSubtype == TelephonyManager.NETWORK_TYPE_CDMA
                            || netSubtype == TelephonyManager.NETWORK_TYPE_IDEN) {
                        // 2G的网络
                        netType = NET_2G;
                        netTypeName = "2G";

                    } else if (netSubtype == TelephonyManager.NETWORK_TYPE_EDGE
                            || netSubtype == TelephonyManager.NETWORK_TYPE_1xRTT) {
                        // 2.75G的网络
                        netType = NET_2_75G;
                        netTypeName = "2.75G";
                    } else if (netSubtype == TelephonyManager.NETWORK_TYPE_UMTS) {
                        // 3G的网络
                        netType = NET_3G;
                        netTypeName = "3G";

                    } else if (netSubtype == TelephonyManager.NETWORK_TYPE_HSDPA
                            || netSubtype == TelephonyManager.NETWORK_TYPE_HSUPA
                            || netSubtype == TelephonyManager.NETWORK_TYPE_HSPA
                            || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || netSubtype == TelephonyManager.NETWORK_TYPE_HSPAP
                            || netSubtype == TelephonyManager.NETWORK_TYPE_EVDO_B
                            || netSubtype == TelephonyManager.NETWORK_TYPE_EHRPD) {
                        // 3.5G的网络
                        netType = NET_3_5G;
                        netTypeName = "3.5G";
                    } else if (netSubtype == TelephonyManager.NETWORK_TYPE_LTE) {
                        // 4G的网络
                        netType = NET_4G;
                        netTypeName = "4G";
                    } else {
                        // 未知的网络
                        netType = NET_UNKNOWN;
                        netTypeName = "未知网络";
                    }

                } else {
                    netType = NET_UNKNOWN;
                    netTypeName = "未知网络";
                }
            }

            return netType;
        } else {
            return cachedNetType;
        }
    }
}
