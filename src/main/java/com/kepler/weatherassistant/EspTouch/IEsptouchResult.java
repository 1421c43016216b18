package com.kepler.weatherassistant.EspTouch;

import java.net.InetAddress;

/**
 * Outcome of an Esptouch run: success, cancellation, and the slave device's bssid and address.
 */
public interface IEsptouchResult {
    boolean isSuc();

    /**
     * get the bssid of Esptouch slave device
     */
    String getBssid();

    /**
     * get the inet address of Esptouch slave device
     */
    InetAddress getInetAddress();

    boolean isCancelled();
}
