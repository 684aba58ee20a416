/*
 * Tests the UDP discovery of boxes by sending hand-made replies from a loopback socket to port
 * 30303, where EasylinkDiscovery listens once started. A start followed at once by a stop must
 * release that port. Only one of the five replies, a two-token name-and-MAC line, must reach the
 * listener, and a second reply with the same MAC must not report the box again. The box's local
 * server address is built from the sender's host.
 */
package com.sollevia.chacondio.api.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sollevia.chacondio.api.model.LocalEasylink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EasylinkDiscoveryTest {

    @Test
    public void onlyTwoTokenRepliesAreKeptAndEachBoxOnce() throws Exception {
        // Collects each device the listener reports; the final count checks for duplicates.
        final List<LocalEasylink> found = new ArrayList<>();
        EasylinkDiscovery discovery = new EasylinkDiscovery(RuntimeEnvironment.getApplication(),
            new BroadcastDiscovery.Listener<LocalEasylink>() {
                public void onDiscoveryStopped() {
                }

                public void onDiscoveryStarted() {
                }

                public void onDeviceDiscovered(LocalEasylink device) {
                    found.add(device);
                }
            });
        assertTrue("nothing found before a start", discovery.getDiscoveredDevices().isEmpty());
        discovery.startDiscovery();
        discovery.stopDiscovery();
        Thread.sleep(1000);
        // Binding 30303 here succeeds only if the earlier immediate stop released the socket. The
        // socket is closed at once so the second start can bind.
        new DatagramSocket(30303).close(); // a discovery stopped at once frees its port
        discovery.startDiscovery();
        try (DatagramSocket box = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            String[] replies = {" Lead 00:00:00:00:00:01", "Alone", "HomeBox 00:04:A3:12:34:56\r\n",
                "Renamed 00:04:A3:12:34:56", "a b c"};
            // Resends the whole batch every 200 ms until a device arrives or 10 s pass. Packets
            // sent before the listener is ready therefore do not decide the result.
            long end = System.currentTimeMillis() + 10000;
            while (found.isEmpty() && System.currentTimeMillis() < end) {
                for (String reply : replies) {
                    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                    box.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), 30303));
                }
                Thread.sleep(200);
                // Runs the main looper so callbacks posted there reach the listener.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // After the first find, waits and idles once more so later packets, including the
            // renamed duplicate, are handled before counting.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stops in finally so port 30303 is released even if the test fails.
            discovery.stopDiscovery();
        }
        assertEquals(1, found.size());
        LocalEasylink easylink = found.get(0);
        assertEquals("HomeBox", easylink.getName());
        assertEquals("00:04:A3:12:34:56", easylink.getMacAddress());
        // The address is the sender's host with port 80 and the cgi-bin/api.cgi path.
        assertEquals("http://127.0.0.1:80/cgi-bin/api.cgi", easylink.getLocalServerAddress());
    }
}
