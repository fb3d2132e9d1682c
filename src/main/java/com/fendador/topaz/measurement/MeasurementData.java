/*
 * Holds one parsed measurement whose arrays are fixed and shared by reference, so ByteReader
 * writes readings, reference values and LabCh straight into them. snapshot copies readings into a
 * new SpectralBuffer, and restore copies a buffer into spectralValues. toSample takes
 * spectralValues, not readings, so spectral data stays zero unless restore ran first.
 */
package com.fendador.topaz.measurement;

import com.fendador.topaz.io.ArrayUtils;
import com.fendador.topaz.model.Sample;

import java.util.Date;

import static com.fendador.topaz.model.Sample.LABCH_SIZE;
import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

/**
 * Container for measurement data.
 */
public class MeasurementData {
    private Date timestamp;
    private float temperature;

    /**
     * Five rows match the limit ByteReader checks before filling.
     */
    private final float[][] readings = new float[5][NUMBER_OF_SPECTRAL_VALUES];
    private final float[][] spectralValues = new float[5][NUMBER_OF_SPECTRAL_VALUES];
    private final float[][] referenceValues = new float[5][NUMBER_OF_SPECTRAL_VALUES];
    private final float[][] labCh = new float[5][LABCH_SIZE];

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float[][] getReadings() {
        return readings;
    }

    public float[][] getSpectralValues() {
        return spectralValues;
    }

    public float[][] getReferenceValues() {
        return referenceValues;
    }

    public float[][] getLabCh() {
        return labCh;
    }

    public SpectralBuffer snapshot(float[] spectralValues) {
        SpectralBuffer buffer = new SpectralBuffer();
        ArrayUtils.copyMatrix(readings, buffer.getData());
        return buffer;
    }

    public void restore(SpectralBuffer buffer) {
        ArrayUtils.copyMatrix(buffer.getData(), spectralValues);
    }

    public Sample toSample() {
        Sample sample = new Sample();
        // The Date is copied, so changing the Sample's timestamp leaves this one intact. A null
        // timestamp leaves the sample's unset.
        if (timestamp != null) {
            sample.setTimestamp(new Date(timestamp.getTime()));
        }
        sample.setTemperature(temperature);
        ArrayUtils.copyMatrixToDouble(spectralValues, sample.getSpectralValues());
        ArrayUtils.copyMatrix(labCh, sample.getLabCh());
        return sample;
    }
}
