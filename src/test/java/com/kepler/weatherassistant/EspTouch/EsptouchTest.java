/*
 * Tests the SmartConfig sender against WeatherStation's decoder. The first test feeds the length
 * of every packet that EsptouchGenerator makes into WeatherStation.Datum, once with a shown SSID
 * and once with a hidden one, and expects the SSID, password and phone IP back. The second runs
 * __EsptouchTask on its own thread and sends it answers over loopback UDP. It then interrupts the
 * task and checks that the task gave up.
 */
package com.kepler.weatherassistant.EspTouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kepler.weatherassistant.EspTouch.task.EsptouchGenerator;
import com.kepler.weatherassistant.EspTouch.task.__EsptouchTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.WeatherStation;

@RunWith(RobolectricTestRunner.class)
public class EsptouchTest {

    private static final byte[] SSID = "KeplerLab".getBytes(StandardCharsets.UTF_8);
    private static final byte[] PASSWORD = "secret88".getBytes(StandardCharsets.UTF_8);
    private static final byte[] BSSID = {0x02, 0x1A, 0x11, (byte) 0xF0, 0x00, 0x01};
    private static final byte[] PHONE_IP = {(byte) 192, (byte) 168, 4, 2};

    @Test
    public void datumCodeDecodesBackToTheInput() {
        for (boolean hidden : new boolean[]{false, true}) {
            EsptouchGenerator generator = new EsptouchGenerator(SSID, BSSID, PASSWORD, PHONE_IP, hidden);
            // a station in range of the network knows a shown SSID; a hidden one must come in the code
            WeatherStation.Datum datum = new WeatherStation.Datum(hidden ? "OtherNet" : "KeplerLab");
            boolean decoded = false;
            // Datum only looks at the packet lengths. decoded keeps just the answer of the last
            // add, so the test passes only if the final packet reports the code complete.
            for (byte[][] code : new byte[][][]{generator.getGCBytes2(), generator.getDCBytes2()}) {
                for (byte[] packet : code) {
                    decoded = datum.add(packet.length);
                }
            }
            assertTrue("hidden: " + hidden, decoded);
            assertArrayEquals(SSID, datum.ssid);
            assertArrayEquals(PASSWORD, datum.password);
            assertArrayEquals(PHONE_IP, datum.phoneIp);
        }
    }

    @Test
    public void answerWithAWrongFirstByteIsIgnoredUntilInterrupted() throws Exception {
        __EsptouchTask task = new __EsptouchTask("KeplerLab", "02:1a:11:f0:00:01", "secret88", PHONE_IP, false, "127.0.0.1");
        FutureTask<IEsptouchResult> run = new FutureTask<>(task::executeForResult);
        new Thread(run).start();
        // Laid out as WeatherStation.smartConfig answers: one total byte, six MAC bytes, then four
        // IP bytes. Datum's total is 9 + password + SSID, that is 9 + 8 + 9 = 26, so the 27 here
        // is one too many.
        byte[] answer = {(byte) (SSID.length + PASSWORD.length + 9 + 1), 0x18, (byte) 0xFE, 0x34, 1, 2, 3, 127, 0, 0, 1};
        try (DatagramSocket device = new DatagramSocket()) {
            for (int i = 0; i < 10; i++) {
                device.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 18266));
                Thread.sleep(100);
            }
        }
        // By now ten answers have gone out, 100 ms apart, and the task must have accepted none of
        // them. It ends only on this interrupt, and get limits the wait to five seconds.
        task.interrupt();
        IEsptouchResult result = run.get(5, TimeUnit.SECONDS);
        assertFalse(result.isSuc());
        assertTrue(result.isCancelled());
    }
}
