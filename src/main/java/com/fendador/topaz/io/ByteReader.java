/*
 * Decodes an in-memory little-endian binary response into primitives, strings, dates, jobs,
 * measurements and device info. reset must run before any read, since every read uses the one
 * stream it creates. Bytes are consumed strictly in order, so the caller's sequence of calls must
 * mirror the response layout. A short or malformed response surfaces as TopazException with
 * RESPONSE_FORMAT_ERROR.
 */
package com.fendador.topaz.io;

import android.support.annotation.NonNull;

import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.TopazException;
import com.fendador.topaz.measurement.MeasurementData;
import com.fendador.topaz.model.DeviceInfo;
import com.fendador.topaz.model.Job;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.fendador.topaz.model.Sample.NUMBER_OF_SPECTRAL_VALUES;

/**
 * Reads bytes in binary format.
 */
public class ByteReader {
    private ByteArrayInputStream stream;

    /**
     * Creates new reader with specified input data.
     * @param data
     */
    public void reset(byte[] data) {
        stream = new ByteArrayInputStream(data);
    }

    /**
     * Reads a single byte.
     * @return data
     * @throws TopazException
     */
    public byte readByte() throws TopazException {
        return readFully(1)[0];
    }

    /**
     * Reads binary data from the stream.
     * @return data
     * @throws TopazException
     */
    private byte[] readFully(int count) throws TopazException {
        try {
            // Checking first lets the single read fill the whole array, because
            // ByteArrayInputStream returns fewer bytes only when fewer remain.
            ensureAvailable(count);
            byte[] data = new byte[count];
            stream.read(data);
            return data;
        } catch (IOException ex) {
            throw new TopazException(TopazErrorCode.RESPONSE_FORMAT_ERROR, ex.getMessage(), ex);
        }
    }

    private void ensureAvailable(int count) throws TopazException {
        // A negative count, as from a corrupt length prefix, is rejected just like one that is
        // larger than what remains.
        if (count < 0 || stream.available() < count) {
            throw new TopazException(TopazErrorCode.RESPONSE_FORMAT_ERROR);
        }
    }

    /**
     * Reads array of bytes from the stream.
     * @param count
     * @return data
     * @throws TopazException
     */
    public byte[] readBytes(int count) throws TopazException {
        byte[] data = new byte[count];
        for (int i = 0; i < data.length; i += 1) {
            data[i] = readByte();
        }
        return data;
    }

    /**
     * Reads short value from the stream.
     * @return data
     * @throws TopazException
     */
    public short readShort() throws TopazException {
        return ByteConverter.toShort(readFully(2));
    }

    public int readInt() throws TopazException {
        return ByteConverter.toInt(readFully(4));
    }

    private float readFloat() throws TopazException {
        return ByteConverter.toFloat(readFully(4));
    }

    private long readLong() throws TopazException {
        // The status is four bytes on the wire. Placing them in the low end of an eight-byte
        // little-endian buffer zero-extends them, so FF FF FF FF gives 4294967295 rather than -1.
        byte[] data = readFully(4);
        byte[] paddedData = new byte[8];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        return ByteConverter.toLong(paddedData);
    }

    public float[] readFloatArray() throws TopazException {
        int size = readInt();
        // The count is bounded by the remaining bytes before allocating. With 12 bytes left, a
        // count of 4 is refused because only 3 floats fit.
        if (size < 0 || size > stream.available() / 4) {
            throw new TopazException(TopazErrorCode.RESPONSE_FORMAT_ERROR);
        }
        float[] value = new float[size];
        for (int i = 0; i < size; i += 1) {
            value[i] = readFloat();
        }
        return value;
    }

    /**
     * Reads string from the stream.
     * @return string
     * @throws TopazException
     */
    public String readString() throws TopazException {
        // A four-byte length precedes the text. ISO-8859-1 maps each byte to one character, so a
        // length of 5 yields five characters.
        byte[] data = readFully(readInt());
        try {
            return new String(data, 0, data.length, StandardCharsets.ISO_8859_1.name());
        } catch (UnsupportedEncodingException ex) {
            throw new TopazException(TopazErrorCode.RESPONSE_FORMAT_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Reads list of strings from the stream.
     * @return list of strings
     * @throws TopazException
     */
    public List<String> readStringList() throws TopazException {
        // The count is one signed byte. A value with the high bit set is negative, and the loop
        // then yields an empty list.
        byte size = readByte();
        List<String> value = new ArrayList<>();
        for (int i = 0; i < size; i += 1) {
            value.add(readString());
        }
        return value;
    }

    /**
     * Reads job from the stream.
     * @return job
     * @throws TopazException
     */
    public Job readJob() throws TopazException {
        String identifier = readString();
        String name = readString();
        long status = readLong();
        return new Job(identifier, name, status);
    }

    /**
     * Reads list of jobs.
     * @return List of jobs.
     * @throws TopazException
     */
    public List<Job> readJobList() throws TopazException {
        byte size = readByte();
        List<Job> value = new ArrayList<>();
        for (int i = 0; i < size; i += 1) {
            value.add(readJob());
        }
        return value;
    }

    /**
     * Reads date from the stream.
     * @return date
     * @throws TopazException
     */
    public Date readDate() throws TopazException {
        // getInstance starts from the current time, so every field down to the millisecond is
        // overwritten.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, readShort());
        // Months are 1-based on the wire and 0-based in Calendar, so a byte of 3 becomes
        // Calendar.MARCH.
        calendar.set(Calendar.MONTH, readByte() - 1);
        calendar.set(Calendar.DAY_OF_MONTH, readByte());
        calendar.set(Calendar.HOUR_OF_DAY, readByte());
        calendar.set(Calendar.MINUTE, readByte());
        calendar.set(Calendar.SECOND, readByte());
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public List<MeasurementData> readMeasurements() throws TopazException {
        // The readings count applies to every measurement that follows.
        byte measurements = readByte();
        byte readings = readByte();

        List<MeasurementData> data = new ArrayList<>();
        for (int index = 0; index < measurements; index += 1) {
            data.add(readMeasurement(readings));
        }
        return data;
    }

    private MeasurementData readMeasurement(byte readings) throws TopazException {
        MeasurementData data = new MeasurementData();
        // Layout per measurement: a seven-byte date and a four-byte temperature, then per reading
        // 31 spectral, 31 reference and 3 LabCh floats. That is 260 bytes per reading.
        data.setTimestamp(readDate());
        data.setTemperature(readFloat());

        // A count above the five rows MeasurementData allocates is rejected before parsing. A
        // negative count skips the loop.
        if (readings > data.getReadings().length
                || readings > data.getReferenceValues().length
                || readings > data.getLabCh().length) {
            throw new TopazException(TopazErrorCode.RESPONSE_FORMAT_ERROR);
        }

        for (int index = 0; index < readings; index += 1) {
            for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                data.getReadings()[index][i] = readFloat();
            }
            for (int i = 0; i < NUMBER_OF_SPECTRAL_VALUES; i++) {
                data.getReferenceValues()[index][i] = readFloat();
            }
            // Only the first three of the LABCH_SIZE columns are filled here; the rest stay zero.
            for (int i = 0; i < 3; i++) {
                data.getLabCh()[index][i] = readFloat();
            }
        }

        return data;
    }

    /**
     * Reads extended device info from the stream.
     * @return Device info.
     * @throws TopazException
     */
    @NonNull
    public DeviceInfo readDeviceInfo() throws TopazException {
        // The leading int says how many of the four strings follow. With 2, only both serial
        // numbers are read and the rest stay null.
        int fieldsCount = readInt();

        String deviceSerialNumber = fieldsCount >= 1 ? this.readString() : null;
        String whiteTileSerialNumber = fieldsCount >= 2 ? this.readString() : null;
        String calibrationDate = fieldsCount >= 3 ? this.readString() : null;
        String instrumentType = fieldsCount >= 4 ? this.readString() : null;

        return new DeviceInfo(
                deviceSerialNumber,
                whiteTileSerialNumber,
                calibrationDate,
                instrumentType);
    }
}
