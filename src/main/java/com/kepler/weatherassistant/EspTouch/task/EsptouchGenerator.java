/*
 * Turns the fixed guide code and the DatumCode values into arrays of zero-filled packets whose
 * lengths carry the values; __EsptouchTask sends them in turn.
 */
package com.kepler.weatherassistant.EspTouch.task;

/**
 * 把引导码和数据码变成 UDP 包：信息在包的长度里，内容无关
 */
public class EsptouchGenerator implements IEsptouchGenerator {

    /**
     * Guide packets are 515, 514, 513 and 512 bytes long and get no extra length.
     */
    private static final char[] GUIDE_CODE = {515, 514, 513, 512};
    private static final int EXTRA_LEN = 40;

    private final byte[][] mGcBytes2;
    private final byte[][] mDcBytes2;

    public EsptouchGenerator(byte[] ssid, byte[] bssid, byte[] password, byte[] ipAddress, boolean isSsidHidden) {
        mGcBytes2 = toPackets(GUIDE_CODE, 0);
        // Datum packets are 40 bytes longer than their value, so a value of 0x151 (337) gives a
        // 377-byte packet.
        mDcBytes2 = toPackets(new DatumCode(ssid, bssid, password, ipAddress, isSsidHidden).getU8s(), EXTRA_LEN);
    }

    private static byte[][] toPackets(char[] lengths, int extraLen) {
        byte[][] packets = new byte[lengths.length][];
        for (int i = 0; i < lengths.length; i++) {
            packets[i] = new byte[lengths[i] + extraLen];
        }
        return packets;
    }

    @Override
    public byte[][] getGCBytes2() {
        // Both getters return the stored arrays themselves, not copies.
        return mGcBytes2;
    }

    @Override
    public byte[][] getDCBytes2() {
        return mDcBytes2;
    }
}
