package com.alrilia.color;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import com.fendador.topaz.Topaz;
import com.fendador.topaz.standin.TopazStandIn;
import com.quasator.color.shhybird.widget.MWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

/**
 * The web page's part, played under Robolectric: starts the Topaz stand-in on a data file and
 * MainActivity as the launcher does, then for each line of the calls file
 * ({@code <plugin class> <method> <JSON args>}) calls ALBridge.exec and prints the javascript:
 * reply with its Base64 payload decoded. Not a test; see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class TopazPageExample {

    /**
     * This path is relative to the working directory.
     */
    public static final String DEVICE_DATA = "src/test/resources/topaz/device.txt";

    @Test
    public void runCalls() throws Exception {
        // The device system property overrides the data file. The calls property has no default
        // and must be set.
        try (TopazStandIn device = new TopazStandIn(System.getProperty("device", DEVICE_DATA))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")), UTF_8);
            for (int line = 0; line < lines.size(); line++) {
                // Splitting into at most 3 parts keeps spaces inside the JSON args. Lines with
                // fewer than 2 words, such as blank ones, are skipped.
                String[] call = lines.get(line).trim().split("\\s+", 3);
                if (call.length >= 2) {
                    String callbackId = "cb" + (line + 1);
                    System.out.println("call  " + callbackId + " " + lines.get(line));
                    System.out.println("reply " + callbackId + " " + call(activity, call[0], call[1], call.length > 2 ? call[2] : "[]", callbackId));
                }
            }
        } finally {
            // Disconnects the Topaz singleton even when a call throws.
            Topaz.getInstance().disconnect();
        }
    }

    /**
     * Calls the plug-in as the page does and lets the app work until the reply to callbackId
     * arrives; gives the decoded reply, or null after 10 seconds without one.
     */
    public static String call(MainActivity activity, String plugin, String method, String args, String callbackId) throws InterruptedException {
        bridge(activity).exec(plugin, method, args, callbackId);
        // 1000 rounds with a 10 ms sleep each give the 10 seconds.
        for (int wait = 0; wait < 1000; wait++) {
            // Runs any main-looper work queued so far before looking for the reply.
            ShadowLooper.idleMainLooper();
            String reply = reply(activity, callbackId);
            if (reply != null) {
                return reply;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * The WebView's JavaScript interface that the page calls.
     */
    public static MWebView bridge(MainActivity activity) {
        return (MWebView) shadowOf(activity.appView).getJavascriptInterface("ALBridge");
    }

    /**
     * The decoded payload of the last URL the WebView loaded, if that is a reply to callbackId.
     */
    public static String reply(MainActivity activity, String callbackId) {
        String url = shadowOf(activity.appView).getLastLoadedUrl();
        String start = "javascript:" + callbackId + "('";
        // Any later load replaces the last URL, so only the latest reply can be read.
        if (url == null || !url.startsWith(start)) {
            return null;
        }
        // The reply looks like javascript:cb1('e30='); here the last 3 characters, "');", are cut
        // off, and e30= decodes to {}.
        return new String(Base64.getDecoder().decode(url.substring(start.length(), url.length() - 3)), UTF_8);
    }
}
