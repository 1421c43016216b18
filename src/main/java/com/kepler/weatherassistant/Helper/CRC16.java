/*
 * Computes the 16-bit CRC bit by bit over the whole array; an empty array yields the initial
 * 0xFFFF.
 */
package com.kepler.weatherassistant.Helper;

/**
 * CRC-16/MODBUS（初值 0xFFFF，反射多项式 0xA001），用于校验设备 SN 码
 */
public class CRC16 {

    /**
     * @return 16 位校验值，高字节在上
     */
    public static int calcCrc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Masking keeps a negative byte from flipping bits above the low eight.
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
