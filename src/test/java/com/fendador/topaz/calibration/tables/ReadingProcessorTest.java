/*
 * Checks ReadingProcessor and ColorCorrector on cases whose outcome is known. The cases are
 * neutral tables that must keep the readings, equal readings at the end angles, two samples on
 * either side of a threshold that must correct alike, and angle sets that must be refused with a
 * given code. Tests overwrite parts of the constructor's graded five-angle data as they need.
 */
package com.fendador.topaz.calibration.tables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fendador.topaz.device.TopazException;
import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.model.LegacyMode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReadingProcessorTest {

    /**
     * JUnit 4 builds a new instance for each test method, so every test starts from a freshly
     * filled measurement and sees no other test's changes.
     */
    private final MeasurementData measurement = new MeasurementData();

    public ReadingProcessorTest() {
        // There is one level per angle row, and each band adds 0.001. For example, row 0 band 30
        // is 0.8 + 0.03 = 0.83, so no two bands of a row are equal.
        float[] levels = {0.8f, 0.5f, 0.3f, 0.2f, 0.15f};
        for (int angle = 0; angle < 5; angle++) {
            for (int band = 0; band < 31; band++) {
                measurement.getReadings()[angle][band] = levels[angle] + band * 0.001f;
            }
        }
    }

    @Test
    public void bothModesUnderNeutralTablesKeepTheReadings() throws Exception {
        List<String> angles = Arrays.asList("r45as15", "r45as25", "r45as45", "r45as75", "r45as110");
        for (LegacyMode mode : LegacyMode.values()) {
            // The all-zero array is the last argument for every mode. With it, each mode must give
            // spectral values equal to the readings within 1e-6.
            new ReadingProcessor().processMeasurements(mode, Collections.singletonList(measurement), angles, new float[31]);

            for (int angle = 0; angle < 5; angle++) {
                assertArrayEquals(measurement.getReadings()[angle], measurement.getSpectralValues()[angle], 1e-6f);
            }
        }
    }

    @Test
    public void equalReadingsAt15And110ComeBackUnchanged() throws Exception {
        for (int angle = 0; angle < 3; angle++) {
            Arrays.fill(measurement.getReadings()[angle], 0.4f);
        }
        List<String> angles = Arrays.asList("r45as15", "r45as45", "r45as110");
        new ReadingProcessor().processMeasurements(LegacyMode.MAXX, Collections.singletonList(measurement), angles, new float[31]);

        for (int angle = 0; angle < 3; angle++) {
            assertArrayEquals(measurement.getReadings()[angle], measurement.getSpectralValues()[angle], 1e-6f);
        }
    }

    @Test
    public void correctionOfA75HasNoStepWhereA15Crosses32() throws Exception {
        List<String> angles = Arrays.asList("r45as15", "r45as25", "r45as45", "r45as75", "r45as110");
        MeasurementData below = new MeasurementData();
        MeasurementData above = new MeasurementData();
        // Index 0 is never read, since the loop starts at angle 1; the first row is filled
        // separately below.
        float[] levels = {0, 0.6f, 0.3f, 0.1f, 0.05f};
        for (int angle = 1; angle < 5; angle++) {
            Arrays.fill(below.getReadings()[angle], levels[angle]);
            Arrays.fill(above.getReadings()[angle], levels[angle]);
        }
        // The samples differ only in their first row, 3.199 against 3.201, which lie just either
        // side of 3.2. A jump in the correction at that point would show as a gap between their
        // fourth rows.
        Arrays.fill(below.getReadings()[0], 3.199f);
        Arrays.fill(above.getReadings()[0], 3.201f);
        new ColorCorrector().correct(Arrays.asList(below, above), angles);

        // The fourth row, filled with 0.1, must come back as 0.0963 at band 30, so correct writes
        // its result into the readings themselves.
        assertEquals(0.0963f, below.getReadings()[3][30], 1e-4f);
        for (int band = 0; band < 31; band++) {
            assertEquals(below.getReadings()[3][band], above.getReadings()[3][band], 1e-5f);
        }
    }

    @Test
    public void angleSetsOutsideTheRulesAreRefused() {
        List<MeasurementData> measurements = Collections.singletonList(measurement);
        try {
            new ReadingProcessor().processMeasurements(LegacyMode.MAXX, measurements, Arrays.asList("r45as15", "r45as45"), new float[31]);
            throw new AssertionError("unsupported angle set passed");
        } catch (TopazException ex) {
            assertEquals(8208, ex.getCode());
        }
        try {
            // Five angles are given, but "r45as95" stands where "r45as110" is expected, so correct
            // must refuse the set with 8205.
            new ColorCorrector().correct(measurements, Arrays.asList("r45as15", "r45as25", "r45as45", "r45as75", "r45as95"));
            throw new AssertionError("missing angle passed");
        } catch (TopazException ex) {
            assertEquals(8205, ex.getCode());
        }
    }
}
