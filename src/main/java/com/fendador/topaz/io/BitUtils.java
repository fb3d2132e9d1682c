package com.fendador.topaz.io;

/**
 * 64-bit flags manipulations
 */
public final class BitUtils {

    /**
     * Checks if a bit at index is set.
     * @param target
     * @param bitIndex
     */
    public static boolean isBitSet(long target, int bitIndex) {
        // Returns true when the bit at bitIndex in target is set.
        return (target & (1L << bitIndex)) != 0;
    }
}
