/*
 * Robolectric tests for the Wi-Fi selection screen. With a connection faked as KeplerLab, the
 * screen shows the SSID and focuses the password field; its buttons open ConfigActivity with SSID
 * and password extras, open the system Wi-Fi settings, or finish the screen. With no connection
 * set, it shows a WiFi未连接 dialog whose positive button opens the settings.
 */
package com.kepler.weatherassistant.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;

import com.kepler.weatherassistant.R;
import com.kepler.weatherassistant.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SelectWifiActivityTest {

    @Test
    public void connectedShowsTheSsidAndNextOpensConfigWithItAndThePassword() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("KeplerLab");
        // Set before setupActivity, because the SSID must already be shown right after creation.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        SelectWifiActivity activity = Robolectric.setupActivity(SelectWifiActivity.class);
        assertEquals("KeplerLab", ((EditText) activity.findViewById(R.id.SsidEditText_selectWifi)).getText().toString());
        EditText password = activity.findViewById(R.id.passwordEditText_selectWifi);
        assertTrue(password.hasFocus());

        password.setText("secret88");
        activity.findViewById(R.id.nextButton_SelectWifi).performClick();
        // The next button passes the shown SSID and the typed password as the two extras
        // ConfigActivityTest supplies.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("KeplerLab", started.getStringExtra("SSID"));
        assertEquals("secret88", started.getStringExtra("password"));

        activity.findViewById(R.id.changeWifiButton_selectWifi).performClick();
        // Change Wi-Fi goes to the system settings screen by action, not by component.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.backImg_selectWifi).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notConnectedAsksToConnect() {
        // No connection info is set here, so the screen treats Wi-Fi as not connected.
        SelectWifiActivity activity = Robolectric.setupActivity(SelectWifiActivity.class);
        assertEquals("WiFi未连接", Screen.alertTitle());
        // The dialog's positive button leads to the same settings action.
        Screen.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
