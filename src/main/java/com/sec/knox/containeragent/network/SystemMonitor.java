/*
 * Classifies the active network through ConnectivityManager into a small integer code in
 * getConnectionType. From that code it derives a reachability flag and a quoted type string. Both
 * public methods query the system on every call and keep no state.
 */
package com.sec.knox.containeragent.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SystemMonitor {

    /**
     * Codes 1 and 2, plain mobile and LTE, both count as mobile.
     */
    private static boolean isMobileNetwork(int networkType) {
        return networkType == 1 || networkType == 2;
    }

    static public boolean isNetworkAvailable(Context context) {
        int mNetworkStatus = getConnectionType(context);
        boolean bResult = false;
        // Every code except 3 counts as available: Wi-Fi, mobile or LTE.
        if (mNetworkStatus == 0 || isMobileNetwork(mNetworkStatus)) {
            bResult = true;
        }
        return bResult;
    }

    public static String getNetworkType(Context context) {
        int mNetworkStatus = getConnectionType(context);
        String bResult;
        // The result includes its own double quotes, so LTE gives the three characters "1" with
        // the quotes included. Wi-Fi and no connection both give "0".
        switch (mNetworkStatus) {
        case 0:
            bResult = "\"" + "0" + "\"";
            break;
        case 1:
            bResult = "\"" + "1" + "\"";
            break;
        case 2:
            bResult = "\"" + "1" + "\"";
            break;
        default:
            bResult = "\"" + "0" + "\"";
        }
        return bResult;
    }

    // 0 = Wi-Fi, 1 = mobile, 2 = LTE, 3 = not connected
    private static int getConnectionType(Context context) {
        // The result starts at 3 and stays 3 when the service or the active network is missing, or
        // when the active network is neither Wi-Fi nor mobile.
        int result = 3;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni;
        if (cm != null) {
            ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                int connectionType = ni.getType();
                if (connectionType == ConnectivityManager.TYPE_WIFI) {
                    result = 0;
                } else if (connectionType == ConnectivityManager.TYPE_MOBILE
                        && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
                    // Mobile counts only if the mobile network is also connected or connecting.
                    // The subtype name must equal "LTE" exactly, case included, to give 2.
                    result = (ni.getSubtypeName().equals("LTE")) ? 2 : 1;
                }
            }
        }
        return result;
    }
}
