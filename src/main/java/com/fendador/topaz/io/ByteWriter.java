package com.fendador.topaz.io;

import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.TopazException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

/**
 * Allows to write bytes into the buffer.
 */
public class ByteWriter {
    private ByteArrayOutputStream buffer;

    /**
     * Resets buffer.
     */
    public void reset() {
        // Must be called before writing, because the buffer is null until then.
        buffer = new ByteArrayOutputStream();
    }

    /**
     * Writes a single byte.
     * @param value to write
     * @throws TopazException
     */
    public void writeByte(byte value) throws TopazException {
        writeRaw(ByteConverter.toBytes(value));
    }

    private void writeRaw(byte[] data) throws TopazException {
        try {
            buffer.write(data);
        } catch (IOException ex) {
            throw new TopazException(TopazErrorCode.REQUEST_SERIALIZING_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Writes an array of bytes.
     * @param data to write
     * @throws TopazException
     */
    public void writeBytes(byte[] data) throws TopazException {
        for (byte b : data) {
            writeByte(b);
        }
    }

    public void writeShort(short value) throws TopazException {
        writeRaw(ByteConverter.toBytes(value));
    }

    public void writeInt(int value) throws TopazException {
        writeRaw(ByteConverter.toBytes(value));
    }

    /**
     * Writes string to the buffer. Length of the string is pre-pended.
     * @param data String to write
     * @throws TopazException
     */
    public void writeString(String data) throws TopazException {
        byte[] bytes = encodeLatin1(data);
        // Matches ByteReader.readString, which expects a 4-byte length ahead of the bytes.
        writeInt(data.length());
        writeBytes(bytes);
    }

    /**
     * Round-trips through Latin-1 to detect characters the encoding would replace, throwing error
     * UNSUPPORTED_INPUT_STRING_FORMAT instead of sending altered text.
     */
    private byte[] encodeLatin1(String data) throws TopazException {
        try {
            byte[] encoded = data.getBytes(StandardCharsets.ISO_8859_1.name());
            if (new String(encoded, StandardCharsets.ISO_8859_1.name()).equals(data)) {
                return encoded;
            }

            throw new TopazException(TopazErrorCode.UNSUPPORTED_INPUT_STRING_FORMAT);
        } catch (UnsupportedEncodingException ex) {
            throw new TopazException(TopazErrorCode.REQUEST_SERIALIZING_ERROR, ex.getMessage(), ex);
        }
    }

    /**
     * Provides underlying array of bytes from which this object has been created.
     * @return Underlying array of bytes.
     */
    public byte[] toByteArray() {
        return buffer.toByteArray();
    }

    /**
     * Writes date into the buffer.
     * @param date to write.
     * @throws TopazException
     */
    public void writeDate(Date date) throws TopazException {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Year as 2 bytes and the other fields as 1 byte each, the same layout readDate expects.
        writeShort((short) calendar.get(Calendar.YEAR));
        // Calendar months run from 0, while the stream stores them from 1.
        writeByte((byte) (calendar.get(Calendar.MONTH) + 1));
        writeByte((byte) calendar.get(Calendar.DAY_OF_MONTH));
        writeByte((byte) calendar.get(Calendar.HOUR_OF_DAY));
        writeByte((byte) calendar.get(Calendar.MINUTE));
        writeByte((byte) calendar.get(Calendar.SECOND));
    }
}
