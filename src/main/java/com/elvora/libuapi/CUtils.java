/*
 * Reads and writes little-endian integers, and reads UTF-8 strings, at a given offset in a byte
 * array; the parameter classes use these helpers to encode and decode their values. Signed readers
 * reuse the unsigned ones and narrow the result by casting, and signed writers forward to the
 * unsigned ones. Nothing checks bounds beyond Java's own array indexing, so a bad offset throws
 * ArrayIndexOutOfBoundsException.
 */
package com.elvora.libuapi;

import java.nio.charset.StandardCharsets;

public class CUtils {

    public static byte readS8(byte[] aValue, int aOffset) {
        return (byte) readU8(aValue, aOffset);
    }

    /**
     * Narrowing the unsigned value reinterprets the top bit, so bytes {0xFF, 0xFF} give 65535 from
     * readU16 and -1 here.
     */
    public static short readS16(byte[] aValue, int aOffset) {
        return (short) readU16(aValue, aOffset);
    }

    public static int readS32(byte[] aValue, int aOffset) {
        return (int) readU32(aValue, aOffset);
    }

    public static int readU8(byte[] aValue, int aOffset) {
        int value;

        value = 0xff & aValue[aOffset];

        return value;
    }

    public static int readU16(byte[] aValue, int aOffset) {
        int value0 = 0xff & aValue[aOffset];
        int value1 = 0xff & aValue[aOffset + 1];
        int value = (value1 << 8) | value0;

        return value;
    }

    public static long readU32(byte[] aValue, int aOffset) {
        int value0 = 0xff & aValue[aOffset];
        int value1 = 0xff & aValue[aOffset + 1];
        int value2 = 0xff & aValue[aOffset + 2];
        int value3 = 0xff & aValue[aOffset + 3];
        // value3 is widened to long before shifting, so a top byte of 0x80 or more stays positive;
        // bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678.
        long value = ((long) value3 << 24) | (value2 << 16) | (value1 << 8) | value0;

        return value;
    }
    
    public static String readString(byte[] aValue, int aOffset, int aLength) {
        String str = new String(aValue, aOffset, aLength, StandardCharsets.UTF_8);
     
        return str;
    }

    public static void writeS8(byte aValue, byte[] aBytes, int aOffset) {
        writeU8(aValue, aBytes, aOffset);
    }

    public static void writeS16(short aValue, byte[] aBytes, int aOffset) {
        writeU16(aValue, aBytes, aOffset);
    }

    public static void writeS32(int aValue, byte[] aBytes, int aOffset) {
        writeU32(aValue, aBytes, aOffset);
    }

    public static void writeU8(int aValue, byte[] aBytes, int aOffset) {
        aBytes[aOffset] = (byte) (0xff & aValue);
    }

    /**
     * Only the low 16 bits are kept, so 0x12345 is stored as {0x45, 0x23}.
     */
    public static void writeU16(int aValue, byte[] aBytes, int aOffset) {
        aBytes[aOffset] = (byte) (aValue & 0xff);
        aBytes[aOffset + 1] = (byte) ((aValue & 0xff00) >> 8);
    }

    public static void writeU32(long aValue, byte[] aBytes, int aOffset) {
        aBytes[aOffset] = (byte) (aValue & 0xff);
        aBytes[aOffset + 1] = (byte) ((aValue & 0xff00L) >> 8);
        aBytes[aOffset + 2] = (byte) ((aValue & 0xff0000L) >> 16);
        aBytes[aOffset + 3] = (byte) ((aValue & 0xff000000L) >> 24);
    }

}
