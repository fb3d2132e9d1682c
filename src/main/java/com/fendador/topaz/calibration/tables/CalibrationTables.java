package com.fendador.topaz.calibration.tables;

import java.util.Arrays;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

/**
 * Neutral calibration tables: the device maker's numbers are not to be had, so every reference
 * angle is its nominal angle, the windows stay inside the 31 bands, offsets are 0, gains 1 and the
 * window weights 0. Under them the MaXX correction runs all its code and keeps the readings.
 */
public final class CalibrationTables {

    /**
     * Reference angle of each band for the 15, 25 and 45 degree channels.
     */
    public static final float[] reference15 = new float[NUMBER_OF_SPECTRAL_VALUES];
    public static final float[] reference25 = new float[NUMBER_OF_SPECTRAL_VALUES];
    public static final float[] reference45 = new float[NUMBER_OF_SPECTRAL_VALUES];

    /**
     * First band of each band's 5-band window, and which 5 weights of weights1 and weights2 apply.
     */
    public static final int[] indexMap = new int[NUMBER_OF_SPECTRAL_VALUES];
    /**
     * Left all 0 by the static block below.
     */
    public static final int[] orderMap = new int[NUMBER_OF_SPECTRAL_VALUES];

    /**
     * Equal weights that add up to 1; the window weights in correctionTable are 0, so these sums
     * add nothing.
     */
    public static final double[] weights1 = {0.2, 0.2, 0.2, 0.2, 0.2};
    public static final double[] weights2 = {0.2, 0.2, 0.2, 0.2, 0.2};

    /**
     * [0] offset, [1] gain, [2] and [3] the weights of the two window sums; then the angle (15, 25,
     * 45, 75, 110) and the band.
     */
    public static final double[][][] correctionTable = new double[4][5][NUMBER_OF_SPECTRAL_VALUES];

    static {
        Arrays.fill(reference15, 15);
        Arrays.fill(reference25, 25);
        Arrays.fill(reference45, 45);
        for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
            // Clamps the window start so the 5 bands i-2 to i+2 stay within 0 to 30: bands 0 to 2
            // start at 0, and band 30 starts at 26 (26 + 4 = 30).
            indexMap[i] = Math.min(Math.max(i - 2, 0), 26);
        }
        // Only the gains in [1] are set to 1; the offsets [0] and the window weights [2] and [3]
        // stay 0 from the array's creation.
        for (double[] gains : correctionTable[1]) {
            Arrays.fill(gains, 1);
        }
    }

    private CalibrationTables() {
    }
}
