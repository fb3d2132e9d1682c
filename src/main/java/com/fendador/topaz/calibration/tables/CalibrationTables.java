package com.fendador.topaz.calibration.tables;

import java.util.Arrays;

/**
 * Neutral calibration tables: the device maker's numbers are not to be had, so every reference
 * angle is its nominal angle, the windows stay inside the 31 bands, offsets are 0, gains 1 and the
 * window weights 0. Under them the MaXX correction runs all its code and keeps the readings.
 */
public final class CalibrationTables {

    /**
     * Reference angle of each band for the 15, 25 and 45 degree channels.
     */
    public static final float[] reference15 = new float[31];
    public static final float[] reference25 = new float[31];
    public static final float[] reference45 = new float[31];

    /**
     * First band of each band's 5-band window, and which 5 weights of weights1 and weights2 apply.
     */
    public static final int[] indexMap = new int[31];
    public static final int[] orderMap = new int[31];

    public static final double[] weights1 = {0.2, 0.2, 0.2, 0.2, 0.2};
    public static final double[] weights2 = {0.2, 0.2, 0.2, 0.2, 0.2};

    /**
     * [0] offset, [1] gain, [2] and [3] the weights of the two window sums; then the angle (15, 25,
     * 45, 75, 110) and the band.
     */
    public static final double[][][] correctionTable = new double[4][5][31];

    static {
        Arrays.fill(reference15, 15);
        Arrays.fill(reference25, 25);
        Arrays.fill(reference45, 45);
        for (int i = 0; i < 31; i++) {
            indexMap[i] = Math.min(Math.max(i - 2, 0), 26);
        }
        for (double[] gains : correctionTable[1]) {
            Arrays.fill(gains, 1);
        }
    }

    private CalibrationTables() {
    }
}
