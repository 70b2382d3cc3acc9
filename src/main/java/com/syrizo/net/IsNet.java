/*
 * Reports whether the device has a connected mobile or Wi-Fi network, via the system
 * ConnectivityManager.
 */
package com.syrizo.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class IsNet {
    private Context ctx;
    public IsNet(Context context)
    { this.ctx = context; }

    /**
     * Checks mobile data first and then Wi-Fi; true if either is connected, and any other network
     * type gives false.
     */
    public boolean IsConnect() {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (gprs != null && gprs.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        }
        return false;
    }
}
