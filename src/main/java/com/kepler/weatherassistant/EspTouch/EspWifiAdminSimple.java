/*
 * Reads the BSSID of the access point the phone is connected to right now, through the system
 * WifiManager reached via the application context.
 */
package com.kepler.weatherassistant.EspTouch;

import android.content.Context;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {

    private final Context mContext;

    public EspWifiAdminSimple(Context context) {
        mContext = context;
    }

    /**
     * 当前连接的 AP 的 BSSID，形如 aa:bb:cc:dd:ee:ff
     */
    public String getWifiConnectedBssid() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getBSSID();
    }
}
