/*
 * Runs SHTopazBridge against a TopazStandIn read from the device data file, calling it through
 * ALBridge as the page does and decoding each reply with TopazPageExample. The tests cover
 * connect, firmware version, unlock, the job list, a job's result checked against LabConverter,
 * deleting jobs, and network service discovery driven through Robolectric's NsdManager shadow.
 * Each test starts its own device and activity, and stopDevice clears the shared Topaz singleton
 * so that no connection or discovery carries into the next test.
 */
package com.alrilia.color.bridge;

import static com.alrilia.color.TopazPageExample.DEVICE_DATA;
import static com.alrilia.color.TopazPageExample.bridge;
import static com.alrilia.color.TopazPageExample.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.support.annotation.NonNull;

import com.alrilia.color.MainActivity;
import com.alrilia.color.TopazPageExample;
import com.fendador.topaz.Topaz;
import com.fendador.topaz.TopazError;
import com.fendador.topaz.calibration.tables.LabConverter;
import com.fendador.topaz.model.HostInfo;
import com.fendador.topaz.standin.TopazStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SHTopazBridgeTest {

    private TopazStandIn device;
    private MainActivity activity;
    private int calls;

    @Before
    public void startDeviceAndApp() throws Exception {
        device = new TopazStandIn(DEVICE_DATA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopDevice() throws Exception {
        // Topaz is one instance for all tests, so its connection and discovery must end here;
        // idling delivers any callback the stop posts.
        Topaz.getInstance().disconnect();
        device.close();
        Topaz.getInstance().stopDevicesDiscovery();
        ShadowLooper.idleMainLooper();
    }

    private JSONObject call(String method, String args) throws Exception {
        // The callback ids cb1, cb2 and so on count the calls of one test, so each reply is
        // matched to its own call.
        return new JSONObject(TopazPageExample.call(activity, SHTopazBridge.class.getName(), method, args, "cb" + ++calls));
    }

    private void connect() throws Exception {
        assertEquals("{\"code\":0}", call("connect", "[{\"ip\":\"localhost\"}]").toString());
    }

    @Test
    public void connectAnswersZeroOneOrNothing() throws Exception {
        connect();
        // With the device closed and the old connection dropped, a new connect to the same host
        // answers code 1.
        device.close();
        Topaz.getInstance().disconnect();
        assertEquals(1, call("connect", "[{\"ip\":\"localhost\"}]").getInt("code"));

        // An empty ip gets no reply, so this goes straight to exec instead of
        // TopazPageExample.call, which would poll for 10 seconds for nothing.
        bridge(activity).exec(SHTopazBridge.class.getName(), "connect", "[{\"ip\":\"\"}]", "none");
        ShadowLooper.idleMainLooper();
        assertNull(reply(activity, "none"));
    }

    @Test
    public void firmwareVersionIsTheDevicesText() throws Exception {
        connect();
        assertEquals("Topaz 2.4.1 stand-in", call("getFirmwareVersion", "[]").getJSONObject("data").getString("version"));
    }

    @Test
    public void unlockIsRefusedAndChecksTheKeyLength() throws Exception {
        connect();
        // A 16-digit key is refused with 8256 and a 4-digit key gets 8200, so a short key is told
        // apart from a refused one.
        assertEquals(8256, call("unlock", "[\"0123456789abcdef\"]").getInt("code"));
        assertEquals(8200, call("unlock", "[\"0123\"]").getInt("code"));
    }

    @Test
    public void jobListHasEveryPageWithColoursUnpacked() throws Exception {
        connect();
        JSONArray jobs = call("getJobList", "[]").getJSONArray("data");

        assertEquals(3, jobs.length());
        // The first job shows the whole reply shape, with its colour split into R, G and B fields.
        assertEquals("{\"identifier\":\"J1\",\"name\":\"Red panel\",\"status\":3,\"RGB\":{\"R\":200,\"G\":30,\"B\":40}}", jobs.get(0).toString());
        assertEquals("J3", jobs.getJSONObject(2).getString("identifier"));
    }

    @Test
    public void jobResultIsComputedFromTheReadings() throws Exception {
        connect();
        JSONObject data = call("getJobResult", "[{\"identifier\":\"J1\"}]").getJSONObject("data");
        JSONObject sample = data.getJSONObject("sample");
        // The first line that begins with reading holds its label and then 31 band values;
        // words[1] to words[31] fill reading15.
        String[] words = Files.readAllLines(Paths.get(DEVICE_DATA)).stream().filter(line -> line.startsWith("reading")).findFirst().get().split(" ");
        float[] reading15 = new float[31];
        for (int band = 0; band < 31; band++) {
            reading15[band] = Float.parseFloat(words[band + 1]);
        }
        float[] labCh = new float[5];
        // LabConverter fills five values from the same reflectances, and the first LabCh row must
        // match them within 1e-4.
        new LabConverter().reflectanceToLabLch(reading15, labCh);

        // SimpleDateFormat without a zone parses in the JVM's default time zone, so the expected
        // millisecond value depends on that zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse("2026-12-01T09:30:05").getTime(), data.getLong("timestamp"));
        assertEquals("[\"r45as15\",\"r45as25\",\"r45as45\",\"r45as75\",\"r45as110\"]", data.getJSONArray("angles").toString());
        assertEquals(31, sample.getInt("numberOfSpectralValues"));
        // The raw band value comes back unchanged because CalibrationTables leaves the MaXX
        // correction keeping the readings.
        assertEquals(reading15[15], sample.getJSONArray("spectralValues").getJSONArray(0).getDouble(15), 1e-6);
        for (int i = 0; i < 5; i++) {
            assertEquals(labCh[i], sample.getJSONArray("LabCh").getJSONArray(0).getDouble(i), 1e-4);
        }
        assertEquals(1, call("getJobResult", "[{\"identifier\":\"J2\"}]").getInt("code"));
    }

    @Test
    public void deletedJobLeavesTheList() throws Exception {
        connect();
        assertEquals(0, call("deleteJob", "[{\"identifier\":\"J2\"}]").getInt("code"));
        JSONArray jobs = call("getJobList", "[]").getJSONArray("data");
        // Deleting J2 leaves J1 and J3 in their order; an unknown J9 answers code 1.
        assertEquals(2, jobs.length());
        assertEquals("J1 J3", jobs.getJSONObject(0).getString("identifier") + " " + jobs.getJSONObject(1).getString("identifier"));
        assertEquals(1, call("deleteJob", "[{\"identifier\":\"J9\"}]").getInt("code"));
    }

    @Test
    public void discoveryReportsTheTopazServicesFound() throws Exception {
        // Start answers {"code":0} at once; later device-list events arrive on the same callback,
        // cb1.
        assertEquals("{\"code\":0}", call("startDeviceDiscovery", "[]").toString());
        NsdManager nsdManager = activity.getSystemService(NsdManager.class);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Topaz-0123");
        service.setServiceType("_zentrios._tcp");
        shadowOf(nsdManager).getDiscoveryListeners("_zentrios._tcp").get(0).onServiceFound(service);
        NsdManager.ResolveListener resolver = shadowOf(nsdManager).getResolveListeners(service).get(0);
        service.setHost(InetAddress.getLoopbackAddress());
        resolver.onServiceResolved(service);
        ShadowLooper.idleMainLooper();
        String devices = "[{\"host\":\"localhost\",\"address\":\"127.0.0.1\"}]";
        assertEquals("{\"code\":0,\"data\":{\"action\":\"update\",\"update\":" + devices + "}}", reply(activity, "cb1"));

        bridge(activity).exec(SHTopazBridge.class.getName(), "stopDeviceDiscovery", "[]", "stop");
        // Stop answers its own callback before any idling; the stop event on cb1, carrying the
        // same device list, follows only after the looper runs.
        assertEquals("{\"code\":0}", reply(activity, "stop"));
        ShadowLooper.idleMainLooper();
        assertEquals("{\"code\":0,\"data\":{\"action\":\"stop\",\"update\":" + devices + "}}", reply(activity, "cb1"));
    }

    @Test
    public void discoveryThatFailsToStartOrStopCanStartAgain() throws Exception {
        NsdManager nsdManager = activity.getSystemService(NsdManager.class);
        call("startDeviceDiscovery", "[]");
        NsdManager.DiscoveryListener listener = shadowOf(nsdManager).getDiscoveryListeners("_zentrios._tcp").get(0);
        // NsdManager drops a listener before it tells it of a failure
        ShadowNsdManager.reset();
        // The listener was read before reset, so the failure still reaches the bridge even though
        // the shadow has forgotten it, and the next start registers a fresh listener.
        listener.onStartDiscoveryFailed("_zentrios._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        // A start failure reaches the page as code 8272 on the start's callback.
        assertEquals(8272, new JSONObject(reply(activity, "cb1")).getInt("code"));

        call("startDeviceDiscovery", "[]");
        listener = shadowOf(nsdManager).getDiscoveryListeners("_zentrios._tcp").get(0);
        ShadowNsdManager.reset();
        listener.onStopDiscoveryFailed("_zentrios._tcp", NsdManager.FAILURE_INTERNAL_ERROR);
        // After a failed stop, a new start still succeeds.
        assertEquals("{\"code\":0}", call("startDeviceDiscovery", "[]").toString());
    }

    @Test
    public void eachDeviceListUpdateKeepsTheDevicesItWasSentFor() throws Exception {
        List<Integer> updates = new ArrayList<>();
        // Calls Topaz directly, without the bridge, to count how many devices each update carries.
        Topaz.getInstance().startDevicesDiscovery(activity, new Topaz.DeviceDiscoveryCallback() {
            @Override
            public void onDevicesListUpdated(@NonNull List<HostInfo> devices) {
                updates.add(devices.size());
            }

            @Override
            public void onDiscoveryStopped(@NonNull List<HostInfo> devices) {
            }

            @Override
            public void onError(@NonNull TopazError topazError) {
            }
        });
        NsdManager nsdManager = activity.getSystemService(NsdManager.class);
        NsdManager.DiscoveryListener listener = shadowOf(nsdManager).getDiscoveryListeners("_zentrios._tcp").get(0);
        for (int device = 1; device <= 2; device++) {
            NsdServiceInfo service = new NsdServiceInfo();
            service.setServiceName("Topaz-" + device);
            service.setServiceType("_zentrios._tcp");
            listener.onServiceFound(service);
            service.setHost(InetAddress.getByAddress("topaz" + device, new byte[]{127, 0, 0, (byte) device}));
            shadowOf(nsdManager).getResolveListeners(service).get(0).onServiceResolved(service);
        }
        ShadowLooper.idleMainLooper();

        // Updates run only after idling, yet they read 1 and then 2, so each callback got the list
        // as it was when sent, not the final one.
        assertEquals(Arrays.asList(1, 2), updates);
    }
}
