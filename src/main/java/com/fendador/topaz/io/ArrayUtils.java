package com.fendador.topaz.io;

import com.fendador.topaz.device.TopazException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Common byte array manipulations.
 */
public final class ArrayUtils {

    /**
     * Concatenates the two arrays.
     * @param A first array
     * @param B second array
     * @return concatenated array
     * @throws TopazException
     */
    public static byte[] concat(byte[] A, byte[] B) throws TopazException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            // Null or empty arrays are skipped, so concat(null, null) returns an empty array.
            if (A != null && A.length != 0) {
                outputStream.write(A);
            }
            if (B != null && B.length != 0) {
                outputStream.write((B));
            }
        } catch (IOException ex) {
            // Wraps the stream failure as error 8257 and keeps the cause.
            throw new TopazException(8257, ex.getMessage(), ex);
        }

        return outputStream.toByteArray();
    }

    /**
     * Copies matrix of floats preserving copied, source and destination sizes.
     * @param source
     * @param destination
     */
    public static void copyMatrix(float[][] source, float[][] destination) {
        // Only the rows both matrices share are copied; extra rows on either side are left
        // untouched.
        for (int row = 0; row < Math.min(source.length, destination.length); row += 1) {
            copyRow(source[row], destination[row]);
        }
    }

    /**
     * Copies matrix of floats into matrix of doubles preserving copied, source and destination sizes.
     * @param source
     * @param destination
     */
    public static void copyMatrixToDouble(float[][] source, double[][] destination) {
        for (int row = 0; row < Math.min(source.length, destination.length); row += 1) {
            copyRowToDouble(source[row], destination[row]);
        }
    }

    private static void copyRow(float[] source, float[] destination) {
        // Each source row must fit its destination row, or arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(source, 0, destination, 0, source.length);
    }

    private static void copyRowToDouble(float[] source, double[] destination) {
        // Destination row must be at least as long as the source row.
        for (int i = 0; i < source.length; i += 1) {
            destination[i] = source[i];
        }
    }
}
