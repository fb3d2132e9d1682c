/*
 * Maps each TopazErrorCode value to the text used when an error or exception is built without a
 * message of its own. Every constant in TopazErrorCode has an entry. The table is filled once in
 * the static initializer and afterwards only read through messageFor; class initialization makes
 * the filled map visible to every thread. A code outside the table falls back to the UNKNOWN_ERROR
 * text.
 */
package com.fendador.topaz.device;

import com.fendador.topaz.TopazErrorCode;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {

    /**
     * Keyed by code value, so two constants with the same number would silently share whichever
     * message was put last.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();
    static {
        MESSAGES.put(TopazErrorCode.CONNECTION_ERROR, "Connection error");
        MESSAGES.put(TopazErrorCode.NOT_CONNECTED, "No device is connected");
        MESSAGES.put(TopazErrorCode.WRONG_RESPONSE, "Wrong response");
        MESSAGES.put(TopazErrorCode.RESPONSE_FORMAT_ERROR, "Response format error");
        MESSAGES.put(TopazErrorCode.UNKNOWN_ERROR, "Unknown Error");
        MESSAGES.put(TopazErrorCode.INVALID_UNLOCK_KEY, "Unlock key is invalid");
        MESSAGES.put(TopazErrorCode.RESPONSE_RECEIVING_ERROR, "Error while receiving response from device");
        MESSAGES.put(TopazErrorCode.REQUEST_SERIALIZING_ERROR, "Error while serializing the request");
        MESSAGES.put(TopazErrorCode.INVALID_UNLOCK_KEY_LENGTH, "Invalid unlock key length");
        MESSAGES.put(TopazErrorCode.JOB_DATA_NOT_AVAILABLE, "Job data not available");
        MESSAGES.put(TopazErrorCode.INVALID_JOB_IDENTIFIER_LENGTH, "Invalid job identifier length");
        MESSAGES.put(TopazErrorCode.INVALID_JOB_NAME_LENGTH, "Invalid job name length");
        MESSAGES.put(TopazErrorCode.INVALID_MEASUREMENTS_NUMBER, "Invalid measurements number");
        MESSAGES.put(TopazErrorCode.UNEXPECTED_ANGLES_IDENTIFIERS, "Found unexpected angle identifiers");
        MESSAGES.put(TopazErrorCode.UNSUPPORTED_INPUT_STRING_FORMAT, "Only characters in ISO 8859-1 are supported");
        MESSAGES.put(TopazErrorCode.START_DEVICE_DISCOVERY_FAILED, "Start devices discovery failed");
        MESSAGES.put(TopazErrorCode.UNKNOWN_DEVICE_TYPE_FOR_LEGACY_CORRECTION, "Device type unknown for legacy correction calculation");

        // Device-side codes start here. OK also has an entry, so an error built with that code
        // reads "OK".
        MESSAGES.put(TopazErrorCode.OK, "OK");
        MESSAGES.put(TopazErrorCode.UNKNOWN_CMD, "Command not known by Firmware");
        MESSAGES.put(TopazErrorCode.NOT_ALL_READ, "Not all bytes of the command were read (command is longer than expected by the device)");
        MESSAGES.put(TopazErrorCode.TEMP_SENSOR, "No or wrong output of sensor for temperature");
        MESSAGES.put(TopazErrorCode.PARAM_OUT_OF_RANGE, "One or more command parameters are out of range");
        MESSAGES.put(TopazErrorCode.FILE_OPEN, "File not found or can not be opened");
        MESSAGES.put(TopazErrorCode.FILE_READ, "Error while reading from file");
        // UNDEFINED and UNKNOWN_ERROR are separate codes whose texts differ only in letter case;
        // the fallback in messageFor uses the UNKNOWN_ERROR text.
        MESSAGES.put(TopazErrorCode.UNDEFINED, "Unknown error");
        MESSAGES.put(TopazErrorCode.AMBIENT_LIGHT, "Ambient light");
        MESSAGES.put(TopazErrorCode.FILE_SYSTEM, "Error with the filesystem on the device. Recalibration may help.");
        MESSAGES.put(TopazErrorCode.SYSTEM_BUSY, "Command cannot be executed because other operation is in progress");
        MESSAGES.put(TopazErrorCode.SHUTTER_PROBABLY_NOT_CLOSED, "Shutter was probably not closed");
        MESSAGES.put(TopazErrorCode.CHIP_ID_CRC, "HW-Error, reboot device");
        MESSAGES.put(TopazErrorCode.NOT_IMPLEMENTED_YET, "Command known but not yet implemented");
        MESSAGES.put(TopazErrorCode.JOB_ALREADY_DEFINED, "Job with same identifier already stored on the device");
        MESSAGES.put(TopazErrorCode.JOB_NOT_CREATED, "Job could not be created on the device");
        MESSAGES.put(TopazErrorCode.JOB_NOT_FOUND, "Job with corresponding identifier not on the device");
        MESSAGES.put(TopazErrorCode.JOB_NOT_DELETED, "Job not deleted because job identifier is unknown");
        MESSAGES.put(TopazErrorCode.JOB_LIST_FULL, "No more jobs can be stored on the device");
        MESSAGES.put(TopazErrorCode.SHUTTER, "Shutter does not move correctly");
        MESSAGES.put(TopazErrorCode.WHITE_CAL, "Check of internal white calibration failed");
        MESSAGES.put(TopazErrorCode.DEVICE_LOCKED, "Device is locked");

        MESSAGES.put(TopazErrorCode.WIFI_POWER_OFF, "Wi-Fi powered off");
        MESSAGES.put(TopazErrorCode.WIFI_INACTIVE, "Wi-Fi inactive");
        MESSAGES.put(TopazErrorCode.NOT_WIFI_CMD, "No Wi-Fi Command");
        MESSAGES.put(TopazErrorCode.WIFI_BUSY, "Wi-Fi Busy");
    }

    /**
     * Returns the stored text, or the UNKNOWN_ERROR text for an unlisted code. For example,
     * messageFor(TopazErrorCode.SHUTTER) gives "Shutter does not move correctly", while
     * messageFor(0) gives "Unknown Error". Every entry is a non-null literal, so the result is
     * never null.
     */
    public static String messageFor(int code) {
        if (MESSAGES.containsKey(code)) {
            return MESSAGES.get(code);
        }
        return MESSAGES.get(TopazErrorCode.UNKNOWN_ERROR);
    }
}
