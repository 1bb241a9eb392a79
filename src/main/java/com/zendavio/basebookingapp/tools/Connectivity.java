/*
 * Reads the active network from the system ConnectivityManager and classifies it in two ways. One
 * method gives the connection kind, the other a fast-or-slow verdict. Both start from the same
 * lookup and treat a missing service, no active network, or a network that is not yet connected as
 * "no connection".
 */
package com.zendavio.basebookingapp.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Reports the kind and speed of the current network connection (for the slow-request reports).
 */
public class Connectivity {

    /**
     * Ethernet is reported as wifi, and "other" covers every connected type that is not Wi-Fi,
     * Ethernet or mobile.
     */
    public enum ConnectionMode {
        none, wifi, mobile, other
    }

    /**
     * Returns null when the connectivity service is unavailable or no network is active.
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static ConnectionMode getCurrentConnectionMode(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        // An active network can still be connecting, so isConnected() is checked as well as null.
        if (info == null || !info.isConnected()) {
            return ConnectionMode.none;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            // Ethernet falls through to the Wi-Fi case, so callers cannot tell the two apart.
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionMode.wifi;
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionMode.mobile;
            default:
                return ConnectionMode.other;
        }
    }

    /**
     * True on Wi-Fi/Ethernet and on mobile networks of the 3G generation and later.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any non-mobile type counts as fast, including the ones the mode method reports as
        // "other".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // An unknown subtype is treated as slow. A mobile network with subtype
            // NETWORK_TYPE_LTE matches none of these cases, reaches the default and counts as
            // fast.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}
