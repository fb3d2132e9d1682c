/*
 * Writes an 8-bit pattern into the parity of the fourth decimal of columns 0-3 and 27-30 of every
 * row, unless columns 4-26 average below 0.1. dither picks a random starting row and a random base
 * pattern, and the row k places after the start gets base plus k.
 */
package com.fendador.topaz.calibration.tables;

public class Dither {

    private static final int[] sampleIndices = { 0, 1, 2, 3, 27, 28, 29, 30 };
    private static final int[] bitMasks = { 0x80, 0x40, 0x20, 0x10, 0x8, 0x4, 0x2, 0x1 };

    public Dither() {
    }

    private double adjustLowDigit(double value) {
        // Caps the fifth decimal at 4 by moving toward zero. For example, 0.123458 has digit 5 and
        // becomes 0.123448.
        long digit = (long) (Math.abs(value) * 100000 + 0.01) % 10;

        if (digit > 4) {
            double direction = value > 0 ? 1.0 / 100000 : -1.0 / 100000;
            return value - direction * (digit - 4);
        }
        return value;
    }

    private boolean hasEvenDigit(double value) {
        return (int) (Math.abs(value) * 10000 + 0.01) % 2 == 0;
    }

    private double nudge(double value) {
        boolean shift = Math.abs(value) > 0.0001 ? (nextRandom() % 2 != 0) : (value > 0);
        return value + (shift ? 0.0001 : -0.0001);
    }

    private int nextRandom() {
        return (int) (Math.random() * 32767);
    }

    private double ensureOdd(double value) {
        if (!hasEvenDigit(value)) {
            return nudge(value);
        }
        return value;
    }

    private double ensureEven(double value) {
        if (hasEvenDigit(value)) {
            return nudge(value);
        }
        return value;
    }

    private void ditherRow(double[] row, byte pattern) {
        int i, index;
        double value;

        for (i = 0; i < 8; i++) {
            index = sampleIndices[i];
            value = adjustLowDigit(row[index]);

            // A set bit nudges a value whose fourth decimal is even, and a clear bit nudges one
            // whose fourth decimal is odd. nudge shifts by 0.0001, in a random direction when the
            // magnitude is above 0.0001.
            if ((bitMasks[i] & pattern) != 0) {
                value = ensureEven(value);
            } else {
                value = ensureOdd(value);
            }
            row[index] = value;
        }
    }

    private double averageMiddle(double[][] matrix, int rows) {
        int i, j;
        double value = 0.0;

        for (i = 0; i < rows; i++) {
            for (j = 4; j < 27; j++) {
                value += matrix[i][j];
            }
        }

        return value / (rows * 23);
    }

    public void dither(double[][] data, int rows) {
        if (averageMiddle(data, rows) < 0.1) {
            return;
        }

        byte pat = 0;
        int offset = 0;
        int r;

        offset = nextRandom() % rows;
        // Keeping pat below 256 - rows means pat + r never passes 255, so each row gets a distinct
        // pattern. rows must be in 1..255, or a modulo divides by zero.
        pat = (byte) (nextRandom() % (256 - rows));

        for (r = 0; r < rows; r++) {
            ditherRow(data[(offset + r) % rows], (byte) (pat + r));
        }
    }
}
