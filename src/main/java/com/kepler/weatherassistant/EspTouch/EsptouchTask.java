package com.kepler.weatherassistant.EspTouch;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.kepler.weatherassistant.EspTouch.task.__EsptouchTask;

/**
 * 一键配网任务：手机的 WiFi IP 来自 WifiManager，发送地址来自 "Preference" 的 broadcastAddress
 */
public class EsptouchTask extends __EsptouchTask implements IEsptouchTask {

    public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
        // With no stored broadcastAddress the packets go to 255.255.255.255.
        super(apSsid, apBssid, apPassword, localIpAddress(context), isSsidHidden,
                context.getSharedPreferences("Preference", 0).getString("broadcastAddress", "255.255.255.255"));
    }

    private static byte[] localIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();  // 低字节在前
        return new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
    }
}
