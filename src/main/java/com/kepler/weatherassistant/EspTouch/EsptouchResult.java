/*
 * Immutable record of one SmartConfig outcome: whether a device answered, its BSSID and IPv4
 * address, and whether the task was cancelled. __EsptouchTask builds one for each distinct
 * answering device, or a single failed one when none answered.
 */
package com.kepler.weatherassistant.EspTouch;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {

    private final boolean mIsSuc;
    private final String mBssid;
    private final InetAddress mInetAddress;
    private final boolean mIsCancelled;

    public EsptouchResult(boolean isSuc, String bssid, InetAddress inetAddress, boolean isCancelled) {
        mIsSuc = isSuc;
        mBssid = bssid;
        mInetAddress = inetAddress;
        mIsCancelled = isCancelled;
    }

    @Override
    public boolean isSuc() {
        return mIsSuc;
    }

    @Override
    public String getBssid() {
        return mBssid;
    }

    @Override
    public InetAddress getInetAddress() {
        return mInetAddress;
    }

    @Override
    public boolean isCancelled() {
        return mIsCancelled;
    }

    @Override
    public String toString() {
        // Used in debug logging; a failed result prints null for both the BSSID and the address.
        return "[isSuc: " + mIsSuc + ", isCancelled: " + mIsCancelled + ", bssid: " + mBssid
                + ", inetAddress: " + mInetAddress + "]";
    }
}
