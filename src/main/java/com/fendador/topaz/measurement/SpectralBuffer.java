/*
 * Fixed five-by-31 matrix, returned by reference, that MeasurementData copies readings into and
 * restores from.
 */
package com.fendador.topaz.measurement;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

/**
 * Buffer of spectral values.
 */
public class SpectralBuffer {

    private final float[][] data = new float[5][NUMBER_OF_SPECTRAL_VALUES];

    public float[][] getData() {
        return data;
    }
}
