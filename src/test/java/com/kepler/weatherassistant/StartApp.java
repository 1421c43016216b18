/*
 * Runs as a JUnit test so the app gets a Robolectric host, and every input comes from system
 * properties with coded defaults. The Wi-Fi connection and the broadcast preference are planted
 * before any click, because the app reads them during the flow. Each screen is reached by taking
 * the intent the previous one started and building the next activity by hand. After the final
 * click the test polls the HUD and the alerts until the configuration finishes, an alert stops it
 * or two minutes pass. Screen supplies the looper and dialog helpers.
 */
package com.kepler.weatherassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.kepler.weatherassistant.Activity.ConfigActivity;
import com.kepler.weatherassistant.Activity.MainActivity;
import com.kepler.weatherassistant.Activity.SelectWifiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Starts the app in Robolectric, its host here (see README). With no properties it shows
 * MainActivity: prints what the screen shows and saves target/screen.png. With -Dssid=NAME it
 * configures a station as a user does: + → password → 下一步 → city and hours → 一键配置.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Screen.RealTabHost.class, Screen.RealTabSpec.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        String ssid = System.getProperty("ssid");
        if (ssid == null) {
            printTexts(main.getWindow().getDecorView());
            save(main, "target/screen.png");
            return;
        }
        // The app learns the network from WifiManager's connection info, so the shadow's info is
        // replaced with the SSID, BSSID and IP from the properties, defaulting to
        // 02:1a:11:f0:00:01 and 127.0.0.1.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID(System.getProperty("bssid", "02:1a:11:f0:00:01"));
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("phoneIp", "127.0.0.1")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(wifi);
        // commit writes synchronously, so the address is in place before the first click. It
        // defaults to the limited broadcast address 255.255.255.255.
        app.getSharedPreferences("Preference", 0).edit()
                .putString("broadcastAddress", System.getProperty("broadcast", "255.255.255.255")).commit();

        // A click only records the started intent. getNextStartedActivity takes it, and the next
        // activity is then built and set up here.
        main.findViewById(R.id.plusButton_myDevice).performClick();
        SelectWifiActivity select = Robolectric.buildActivity(SelectWifiActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) select.findViewById(R.id.passwordEditText_selectWifi)).setText(System.getProperty("password", ""));
        select.findViewById(R.id.nextButton_SelectWifi).performClick();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        // Picks run in screen order and each one idles the looper, so any listener fired by one
        // selection has run before the next pick. For example, hours 4 becomes the item text
        // "4小时".
        pick(config, R.id.provinceSpinner_Config, System.getProperty("province", "北京"));
        pick(config, R.id.citySpinner_Config, System.getProperty("city", "北京"));
        pick(config, R.id.timeSpinner_Config, System.getProperty("hours", "1") + "小时");
        config.findViewById(R.id.configButton_Config).performClick();

        // Polls every 100 ms for at most two minutes of real time and prints the HUD and alert
        // only when that pair changes.
        String shown = null;
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            Screen.idle();
            String now = Screen.hud() + " / " + Screen.alertTitle();
            if (!now.equals(shown)) {
                shown = now;
                System.out.println("screen: HUD " + Screen.hud() + ", alert " + Screen.alertTitle());
            }
            // The activation alert is answered only when -Dsn is given. Without it, this alert
            // still has a title, so the else branch ends the loop. Any other alert, or the HUD
            // showing 配置完成！, ends it too.
            if ("设备未激活".equals(Screen.alertTitle()) && System.getProperty("sn") != null) {
                android.app.AlertDialog dialog = Screen.alert();
                ((EditText) shadowOf(dialog).getView()).setText(System.getProperty("sn"));
                dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            } else if ("配置完成！".equals(Screen.hud()) || Screen.alertTitle() != null) {
                break;
            }
            Thread.sleep(100);
        }
        // The screen is saved whether the loop ended early or timed out.
        save(config, "target/config.png");
    }

    // Every item is compared by its text and the loop never stops early, so with duplicate items
    // the last match wins. If nothing matches, the spinner stays as it was.
    private static void pick(Activity activity, int spinnerId, String item) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                Screen.idle();
            }
        }
    }

    // Walks the view tree depth-first. A TextView is printed only if it is shown and not empty.
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    // NATIVE graphics mode makes draw render real pixels. The decor view must already have a size,
    // because Bitmap.createBitmap rejects a zero width or height. The target directory must also
    // exist, or the stream cannot open.
    private static void save(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
