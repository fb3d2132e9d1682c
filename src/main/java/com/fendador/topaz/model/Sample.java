/*
 * Stores a sample's timestamp, temperature, spectral values as doubles and LabCh floats. Its
 * constants also size the arrays in ByteReader and MeasurementData.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;

import java.util.Date;

/**
 * Container for the sample that is a part of a job.
 */
public class Sample {

    public static final int NUMBER_OF_SPECTRAL_VALUES = 31;
    public static final int LABCH_SIZE = 5;

    /**
     * Five rows of 31 values. Both arrays are fixed and returned by reference, so
     * MeasurementData.toSample fills them in place.
     */
    @NonNull private final double[][] spectralValues = new double[LABCH_SIZE][NUMBER_OF_SPECTRAL_VALUES];
    @NonNull private final float[][] labCh = new float[LABCH_SIZE][LABCH_SIZE];

    private Date timestamp;
    private float temperature;

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    @NonNull
    public double[][] getSpectralValues() {
        return spectralValues;
    }

    @NonNull
    public float[][] getLabCh() {
        return labCh;
    }
}
