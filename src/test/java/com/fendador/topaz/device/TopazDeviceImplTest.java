/*
 * Drives the Topaz client against TopazStandIn loaded from the example data, covering clock,
 * shutter, device information, chunked text files, job limits and disconnection. Later tests
 * replace it with a one-shot server on the same port 2000 that answers with canned frames, to see
 * how the client treats a wrong, cut-short or empty reply. Setup connects and teardown disconnects
 * and closes the device, freeing the port for the next test.
 */
package com.fendador.topaz.device;

import static com.alrilia.color.TopazPageExample.DEVICE_DATA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fendador.topaz.Topaz;
import com.fendador.topaz.TopazError;
import com.fendador.topaz.model.DeviceInfo;
import com.fendador.topaz.model.Job;
import com.fendador.topaz.standin.TopazStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TopazDeviceImplTest {

    private final Topaz topaz = Topaz.getInstance();
    private TopazStandIn device;

    @Before
    public void connect() throws Exception {
        device = new TopazStandIn(DEVICE_DATA);
        assertTrue(topaz.connect("localhost").isSuccess());
    }

    @After
    public void disconnect() throws Exception {
        topaz.disconnect();
        device.close();
    }

    @Test
    public void clockAndShutterFollowTheCommands() {
        Date newTime = new Date(1893553445000L);
        assertTrue(topaz.setTime(newTime).isSuccess());
        // The 3000 ms tolerance covers the time between the two calls and TopazStandIn's dates,
        // which carry whole seconds only.
        assertEquals(newTime.getTime(), topaz.getTime().getResponse().getTime(), 3000);

        assertEquals(1, (int) topaz.openShutter().getResponse());
        assertEquals(0, (int) topaz.closeShutter().getResponse());
    }

    @Test
    public void deviceInformationHasItsFieldsAndAngles() {
        DeviceInfo info = topaz.getDeviceInformation().getResponse();

        assertEquals("TPZ-000123", info.getDeviceSerialNumber());
        assertEquals("Topaz 5-angle", info.getInstrumentType());
        assertEquals(Arrays.asList("r45as15", "r45as25", "r45as45", "r45as75", "r45as110"), info.getAngles());
    }

    @Test
    public void textFilesArriveWholeOverSeveralChunks() throws Exception {
        // TopazStandIn sends files 24 characters at a time. This 33-character report therefore
        // takes two chunks, and the 66-character log below takes three.
        assertEquals("lamp OK\nshutter OK\nwhite tile OK\n", topaz.getSelftestReport().getResponse());
        assertEquals("2026-11-02 10:15 lamp warm-up slow\n2026-11-20 08:01 shutter retry\n", topaz.getDeviceLog().getResponse());

        device.close();
        File bareDevice = File.createTempFile("topaz", ".txt");
        Files.write(bareDevice.toPath(), "firmware 1.0\n".getBytes());
        device = new TopazStandIn(bareDevice.getPath());
        topaz.connect("localhost");
        // The new TopazStandIn was loaded from a file with only a firmware line, so it has no
        // files. It answers the open request with status 13067, which the client must pass on as
        // the error code.
        assertEquals(13067, topaz.getDeviceLog().getError().getCode());
    }

    @Test
    public void addedJobIsStoredWithinTheLimits() {
        assertTrue(topaz.addJob("J4", "Wall", 3).isSuccess());
        List<Job> jobs = topaz.getJobList().getResponse();
        assertEquals("Wall", jobs.get(3).getName());
        assertTrue(jobs.get(3).hasName());

        // An identifier of 22 characters gives 8240 and a name of 41 characters gives 8241. The
        // third argument gives 8242 at both 0 and 256, while 3 is accepted above.
        assertEquals(8240, topaz.addJob("J123456789012345678901", "Wall", 3).getError().getCode());
        assertEquals(8241, topaz.addJob("J5", new String(new char[41]).replace('\0', 'n'), 3).getError().getCode());
        assertEquals(8242, topaz.addJob("J5", "Wall", 0).getError().getCode());
        assertEquals(8242, topaz.addJob("J5", "Wall", 256).getError().getCode());
        // This request is valid, so it reaches the device, and TopazStandIn refuses an identifier
        // it already holds with 13104.
        assertEquals(13104, topaz.addJob("J1", "Again", 3).getError().getCode());
    }

    @Test
    public void disconnectedDeviceAnswersNothing() {
        assertTrue(topaz.checkConnection(1000).isSuccess());
        topaz.disconnect();

        assertFalse(topaz.isConnected());
        assertEquals(8193, topaz.getFirmwareInformation().getError().getCode());
    }

    // A device on port 2000 that answers each request with the next of the given frames, then
    // closes the connection
    private ServerSocket fakeDevice(byte[]... replies) throws IOException {
        // TopazStandIn holds port 2000, so it is closed before the bind; reuse-address lets the
        // port be bound again at once.
        device.close();
        ServerSocket fake = new ServerSocket();
        fake.setReuseAddress(true);
        fake.bind(new InetSocketAddress(2000));
        new Thread(() -> {
            try (Socket socket = fake.accept()) {
                DataInputStream request = new DataInputStream(socket.getInputStream());
                for (byte[] reply : replies) {
                    byte[] head = new byte[6];
                    request.readFully(head);
                    // A request frame is a 6-byte head (marker and length), then length - 2 more
                    // bytes for the payload and end marker. Only the low byte of the length is
                    // used, so this holds only for frames whose length is below 256.
                    request.readFully(new byte[(head[2] & 0xff) - 2]);
                    socket.getOutputStream().write(reply);
                }
            } catch (IOException ignored) {
                // the test fails on its own
            }
        }).start();
        topaz.connect("localhost");
        return fake;
    }

    @Test
    public void replyToAnotherCommandIsRejected() throws Exception {
        try (ServerSocket wrongDevice = fakeDevice(new byte[]{'Z', (byte) 165, 16, 0, 0, 0, 0, 0, -128, 0, 1, 0, 0, 0, 1, 51, 0, 0, 'Z', (byte) 165})) {
            // The canned frame is as long as its length field says, so the expected 8194 comes
            // from its content rather than its size.
            assertEquals(8194, topaz.getFirmwareInformation().getError().getCode());
        }
    }

    @Test
    public void replyCutShortIsAnErrorWithItsTextAndEndsTheConnection() throws Exception {
        // Only 4 of the 6 head bytes are sent before the thread ends and closes the socket, so the
        // client's read fails partway through.
        try (ServerSocket cutDevice = fakeDevice(new byte[]{'Z', (byte) 165, 16, 0})) {
            TopazError error = topaz.getFirmwareInformation().getError();

            assertEquals(8196, error.getCode());
            assertEquals("Error while receiving response from device", error.getMessage());
            assertFalse(topaz.isConnected());
        }
    }

    @Test
    public void emptyJobPageEndsTheList() throws Exception {
        byte[] count = {'Z', (byte) 165, 20, 0, 0, 0, 0, 0, -128, 0, 112, 119, 0, 0, 1, 51, 0, 0, 1, 0, 6, 0, 'Z', (byte) 165};
        byte[] emptyPage = {'Z', (byte) 165, 17, 0, 0, 0, 0, 0, -128, 0, 96, 119, 0, 0, 1, 51, 0, 0, 0, 'Z', (byte) 165};
        try (ServerSocket fewerJobs = fakeDevice(count, emptyPage)) {
            // The server has only these two replies before it closes. An empty list therefore
            // means the client stopped at the empty page instead of asking for another.
            assertEquals(0, topaz.getJobList().getResponse().size());
        }
    }
}
