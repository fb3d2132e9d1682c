/*
 * The spectrum passes through toTristimulus, which dots it with each of the three cieMatching
 * rows, then through xyzToLab, which scales by whitePoint and compands, and finally through
 * labToLch. Both public entry points end in the same five-float output.
 */
package com.fendador.topaz.calibration.tables;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

/**
 * Calculates CIE L*a*b* and the chroma and hue of LCh from 31-band reflectance.
 */
public class LabConverter {

    /**
     * Three rows of 31 weights giving X, Y and Z, in the order xyzToLab reads them. toTristimulus
     * walks the full input length, so the spectrum may hold at most 31 entries.
     */
    private static final double[][] cieMatching = {
            {
                    0.143925, 0.675974, 1.60334, 2.45073, 3.41822, 3.69871,
                    3.06413, 1.93285, 0.802066, 0.156306, 0.0392156,
                    0.346863, 1.07029, 2.17005, 3.39707,
                    4.73243, 6.06978, 7.31125, 8.29061, 8.63356, 8.67241,
                    7.93031, 6.44558, 4.66899, 3.09533,
                    1.85936, 1.05572, 0.569944, 0.274013, 0.121374,
                    0.110485
            }, {
                    0.0151303, 0.0690723, 0.167873, 0.300181, 0.55392,
                    0.890128, 1.29037, 1.83840, 2.51966, 3.22641,
                    4.31997, 5.62136, 6.90733, 8.05917, 8.66801,
                    8.85456, 8.58104, 7.95110, 7.10592, 6.00416, 5.07860,
                    4.06462, 2.99920, 2.04176, 1.28958,
                    0.746179, 0.416539, 0.223003, 0.106660, 0.047149,
                    0.0429376
            }, {
                    0.643103, 3.10975, 7.62659, 12.0945, 17.5372, 19.8882,
                    17.6955, 12.9997, 7.69935, 3.93818, 2.04553,
                    1.04922, 0.543522, 0.278201, 0.121585, 0.0345379,
                    0.000547069, -0.000411933, 0.0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0
            }
    };

    /**
     * Divisor for each tristimulus value. Because the Y entry is 100, a Y of 100 gives fY = 1 and
     * L* = 100.
     */
    private static final double[] whitePoint = { 94.8109, 100.0, 107.305 };

    public LabConverter() {
    }

    /**
     * Widens the first NUMBER_OF_SPECTRAL_VALUES floats to double, so reflectanceData must hold at
     * least that many.
     */
    public void reflectanceToLabLch(float[] reflectanceData, float[] labChData) {
        double[] xyzInData = new double[NUMBER_OF_SPECTRAL_VALUES];

        int index;
        for (index = 0; index < xyzInData.length; index++) {
            xyzInData[index] = reflectanceData[index];
        }
        xyzToLabLch(xyzInData, labChData);
    }

    /**
     * Writes L*, a*, b*, chroma and hue in that order, so labChData needs at least five slots. The
     * LCh lightness duplicates L* and is not copied.
     */
    public void xyzToLabLch(double[] xyzInData, float[] labChData) {
        double[] tristim, lab, lch;
        int index;

        tristim = toTristimulus(xyzInData);
        lab = xyzToLab(tristim, whitePoint);
        lch = labToLch(lab);

        for (index = 0; index < 3; index++) {
            labChData[index] = (float) (lab[index]);
        }
        labChData[3] = (float) (lch[1]);
        labChData[4] = (float) (lch[2]);
    }

    private double[] toTristimulus(double[] spectralData) {
        double[] matchingData = { 0.0, 0.0, 0.0 };
        int i, spectrum;

        for (i = 0; i < matchingData.length; i++) {
            matchingData[i] = 0.0;
            for (spectrum = 0; spectrum < spectralData.length; spectrum++) {
                matchingData[i] += cieMatching[i][spectrum] * spectralData[spectrum];
            }
        }
        return matchingData;
    }

    private double[] xyzToLab(double[] xyz, double[] white) {
        double[] lab = { 0.0, 0.0, 0.0 };
        double fX, fY, fZ;

        fX = labCompand(xyz[0] / white[0]);
        fY = labCompand(xyz[1] / white[1]);
        fZ = labCompand(xyz[2] / white[2]);

        lab[0] = 116 * fY - 16;
        lab[1] = 500 * (fX - fY);
        lab[2] = 200 * (fY - fZ);
        return lab;
    }

    private double labCompand(double value) {
        double result;

        // Above (6/29)^3, about 0.008856, the cube root applies. Below it, the linear segment
        // meets the cube root at the threshold: 0.008856 gives about 0.2069 either way.
        if (value > Math.pow(6.0 / 29, 3)) {
            result = Math.pow(value, 1.0 / 3.0);
        } else {
            // linear segment: (29/6)^2 / 3
            result = value * 7.787037037037037 + 4.0 / 29.0;
        }
        return result;
    }

    private double[] labToLch(double[] lab) {
        double EPSILON = 0.0000001;
        double[] lch = { 0.0, 0.0, 0.0 };

        lch[0] = lab[0];
        // For example, a* = 3 and b* = 4 give chroma 5.
        lch[1] = Math.sqrt(lab[1] * lab[1] + lab[2] * lab[2]);

        /*
         * Watch out for positive/negative zeros.
         */
        if (Math.abs(lab[1]) < EPSILON) {
            // With a* effectively zero, the hue lies on an axis: 270 for negative b*, 90 for
            // positive b*, and 0 when both vanish.
            if (lab[2] < -EPSILON) {
                lch[2] = 270.0;
            } else if (lab[2] > EPSILON) {
                lch[2] = 90.0;
            } else {
                lch[2] = 0;
            }
        } else {
            // atan yields -90..90. Adding 180 for negative a* covers the left half-plane, and
            // adding 360 for positive a* with negative b* lifts results into 270..360. For
            // example, a* = 1 and b* = -1 give -45, then 315.
            lch[2] = Math.atan(lab[2] / lab[1]) * 180.0 / Math.PI;
            if (lab[1] < -EPSILON) {
                lch[2] += 180.0;
            } else if (lab[1] > EPSILON && lab[2] < -EPSILON) {
                lch[2] += 360.0;
            }
        }
        return lch;
    }

}
