/*
 * Carries the device details decoded by ByteReader.readDeviceInfo, plus a list of angle names set
 * separately. The four strings are fixed at construction and may be null when the response listed
 * fewer fields.
 */
package com.fendador.topaz.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for device information.
 */
public class DeviceInfo {
    @Nullable private final String deviceSerialNumber;
    @Nullable private final String whiteTileSerialNumber;
    @Nullable private final String calibrationDate;
    @Nullable private final String instrumentType;
    /**
     * Starts empty and is the only mutable state. setAngles swaps in the caller's list itself, and
     * getAngles returns that live list, so edits through either are shared.
     */
    @NonNull private List<String> angles = new ArrayList<>();

    public DeviceInfo(@Nullable String deviceSerialNumber,
                      @Nullable String whiteTileSerialNumber,
                      @Nullable String calibrationDate,
                      @Nullable String instrumentType) {
        this.deviceSerialNumber = deviceSerialNumber;
        this.whiteTileSerialNumber = whiteTileSerialNumber;
        this.calibrationDate = calibrationDate;
        this.instrumentType = instrumentType;
    }

    @Nullable
    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    @Nullable
    public String getWhiteTileSerialNumber() {
        return whiteTileSerialNumber;
    }

    @Nullable
    public String getCalibrationDate() {
        return calibrationDate;
    }

    @Nullable
    public String getInstrumentType() {
        return instrumentType;
    }

    @NonNull
    public List<String> getAngles() {
        return angles;
    }

    public void setAngles(@NonNull List<String> angles) {
        this.angles = angles;
    }
}
