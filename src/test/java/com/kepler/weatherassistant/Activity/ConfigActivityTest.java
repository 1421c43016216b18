package com.kepler.weatherassistant.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.kepler.weatherassistant.R;
import com.kepler.weatherassistant.Screen;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import standin.ActivationServer;
import standin.WeatherStation;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The MAC the station reports in its SmartConfig answer; the admin-mode test expects it back
     * as 18FE34A1B2C3.
     */
    private static final byte[] STATION_MAC = {0x18, (byte) 0xFE, 0x34, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};
    /**
     * Started once before the first test and stopped after the last.
     */
    private static HttpServer activationServer;
    private ActivityController<ConfigActivity> controller;
    /**
     * The thread running the station side of SmartConfig; it stays null in tests that never start
     * one.
     */
    private Thread station;

    @BeforeClass
    public static void startActivationServer() throws Exception {
        activationServer = ActivationServer.start("127.0.0.2");  // apicloud.mob.com in stubs/net/hosts
    }

    @AfterClass
    public static void stopActivationServer() {
        activationServer.stop(0);
    }

    @After
    public void tearDown() throws Exception {
        // Joins the station first, for up to 10 s, so its 7001 socket is released before another
        // test binds that port.
        if (station != null) {
            station.join(10000);
        }
        ConfigActivity activity = controller.get();
        // Stops and closes the port 2002 listener left open by tests that reached admin mode, so
        // the next test can bind it.
        if (activity.udpSocket != null) {
            activity.runFlag = false;
            activity.udpSocket.close();
        }
        // One test destroys the activity itself, so destroy is skipped when that has already
        // happened.
        if (!activity.isDestroyed()) {
            controller.destroy();
        }
    }

    private ConfigActivity start(boolean isAdmin) throws Exception {
        // A fixed connection: SSID KeplerLab, BSSID 02:1a:11:f0:00:01, IP 127.0.0.1.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("KeplerLab");
        shadowOf(wifi).setBSSID("02:1a:11:f0:00:01");
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.getSharedPreferences("Preference", 0).edit()
                .putString("broadcastAddress", "127.0.0.1").putBoolean("isAdmin", isAdmin).commit();
        // The same two extras that SelectWifiActivity is shown to pass in its own test.
        Intent intent = new Intent(app, ConfigActivity.class).putExtra("SSID", "KeplerLab").putExtra("password", "secret88");
        // setup drives the activity through create, start and resume to visible, so the spinners
        // are filled when start returns.
        controller = Robolectric.buildActivity(ConfigActivity.class, intent).setup();
        return controller.get();
    }

    // The device's side of SmartConfig, on 127.0.0.1:7001
    private void startStation() throws Exception {
        // Bound on the test thread before the station thread starts, so port 7001 is already
        // listening when the config button is clicked.
        DatagramSocket socket = new DatagramSocket(7001, InetAddress.getByName("127.0.0.1"));
        station = new Thread(() -> {
            // Try-with-resources closes the socket when the station returns, freeing 7001 for a
            // later configureInAdminMode.
            try (DatagramSocket s = socket) {
                new WeatherStation("KeplerLab", STATION_MAC, InetAddress.getByName("127.0.0.1")).smartConfig(s);
            } catch (Exception e) {
                // An exception here ends only the station thread; the test then fails when its
                // wait times out.
                throw new RuntimeException(e);
            }
        });
        station.start();
    }

    // 一键配置 in admin mode, answered by the station: the app then listens on UDP 2002
    private void configureInAdminMode(ConfigActivity activity) throws Exception {
        startStation();
        activity.findViewById(R.id.configButton_Config).performClick();
        // 20 s leaves room for several rounds of 2 s guide packets plus 4 s datum packets before
        // the station answers.
        Screen.waitUntil("SmartConfig's answer", () -> "管理员模式".equals(Screen.hud()), 20000);
    }

    /**
     * Idles after selecting, so the selection's effects are applied before the caller asserts.
     */
    private static void pick(ConfigActivity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        Screen.idle();
    }

    private static Object[] items(ConfigActivity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        Object[] items = new Object[spinner.getCount()];
        for (int i = 0; i < items.length; i++) {
            // toString turns each item into its display name, which for the CityPicker classes is
            // the bare name.
            items[i] = spinner.getItemAtPosition(i).toString();
        }
        return items;
    }

    @Test
    public void spinnersCascadeAndTheCityFrameCarriesTheChoice() throws Exception {
        ConfigActivity activity = start(false);
        // At start the first entry of each level is selected; the county list begins with the
        // city's own name, followed by its districts.
        assertArrayEquals(new Object[]{"北京", "上海", "广东"}, items(activity, R.id.provinceSpinner_Config));
        assertArrayEquals(new Object[]{"北京", "海淀", "朝阳"}, items(activity, R.id.countySpinner_Config));
        assertEquals("北京", activity.currentCity);

        // Position 2 is 广东, whose cities replace the city spinner's list.
        pick(activity, R.id.provinceSpinner_Config, 2);
        assertArrayEquals(new Object[]{"广州", "深圳"}, items(activity, R.id.citySpinner_Config));
        pick(activity, R.id.citySpinner_Config, 1);
        assertArrayEquals(new Object[]{"深圳", "南山", "福田"}, items(activity, R.id.countySpinner_Config));
        assertEquals("深圳", activity.currentCity);
        // The chosen interval appears as the byte 4 in the city frame.
        pick(activity, R.id.timeSpinner_Config, 2);  // 4小时

        activity.cityTimeData();
        // Expected frame: AA 55 FF, type 6B, a length byte, the GB2312 name with '+', then 4 and
        // FF FF, with the rest of the 30 bytes zero. 深圳+ is 5 bytes, so the length is 5 + 1 = 6,
        // covering the text and the interval byte.
        byte[] city = "深圳+".getBytes("GB2312");
        byte[] expected = new byte[30];
        System.arraycopy(new byte[]{(byte) 0xAA, 0x55, (byte) 0xFF, 0x6B, (byte) (city.length + 1)}, 0, expected, 0, 5);
        System.arraycopy(city, 0, expected, 5, city.length);
        System.arraycopy(new byte[]{4, (byte) 0xFF, (byte) 0xFF}, 0, expected, 5 + city.length, 3);
        assertArrayEquals(expected, activity.sendByte);

        // The back image finishes the activity.
        activity.findViewById(R.id.backImg_Config).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeAndServerFrames() throws Exception {
        ConfigActivity activity = start(false);
        // Time frame: type 67 with length 12, then 12 ASCII digits, then FF FF and a zero byte.
        // Only the yyyyMMdd prefix is matched exactly; the last four digits are checked only as
        // digits.
        activity.dateData();
        String now = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, (byte) 0xFF, 0x67, 12}, Arrays.copyOf(activity.sendByte, 5));
        assertTrue(new String(activity.sendByte, 5, 12, "US-ASCII").matches(now + "\\d{4}"));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, 0}, Arrays.copyOfRange(activity.sendByte, 17, 20));

        // Server frame: type 69 with length 19, that is the 17 bytes of "wxserver.example+" plus
        // the two bytes 1F 4C after them, then FF FF. As in the other frames, the length counts
        // the payload before the FF FF.
        activity.serverData();
        byte[] expected = new byte[30];
        System.arraycopy(new byte[]{(byte) 0xAA, 0x55, (byte) 0xFF, 0x69, 19}, 0, expected, 0, 5);
        System.arraycopy("wxserver.example+".getBytes("US-ASCII"), 0, expected, 5, 17);
        System.arraycopy(new byte[]{0x1F, 0x4C, (byte) 0xFF, (byte) 0xFF}, 0, expected, 22, 4);
        assertArrayEquals(expected, activity.sendByte);
    }

    @Test
    public void locateWarnsWithoutGpsAndSelectsTheLocatedDistrict() throws Exception {
        ConfigActivity activity = start(false);
        // With GPS reported off, the click shows the warning toast but still starts a locator.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        pick(activity, R.id.provinceSpinner_Config, 2);
        activity.findViewById(R.id.locationButton_Config).performClick();
        assertEquals("请开启GPS！", ShadowToast.getTextOfLatestToast());
        // The first client is kept so the test can see that a second click stops it.
        AMapLocationClient first = activity.mlocationClient;
        Screen.waitUntil("the locator", first::isStarted, 5000);
        activity.findViewById(R.id.locationButton_Config).performClick();
        Screen.waitUntil("the first locator to stop", () -> !first.isStarted(), 5000);

        // A location with a nonzero error code leaves the selection at 广东.
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(12);
        activity.onLocationChanged(failed);
        Screen.idle();
        assertEquals("广东", ((Spinner) activity.findViewById(R.id.provinceSpinner_Config)).getSelectedItem().toString());

        // A successful fix maps names with 市 and 区 suffixes onto the picker entries that lack
        // them.
        AMapLocation located = new AMapLocation("lbs");
        located.setProvince("北京市");
        located.setCity("北京市");
        located.setDistrict("海淀区");
        activity.onLocationChanged(located);
        Screen.idle();
        assertEquals("北京", ((Spinner) activity.findViewById(R.id.provinceSpinner_Config)).getSelectedItem().toString());
        assertEquals("北京", ((Spinner) activity.findViewById(R.id.citySpinner_Config)).getSelectedItem().toString());
        assertEquals("海淀", ((Spinner) activity.findViewById(R.id.countySpinner_Config)).getSelectedItem().toString());
    }

    // Sends a status frame from the device to the app's port 2002 and waits for the frame the app builds.
    private static void deviceSays(ConfigActivity activity, String hex, int answerType) throws Exception {
        // Hex text to bytes: "aa55ff6801" becomes {0xAA, 0x55, 0xFF, 0x68, 0x01}.
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        // Zeroing the type byte lets the wait below tell a newly built frame from the previous
        // one.
        activity.sendByte[3] = 0;
        try (DatagramSocket device = new DatagramSocket()) {
            device.send(new DatagramPacket(frame, frame.length, InetAddress.getByName("127.0.0.1"), 2002));
        }
        // An answerType of 0 means no reply frame is expected.
        if (answerType != 0) {
            Screen.waitUntil("the answer to " + hex, () -> activity.sendByte[3] == (byte) answerType, 5000);
        }
    }

    @Test
    public void oneKeyConfigurationInAdminModeEndsInDone() throws Exception {
        ConfigActivity activity = start(true);
        configureInAdminMode(activity);
        // The station's MAC comes back as uppercase hex without separators.
        assertEquals("18FE34A1B2C3", activity.deviceMac);

        // Status frame 66 starts the time step with frame 67. In the steps below, a trailing 00
        // after 68, 6A or 6C makes the app resend the current frame, and 01 advances it: 68 01
        // leads to server frame 69, 6A 01 to city frame 6B, and 6C 01 to completion.
        deviceSays(activity, "aa55ff66", 0x67);
        Screen.waitUntil("the time", () -> "正在设置时间...".equals(Screen.hud()), 5000);
        deviceSays(activity, "aa55ff6800", 0x67);
        deviceSays(activity, "aa55ff6801", 0x69);
        Screen.waitUntil("the server", () -> "正在设置服务器...".equals(Screen.hud()), 5000);
        deviceSays(activity, "aa55ff6a00", 0x69);
        deviceSays(activity, "aa55ff6a01", 0x6B);
        Screen.waitUntil("the city", () -> "正在更新城市信息...".equals(Screen.hud()), 5000);
        deviceSays(activity, "aa55ff6c00", 0x6B);
        deviceSays(activity, "aa55ff6c01", 0);
        Screen.waitUntil("the end", () -> "配置完成！".equals(Screen.hud()), 5000);
    }

    @Test
    public void unactivatedDeviceAsksForItsSn() throws Exception {
        ConfigActivity activity = start(false);
        startStation();
        activity.findViewById(R.id.configButton_Config).performClick();
        // Without admin mode, the station's answer leads to the activation dialog.
        Screen.waitUntil("the SN dialog", () -> "设备未激活".equals(Screen.alertTitle()), 20000);

        // This SN is rejected, and the HUD reports it unusable.
        AlertDialog dialog = Screen.alert();
        ((EditText) shadowOf(dialog).getView()).setText("WD12345678901234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals("SN码不可用", Screen.hud());

        // checkSN reopens the dialog for a second try.
        activity.checkSN();
        dialog = Screen.alert();
        ((EditText) shadowOf(dialog).getView()).setText("KeplerOn");
        // KeplerOn is accepted; the activity switches to admin mode and opens its UDP socket.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(activity.isAdmin());
        assertEquals("管理员模式", Screen.hud());
        assertNotNull(activity.udpSocket);
    }

    @Test
    public void noAnswerFailsAfterThirtySecondsAndARetryListensAgain() throws Exception {
        ConfigActivity activity = start(true);
        configureInAdminMode(activity);
        activity.overTimeCount = 30;  // as if the station then said nothing for 30 s
        Screen.waitUntil("the time-out", () -> "配置失败,请重试".equals(Screen.alertTitle()), 5000);
        Screen.alert().dismiss();

        // The station thread ends after answering, so it is joined before a new station binds
        // 7001. The retry then answers a fresh status frame, which shows port 2002 is listening
        // again.
        station.join(10000);
        configureInAdminMode(activity);
        deviceSays(activity, "aa55ff66", 0x67);
    }

    @Test
    public void leavingTheScreenFreesThePortAndStopsLocating() throws Exception {
        ConfigActivity activity = start(true);
        configureInAdminMode(activity);
        activity.findViewById(R.id.locationButton_Config).performClick();
        Screen.waitUntil("the locator", () -> activity.mlocationClient.isStarted(), 5000);
        // Drives the lifecycle through pause, stop and destroy, as leaving the screen would.
        controller.pause().stop().destroy();
        // the receiving thread ends the close when it wakes, so the port frees a moment later
        Screen.waitUntil("the port to be free", () -> {
            try {
                // Binding 2002 succeeds only once the activity's socket has been released.
                new DatagramSocket(2002).close();
                return true;
            } catch (SocketException e) {
                return false;
            }
        }, 5000);
        Screen.waitUntil("the locator to stop", () -> !activity.mlocationClient.isStarted(), 5000);
    }

    @Test
    public void snCheckRefusesMalformedCodes() throws Exception {
        ConfigActivity activity = start(false);
        // Refused in turn: a code that is too short, an 18-character code with letters among the
        // digits, and an 18-character all-digit code.
        assertFalse(activity.isRightSn("WD1234"));
        assertFalse(activity.isRightSn("WD12AB5678901234AB"));
        assertFalse(activity.isRightSn("WD1234567890120000"));
    }
}
