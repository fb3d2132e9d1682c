/*
 * Converts between primitive values and their fixed-width little-endian byte form using
 * ByteBuffer, so an int 1 becomes bytes 01 00 00 00.
 */
package com.fendador.topaz.io;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian conversion between bytes and primitive values.
 */
public final class ByteConverter {
    public static byte[] toBytes(byte value) {
        return ByteBuffer.allocate(1).put(value).array();
    }

    public static byte[] toBytes(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    public static byte[] toBytes(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    public static int toInt(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static short toShort(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Each toX method reads from the start of the array, ignores extra trailing bytes and throws
     * BufferUnderflowException when too few are given. For example, toLong needs all eight bytes.
     */
    public static float toFloat(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static long toLong(byte[] value) {
        return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
