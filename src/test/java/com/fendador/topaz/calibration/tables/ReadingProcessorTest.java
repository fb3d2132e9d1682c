package com.fendador.topaz.calibration.tables;

import static org.junit.Assert.assertArrayEquals;

import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.model.LegacyMode;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReadingProcessorTest {

    @Test
    public void maxxCorrectionUnderNeutralTablesKeepsTheReadings() throws Exception {
        List<String> angles = Arrays.asList("r45as15", "r45as25", "r45as45", "r45as75", "r45as110");
        float[] levels = {0.8f, 0.5f, 0.3f, 0.2f, 0.15f};
        MeasurementData measurement = new MeasurementData();
        for (int angle = 0; angle < 5; angle++) {
            for (int band = 0; band < 31; band++) {
                measurement.getReadings()[angle][band] = levels[angle] + band * 0.001f;
            }
        }

        new ReadingProcessor().processMeasurements(LegacyMode.MAXX, Collections.singletonList(measurement), angles, new float[31]);

        for (int angle = 0; angle < 5; angle++) {
            assertArrayEquals(measurement.getReadings()[angle], measurement.getSpectralValues()[angle], 1e-6f);
        }
    }
}
