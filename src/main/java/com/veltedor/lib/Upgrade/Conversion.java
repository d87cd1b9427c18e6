/*
 * Splits 16-bit values into bytes and joins them back.
 */
package com.veltedor.lib.Upgrade;

/**
 * Byte helpers for the OAD frames: the low and high byte of a 16-bit value, and a 16-bit value
 * from two bytes.
 */
public class Conversion {

    public static byte loUint16(int v) {
        return (byte) (v & 0xFF);
    }

    public static byte hiUint16(int v) {
        return (byte) (v >> 8);
    }

    public static short buildUint16(byte hi, byte lo) {
        // Masking lo stops sign extension: hi 0x01, lo 0xFF gives 511.
        return (short) ((hi << 8) + (lo & 0xFF));
    }
}
