/*
 * Checks two spectral helpers on flat spectra: SpectrumAverager must drop an outlying sample, and
 * Dither must leave dark data unchanged.
 */
package com.fendador.topaz.calibration.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fendador.topaz.measurement.MeasurementData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SpectraTest {

    @Test
    public void averageKeepsTheSamplesNearestTheMedian() {
        List<MeasurementData> measurements = new ArrayList<>();
        for (float level : new float[]{0.5f, 0.52f, 0.9f}) {
            MeasurementData measurement = new MeasurementData();
            Arrays.fill(measurement.getSpectralValues()[0], level);
            new LabConverter().reflectanceToLabLch(measurement.getSpectralValues()[0], measurement.getLabCh()[0]);
            measurements.add(measurement);
        }

        // The levels are 0.5, 0.52 and 0.9. Keeping the two nearest the median and averaging them
        // gives (0.5 + 0.52) / 2 = 0.51 in every band, checked here at band 10.
        assertEquals(0.51, new SpectrumAverager().compute(measurements, 1).getSpectralValues()[0][10], 1e-6);
    }

    @Test
    public void ditherLeavesDarkDataAlone() {
        double[] expected = new double[31];
        Arrays.fill(expected, 0.05);
        double[][] dark = {expected.clone(), expected.clone()};

        new Dither().dither(dark, 2);

        // A tolerance of 0 requires every 0.05 to come back exactly.
        assertArrayEquals(expected, dark[0], 0);
        assertArrayEquals(expected, dark[1], 0);
    }
}
