/*
 * Builds the byte sequence that the SmartConfig sender encodes into packet lengths, then expands
 * each byte into three 9-bit values. EsptouchGenerator turns those values into UDP packet sizes.
 * The constructor fixes the layout once; getBytes hands out a copy, and getU8s recomputes the
 * expansion on every call.
 */
package com.kepler.weatherassistant.EspTouch.task;

/**
 * SmartConfig 的数据码：总长度、密码长度、SSID 的 CRC8、BSSID 的 CRC8、异或校验、手机 IP、密码，
 * SSID 隐藏时再加 SSID。每个字节 d（序号 i）以三个值发送，见 getU8s()。
 */
public class DatumCode implements ICodeData {

    private final byte[] mBytes;

    public DatumCode(byte[] ssid, byte[] bssid, byte[] password, byte[] ipAddress, boolean isSsidHidden) {
        // totalLen counts the SSID even when it is not sent, while dataLen includes it only for
        // hidden networks. With a 9-byte SSID, an 8-byte password and a 4-byte IP, totalLen is 26
        // and dataLen is 17 when visible or 26 when hidden.
        int totalLen = 5 + ipAddress.length + password.length + ssid.length;
        int dataLen = 5 + ipAddress.length + password.length + (isSsidHidden ? ssid.length : 0);
        mBytes = new byte[dataLen];
        mBytes[0] = (byte) totalLen;
        mBytes[1] = (byte) password.length;
        mBytes[2] = (byte) crc8(ssid);
        mBytes[3] = (byte) crc8(bssid);
        System.arraycopy(ipAddress, 0, mBytes, 5, ipAddress.length);
        System.arraycopy(password, 0, mBytes, 5 + ipAddress.length, password.length);
        if (isSsidHidden) {
            System.arraycopy(ssid, 0, mBytes, 5 + ipAddress.length + password.length, ssid.length);
        }
        // 异或校验包含 SSID，无论是否隐藏
        int xor = 0;
        // Byte 4 is still 0 during this loop, so the checksum slot does not feed into its own
        // value.
        for (byte b : mBytes) {
            xor ^= b;
        }
        if (!isSsidHidden) {
            for (byte b : ssid) {
                xor ^= b;
            }
        }
        mBytes[4] = (byte) xor;
    }

    @Override
    public byte[] getBytes() {
        // Returns a copy, so callers cannot alter the stored code.
        return mBytes.clone();
    }

    /**
     * 每个字节三个值：crc 高 4 位与数据高 4 位、0x100 + 序号、crc 低 4 位与数据低 4 位，
     * 其中 crc 为数据与序号的 CRC8
     */
    @Override
    public char[] getU8s() {
        // Three slots per data byte, so 17 bytes give 51 values.
        char[] u8s = new char[mBytes.length * 3];
        for (int i = 0; i < mBytes.length; i++) {
            // The 0xFF mask undoes sign extension, so data >> 4 is the plain high nibble.
            int data = mBytes[i] & 0xFF;
            int crc = crc8(new byte[]{(byte) data, (byte) i});
            u8s[i * 3] = (char) ((crc & 0xF0) | (data >> 4));
            // 0x100 + i keeps the middle value above 255, which sets it apart from the two data
            // values. For index 3 it is 259.
            u8s[i * 3 + 1] = (char) (0x100 + i);
            // For example, with data 0x1A and a CRC of 0x5C, the three values are 0x51, 0x103 (at
            // index 3) and 0xCA.
            u8s[i * 3 + 2] = (char) (((crc & 0x0F) << 4) | (data & 0x0F));
        }
        return u8s;
    }

    // CRC8：反射多项式 0x8C，初值 0
    static int crc8(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            // Masking keeps a negative byte from setting bits above the low eight.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
            }
        }
        return crc;
    }
}
