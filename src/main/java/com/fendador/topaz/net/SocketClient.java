/*
 * Sends and receives framed byte messages over a TCP connection on port 2000. Each frame is a
 * two-byte marker, a four-byte length, the payload and the marker again; send builds this and
 * receive strips it, returning only the payload. connect must succeed before send or receive. Any
 * I/O failure in connect, send or receive closes the socket, so later calls fail with
 * NOT_CONNECTED until connect runs again.
 */
package com.fendador.topaz.net;

import android.support.annotation.NonNull;

import com.fendador.topaz.TopazErrorCode;
import com.fendador.topaz.device.TopazException;
import com.fendador.topaz.io.ByteConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketClient {

    // Marker bytes written before and after each frame
    private static final byte[] FRAME_MARKER = new byte[]{'Z', (byte) 165};

    private Socket socket;
    private DataInputStream input;
    private DataOutputStream output;
    private String host;

    public void connect(@NonNull String host, int timeout) throws TopazException {
        connectWithRetry(host, timeout, true);
        // Stored only after connectWithRetry returns, because the disconnect inside it clears the
        // field; the value kept is the caller's host, even when the retry used a resolved address.
        this.host = host;
    }

    private void connectWithRetry(@NonNull String host, int timeout, boolean withRetry) throws TopazException {
        if (socket != null) {
            disconnect();
        }

        try {
            socket = new Socket();
            // The read timeout is set before connecting, and the connect call gets the same value
            // as its own timeout.
            setTimeout(timeout);
            socket.connect(new InetSocketAddress(host, 2000), timeout);
            output = new DataOutputStream(socket.getOutputStream());
            input = new DataInputStream(socket.getInputStream());
        } catch (UnknownHostException e) {
            if (withRetry) {
                // For an unknown host name, one retry is made with the address
                // NetUtils.resolveAddress gets through ping; passing withRetry false prevents a
                // second round.
                host = NetUtils.resolveAddress(host);
                if (host != null && !host.isEmpty()) {
                    connectWithRetry(host, timeout, false);
                    return;
                }
            }
            disconnect();
            throw new TopazException(TopazErrorCode.CONNECTION_ERROR, "Host not found: " + e.getMessage(), e);
        } catch (IOException e) {
            disconnect();
            throw new TopazException(TopazErrorCode.CONNECTION_ERROR, e.getMessage(), e);
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @SuppressWarnings("EmptyCatchBlock")
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
        } finally {
            host = null;
            socket = null;
            output = null;
            input = null;
        }
    }

    public void send(byte[] data, int timeout) throws TopazException {
        if (!isConnected()) {
            throw new TopazException(TopazErrorCode.NOT_CONNECTED);
        }

        try {
            // Each call sets its own read timeout, replacing the one from connect or from a
            // previous call.
            setTimeout(timeout);
            writeMarker();
            // Example: a 6-byte payload gets the length field 10.
            writeFrame(data);
            writePayload(data);
            writeMarker();
        } catch (IOException e) {
            disconnect();
            throw new TopazException(TopazErrorCode.NOT_CONNECTED, "Device disconnected: " + e.getMessage(), e);
        }
    }

    private void writeMarker() throws IOException {
        output.write(FRAME_MARKER);
    }

    private void writePayload(byte[] data) throws IOException {
        output.write(data);
    }

    private void writeFrame(byte[] data) throws IOException {
        output.write(createHeader(data));
    }

    // The length field counts the payload plus its own four bytes
    private byte[] createHeader(byte[] data) {
        return ByteConverter.toBytes(data.length + 4);
    }

    public byte[] receive(int timeout) throws TopazException {
        if (!isConnected()) {
            throw new TopazException(TopazErrorCode.NOT_CONNECTED);
        }
        try {
            setTimeout(timeout);
            readMarker();
            int length = readLength();
            byte[] payload = readPayload(length);
            readMarker();
            return payload;

        } catch (IOException e) {
            disconnect();
            throw new TopazException(TopazErrorCode.RESPONSE_RECEIVING_ERROR, e.getMessage(), e);
        }
    }

    private void setTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    private void readMarker() throws IOException {
        byte[] data = new byte[2];
        // The two marker bytes are consumed without being compared to FRAME_MARKER.
        input.readFully(data);
    }

    private int readLength() throws IOException {
        byte[] data = new byte[4];
        input.readFully(data);
        // Subtracts the length field's own four bytes: a value of 10 means 6 payload bytes, and 4
        // means an empty payload.
        return ByteConverter.toInt(data) - 4;
    }

    @NonNull
    private byte[] readPayload(int length) throws IOException {
        byte[] payload = new byte[length];
        // A zero-length payload skips the read and returns an empty array.
        if (length > 0) {
            input.readFully(payload, 0, payload.length);
        }
        return payload;
    }
}
