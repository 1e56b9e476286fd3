package com.calsalio.core.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Byte helpers for the 0x5A frames: hex text, CRC-16/MODBUS, big-endian lengths and frame numbers.
 */
public class ByteUtils {
    private static final AtomicInteger frameNumber = new AtomicInteger();

    public static String toHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * CRC-16/MODBUS of the first len bytes.
     */
    public static int calcCRC16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /**
     * True when the last two bytes, big-endian, are the CRC of every byte before them.
     */
    public static boolean checkCRC16(byte[] data) {
        if (data == null || data.length < 3) return false;
        int len = data.length - 2;
        return calcCRC16(data, len) == getDataLength(data[len], data[len + 1]);
    }

    /**
     * The unsigned big-endian value of two bytes.
     */
    public static int getDataLength(byte hi, byte lo) {
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    /**
     * The next frame number; it wraps through the negative shorts.
     */
    public static short calcFrameNumber() {
        return (short) frameNumber.incrementAndGet();
    }

    /**
     * The two command bytes at off, as hex.
     */
    public static String getCmd(byte[] data, int off) {
        if (data == null || data.length < off + 2) return "";
        return String.format("%02x%02x", data[off] & 0xff, data[off + 1] & 0xff);
    }

    /**
     * The command of a 0x5A frame, at offset 5.
     */
    public static String getCmdForOPen(byte[] data) {
        return getCmd(data, 5);
    }

    /**
     * The six MAC bytes at off, as 12 hex digits.
     */
    public static String getMacAddr(byte[] data, int off) {
        if (data == null || data.length < off + 6) return "";
        byte[] mac = new byte[6];
        System.arraycopy(data, off, mac, 0, 6);
        return toHexString(mac);
    }
}
