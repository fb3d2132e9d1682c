/*
 * Turns measured spectra into Lab and LCh values, with an angle-based correction in MAXX legacy
 * mode. processMeasurements snapshots each measurement against the white tile. In MAXX mode it
 * replaces these buffers with the corrected copies from applyLegacyCorrection, restores them into
 * the measurements by list position, and then runs LabConverter on every channel. The correction
 * finds the r45as15..r45as110 channels by label and re-estimates some of them per band, using
 * quadratic interpolation at tabulated angles with a curvature-shifted middle node. It then passes
 * every present channel through the linear mix in fillChannel.
 */
package com.fendador.topaz.calibration.tables;

import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.TopazException;
import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.measurement.SpectralBuffer;
import com.fendador.topaz.io.ArrayUtils;
import com.fendador.topaz.model.LegacyMode;

import java.util.ArrayList;
import java.util.List;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

public class ReadingProcessor {

    /**
     * Measurements, snapshots and corrected buffers are matched by index, so applyLegacyCorrection
     * must return buffers in input order. cha_labels also sets how many channels per measurement
     * get converted, so getSpectralValues() and getLabCh() each need at least that many rows.
     */
    public void processMeasurements(LegacyMode mode, List<MeasurementData> measurements, List<String> cha_labels,
            float[] whiteTile) throws TopazException {
        List<SpectralBuffer> correctedBuffers = new ArrayList<>();

        for (MeasurementData measurement : measurements) {
            correctedBuffers.add(measurement.snapshot(whiteTile));
        }

        // Only MAXX mode is corrected; other modes restore the snapshots taken above. An
        // unsupported set of MAXX labels throws a TopazException before any measurement is
        // restored.
        if (mode == LegacyMode.MAXX) {
            correctedBuffers = applyLegacyCorrection(mode, cha_labels, correctedBuffers);
        }

        for (int i = 0; i < measurements.size(); i++) {
            measurements.get(i).restore(correctedBuffers.get(i));
        }

        LabConverter converter = new LabConverter();

        // Conversion runs only after every buffer is restored. It writes L*, a*, b*, chroma and
        // hue into each channel's LabCh row.
        for (MeasurementData measurement : measurements) {
            for (int ch = 0; ch < cha_labels.size(); ch++) {
                converter.reflectanceToLabLch(measurement.getSpectralValues()[ch], measurement.getLabCh()[ch]);
            }
        }
    }

    /*
     * Recomputes the aspecular channels by quadratic (Lagrange) interpolation through three
     * measured angles, where the middle angle is shifted according to the curvature of the readings.
     */
    private List<SpectralBuffer> applyLegacyCorrection(LegacyMode mode, List<String> cha_labels,
            List<SpectralBuffer> measurements) throws TopazException {
        // Results go into fresh buffers while every interpolation reads the input buffers, so a
        // channel rebuilt earlier in a sample never feeds the formulas for a later channel.
        List<SpectralBuffer> correctedMeasurements = new ArrayList<>();

        for (SpectralBuffer measurement : measurements) {
            SpectralBuffer copy = new SpectralBuffer();
            ArrayUtils.copyMatrix(measurement.getData(), copy.getData());
            correctedMeasurements.add(copy);
        }

        boolean has15 = false;
        boolean has25 = false;
        boolean has45 = false;
        boolean has75 = false;
        boolean has110 = false;
        int idx15 = 0;
        int idx25 = 0;
        int idx45 = 0;
        int idx75 = 0;
        int idx110 = 0;

        // If a label appears twice, the later index wins. An index stays 0 when its label is
        // absent, and the has flags keep such indices from being used.
        for (int i = 0; i < cha_labels.size(); i++) {
            if ("r45as15".equals(cha_labels.get(i))) {
                has15 = true;
                idx15 = i;
            }
            if ("r45as25".equals(cha_labels.get(i))) {
                has25 = true;
                idx25 = i;
            }
            if ("r45as45".equals(cha_labels.get(i))) {
                has45 = true;
                idx45 = i;
            }
            if ("r45as75".equals(cha_labels.get(i))) {
                has75 = true;
                idx75 = i;
            }
            if ("r45as110".equals(cha_labels.get(i))) {
                has110 = true;
                idx110 = i;
            }
        }

        // Five angles: ch15, ch25 and ch45 are rebuilt. The 75 channel serves only as an
        // interpolation node, and the 110 channel goes only through the final pass.
        if (has15 && has25 && has45 && has75 && has110) {
            for (int sample = 0; sample < correctedMeasurements.size(); sample++) {
                float[] r15 = measurements.get(sample).getData()[idx15];
                float[] r25 = measurements.get(sample).getData()[idx25];
                float[] r45 = measurements.get(sample).getData()[idx45];
                float[] r75 = measurements.get(sample).getData()[idx75];

                float[] ch15 = correctedMeasurements.get(sample).getData()[idx15];
                float[] ch25 = correctedMeasurements.get(sample).getData()[idx25];
                float[] ch45 = correctedMeasurements.get(sample).getData()[idx45];

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts15 = CalibrationTables.reference15[i];
                    // This measures the curvature of the 15, 25 and 45 readings relative to their
                    // span. For example, r15 = 10, r25 = 6 and r45 = 4 give scale 2/6 ≈ 0.333 and
                    // d ≈ 0.0803 + 0.4514·0.333 ≈ 0.231, which moves the middle node from 25 to
                    // about 22.69.
                    float scale = (r15[i] - 2 * r25[i] + r45[i]) / (r15[i] - r45[i]);

                    float d = 0.0803F + 0.4514F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 0.5F) {
                        d = 0.5F;
                    }

                    // These checks override the clamp and reset d for non-decreasing readings.
                    // They also catch r15 equal to r45, where scale divided by zero, because then
                    // either r15 <= r25 or r25 < r45 holds.
                    if (r15[i] <= r25[i]) {
                        d = 0;
                    }
                    if (r25[i] < r45[i]) {
                        d = 0;
                    }
                    // Since d is clamped to 0..0.5, the middle node tss25 stays within 20..25.
                    float tss25 = 25 - 10 * d;

                    // Lagrange quadratic through nodes 15, tss25 and 45, evaluated at the
                    // tabulated angle ts15; -30 and 30 are the fixed gaps 15-45 and 45-15. With d
                    // = 0 and ts15 = 15, the weights are 1, 0, 0 and ch15 equals r15.
                    ch15[i] = r15[i] * ((ts15 - tss25) * (ts15 - 45) / ((15 - tss25) * -30))
                            + r25[i] * ((ts15 - 45) * (ts15 - 15) / ((tss25 - 15) * (tss25 - 45)))
                            + r45[i] * ((ts15 - 15) * (ts15 - tss25) / ((45 - tss25) * 30));
                }

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts25 = CalibrationTables.reference25[i];
                    // The same curvature measure, taken over the 25, 45 and 75 readings. A zero
                    // denominator is caught by the r25 == r75 check below.
                    float scale = (r25[i] - 2 * r45[i] + r75[i]) / (r25[i] - r75[i]);

                    float d = -0.3832F + 1.1259F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 1.5F) {
                        d = 1.5F;
                    }

                    if (r25[i] < r45[i]) {
                        d = 0;
                    }
                    if (r45[i] < r75[i]) {
                        d = 0;
                    }
                    if (r25[i] == r75[i]) {
                        d = 0;
                    }
                    // With d clamped to 0..1.5, tss45 ranges over 15..45. The basis for nodes 25,
                    // tss45 and 75 is evaluated at ts25, where -50 and 50 are the gaps 25-75 and
                    // 75-25.
                    float tss45 = 45 - 20 * d;

                    ch25[i] = r25[i] * ((ts25 - tss45) * (ts25 - 75) / ((25 - tss45) * -50))
                            + r45[i] * ((ts25 - 75) * (ts25 - 25) / ((tss45 - 25) * (tss45 - 75)))
                            + r75[i] * ((ts25 - 25) * (ts25 - tss45) / (50 * (75 - tss45)));
                }

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts45 = CalibrationTables.reference45[i];
                    float scale = (r25[i] - 2 * r45[i] + r75[i]) / (r25[i] - r75[i]);

                    // Shares scale with the ch25 pass but uses its own line and a 0..0.6 clamp.
                    // The shifted node tss25 = 25 - 20d therefore lies in 13..25, and the
                    // quadratic runs through tss25, 45 and 75 at ts45.
                    float d = -0.3393F + 1.3914F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 0.6F) {
                        d = 0.6F;
                    }

                    if (r25[i] < r45[i]) {
                        d = 0;
                    }
                    if (r45[i] < r75[i]) {
                        d = 0;
                    }
                    if (r25[i] == r75[i]) {
                        d = 0;
                    }
                    float tss25 = 25 - 20 * d;

                    ch45[i] = r25[i] * ((ts45 - 45) * (ts45 - 75) / ((tss25 - 45) * (tss25 - 75)))
                            + r45[i] * ((ts45 - 75) * (ts45 - tss25) / ((45 - tss25) * -30))
                            + r75[i] * ((ts45 - tss25) * (ts45 - 45) / ((75 - tss25) * 30));
                }
            }
        } else if (!has15 && has25 && has45 && has75 && !has110) {
            // Three angles, 25, 45 and 75: these two passes repeat the ch25 and ch45 formulas of
            // the five-angle case unchanged.
            for (int sample = 0; sample < correctedMeasurements.size(); sample++) {
                float[] r25 = measurements.get(sample).getData()[idx25];
                float[] r45 = measurements.get(sample).getData()[idx45];
                float[] r75 = measurements.get(sample).getData()[idx75];

                float[] ch25 = correctedMeasurements.get(sample).getData()[idx25];
                float[] ch45 = correctedMeasurements.get(sample).getData()[idx45];

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts25 = CalibrationTables.reference25[i];
                    float scale = (r25[i] - 2 * r45[i] + r75[i]) / (r25[i] - r75[i]);

                    float d = -0.3832F + 1.1259F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 1.5F) {
                        d = 1.5F;
                    }

                    if (r25[i] < r45[i]) {
                        d = 0;
                    }
                    if (r45[i] < r75[i]) {
                        d = 0;
                    }
                    if (r25[i] == r75[i]) {
                        d = 0;
                    }
                    float tss45 = 45 - 20 * d;

                    ch25[i] = r25[i] * ((ts25 - tss45) * (ts25 - 75) / ((25 - tss45) * -50))
                            + r45[i] * ((ts25 - 75) * (ts25 - 25) / ((tss45 - 25) * (tss45 - 75)))
                            + r75[i] * ((ts25 - 25) * (ts25 - tss45) / (50 * (75 - tss45)));
                }

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts45 = CalibrationTables.reference45[i];
                    float scale = (r25[i] - 2 * r45[i] + r75[i]) / (r25[i] - r75[i]);

                    float d = -0.3393F + 1.3914F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 0.6F) {
                        d = 0.6F;
                    }

                    if (r25[i] < r45[i]) {
                        d = 0;
                    }
                    if (r45[i] < r75[i]) {
                        d = 0;
                    }
                    if (r25[i] == r75[i]) {
                        d = 0;
                    }
                    float tss25 = 25 - 20 * d;

                    ch45[i] = r25[i] * ((ts45 - 45) * (ts45 - 75) / ((tss25 - 45) * (tss25 - 75)))
                            + r45[i] * ((ts45 - 75) * (ts45 - tss25) / ((45 - tss25) * -30))
                            + r75[i] * ((ts45 - tss25) * (ts45 - 45) / ((75 - tss25) * 30));
                }
            }
        } else if (has15 && !has25 && has45 && !has75 && has110) {
            // Angles 15, 45 and 110: the curvature now spans 15 to 110, and two passes rebuild
            // ch15 and ch45.
            for (int sample = 0; sample < correctedMeasurements.size(); sample++) {
                float[] r15 = measurements.get(sample).getData()[idx15];
                float[] r45 = measurements.get(sample).getData()[idx45];
                float[] r110 = measurements.get(sample).getData()[idx110];

                float[] ch15 = correctedMeasurements.get(sample).getData()[idx15];
                float[] ch45 = correctedMeasurements.get(sample).getData()[idx45];

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts15 = CalibrationTables.reference15[i];

                    float scale = (r15[i] - 2 * r45[i] + r110[i]) / (r15[i] - r110[i]);
                    // Negative curvature, with r15 + r110 below 2·r45, forces scale to 0. That
                    // leaves d at the negative intercept, which the clamp turns into 0.
                    if ((r15[i] + r110[i]) < (2 * r45[i])) {
                        scale = 0;
                    }

                    float d = -0.1238F + 0.83F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 0.6F) {
                        d = 0.6F;
                    }

                    // d is reset when r15 falls below r45 or r110, or equals r110; the equality
                    // case covers the zero denominator of scale.
                    if (r15[i] < r45[i]) {
                        d = 0;
                    }
                    if (r15[i] < r110[i]) {
                        d = 0;
                    }
                    if (r15[i] == r110[i]) {
                        d = 0;
                    }
                    // d in 0..0.6 places the middle node at 27..45; -95 and 95 are the gaps 15-110
                    // and 110-15.
                    float tss45 = 45 - 30 * d;

                    ch15[i] = r15[i] * ((ts15 - tss45) * (ts15 - 110) / ((15 - tss45) * -95))
                            + r45[i] * ((ts15 - 110) * (ts15 - 15) / ((tss45 - 15) * (tss45 - 110)))
                            + r110[i] * ((ts15 - 15) * (ts15 - tss45) / (95 * (110 - tss45)));
                }

                for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                    float ts45 = CalibrationTables.reference45[i];

                    float scale = (r15[i] - 2 * r45[i] + r110[i]) / (r15[i] - r110[i]);
                    if ((r15[i] + r110[i]) < (2 * r45[i])) {
                        scale = 0;
                    }

                    float d = -0.0779F + 1.5F * scale;
                    if (scale < 0) {
                        d = 0;
                    }
                    if (d < 0) {
                        d = 0;
                    }
                    if (d > 1.5F) {
                        d = 1.5F;
                    }

                    if (r15[i] < r45[i]) {
                        d = 0;
                    }
                    if (r15[i] < r110[i]) {
                        d = 0;
                    }
                    if (r15[i] == r110[i]) {
                        d = 0;
                    }
                    // With d in 0..1.5, the moved node tss15 ranges from -30 to 15. The quadratic
                    // runs through tss15, 45 and 110, with a fixed gap of 65 between 45 and 110.
                    float tss15 = 15 - 30 * d;

                    ch45[i] = r15[i] * ((ts45 - 45) * (ts45 - 110) / ((tss15 - 45) * (tss15 - 110)))
                            + r45[i] * ((ts45 - 110) * (ts45 - tss15) / ((45 - tss15) * -65))
                            + r110[i] * ((ts45 - tss15) * (ts45 - 45) / ((110 - tss15) * 65));
                }
            }
        } else {
            throw new TopazException(TopazErrorCode.UNKNOWN_DEVICE_TYPE_FOR_LEGACY_CORRECTION);
        }

        // Every present channel, interpolated or not, then gets the per-angle correction from
        // fillChannel in place. The last argument picks the table row: 0 to 4 for 15, 25, 45, 75
        // and 110.
        for (int sample = 0; sample < correctedMeasurements.size(); sample++) {
            if (has15 == true) {
                fillChannel(correctedMeasurements.get(sample).getData()[idx15],
                        correctedMeasurements.get(sample).getData()[idx15], 0);
            }
            if (has25 == true) {
                fillChannel(correctedMeasurements.get(sample).getData()[idx25],
                        correctedMeasurements.get(sample).getData()[idx25], 1);
            }
            if (has45 == true) {
                fillChannel(correctedMeasurements.get(sample).getData()[idx45],
                        correctedMeasurements.get(sample).getData()[idx45], 2);
            }
            if (has75 == true) {
                fillChannel(correctedMeasurements.get(sample).getData()[idx75],
                        correctedMeasurements.get(sample).getData()[idx75], 3);
            }
            if (has110 == true) {
                fillChannel(correctedMeasurements.get(sample).getData()[idx110],
                        correctedMeasurements.get(sample).getData()[idx110], 4);
            }
        }

        return correctedMeasurements;
    }

    // Weighted sum over a window of 5 neighbouring bands for each of the 31 output bands.
    private double[] integrate(float[] inputData, double[] corrMod) {
        int index, iw;
        double[] outData = new double[NUMBER_OF_SPECTRAL_VALUES];

        // The window for each band starts at indexMap[iw], so indexMap[iw] + 4 must be a valid
        // index into inputData. orderMap[iw] picks a block of five weights; for example, indexMap
        // 3 with orderMap 2 multiplies inputs 3..7 by weights 10..14.
        for (iw = 0; iw < NUMBER_OF_SPECTRAL_VALUES; iw++) {
            double temp = 0.0;
            for (index = 0; index < 5; index++) {
                temp += inputData[CalibrationTables.indexMap[iw] + index]
                        * corrMod[CalibrationTables.orderMap[iw] * 5 + index];
            }
            outData[iw] = temp;
        }
        return outData;
    }

    /**
     * Maps each band to c0 + c1·value + c2·int1 + c3·int2, with coefficients taken from
     * correctionTable[k][t][band]. Both windowed sums are computed before the loop writes, and
     * each band reads only its own source value before overwriting it. Passing the same array as
     * source and dest therefore gives the same result as separate arrays.
     */
    private void fillChannel(float[] source, float[] dest, int t) {
        int i;

        double[] int1 = integrate(source, CalibrationTables.weights1);
        double[] int2 = integrate(source, CalibrationTables.weights2);

        for (i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
            dest[i] = (float) (CalibrationTables.correctionTable[0][t][i] + CalibrationTables.correctionTable[1][t][i]
                    * source[i] + CalibrationTables.correctionTable[2][t][i] * int1[i]
                                    + CalibrationTables.correctionTable[3][t][i] * int2[i]);
        }
    }
}
