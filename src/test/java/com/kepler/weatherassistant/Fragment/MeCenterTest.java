/*
 * Drives the second tab of MainActivity through Robolectric. Row 1 of its list opens an SN dialog:
 * its answers switch the "isAdmin" preference or show an error in the HUD. Row 0 opens
 * InstructionsActivity. isRightSn and CRC16 are called directly. Screen's helpers find the HUD and
 * the alert among the shown dialogs and run the main looper.
 */
package com.kepler.weatherassistant.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.kepler.weatherassistant.Activity.InstructionsActivity;
import com.kepler.weatherassistant.Activity.MainActivity;
import com.kepler.weatherassistant.Helper.CRC16;
import com.kepler.weatherassistant.R;
import com.kepler.weatherassistant.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RealTabHost.class, Screen.RealTabSpec.class})
public class MeCenterTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void openTheMeTab() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ((android.widget.TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1);
        Screen.idle();
        list = activity.findViewById(R.id.myList_meCenter);
    }

    // Clicks row 1, types the SN into the dialog and confirms it. It then runs the posted work and
    // returns the HUD's status text, or null if no HUD shows.
    private String query(String sn) {
        list.performItemClick(list.getChildAt(1), 1, 1);
        AlertDialog dialog = Screen.alert();
        assertEquals("请输入设备SN码", String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) shadowOf(dialog).getView()).setText(sn);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        return Screen.hud();
    }

    // Reads the flag back from the "Preference" file; a missing key counts as false.
    private boolean isAdmin() {
        return activity.getSharedPreferences("Preference", 0).getBoolean("isAdmin", false);
    }

    @Test
    public void activationQuerySwitchesAdminModeAndRefusesAWrongSn() {
        // Two code words switch admin mode on and off again, and any other short code only gets
        // the error status.
        assertEquals("启用管理员模式", query("KeplerOn"));
        assertTrue(isAdmin());
        assertEquals("禁用管理员模式", query("KeplerOff"));
        assertFalse(isAdmin());
        assertEquals("SN错误!", query("WD1234"));
    }

    @Test
    public void instructionsOpenAndShowTheirText() {
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The captured intent is replayed into a fresh InstructionsActivity, and the first child
        // of its content root must be the text view.
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, started).setup().get();
        TextView text = (TextView) ((android.view.ViewGroup) instructions.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().contains("一键配置"));
    }

    @Test
    public void snCheckRefusesMalformedCodes() {
        // 0x4B37 is the CRC-16/MODBUS check value for "123456789", so this pins calcCrc16 to that
        // variant.
        assertEquals(0x4B37, CRC16.calcCrc16("123456789".getBytes()));
        MeCenter meCenter = (MeCenter) activity.getSupportFragmentManager().findFragmentByTag("个人中心");
        // All three must be refused: a short code, an 18-character one with letters among its
        // digits, and an 18-character one of digits only.
        assertFalse(meCenter.isRightSn("WD1234"));
        assertFalse(meCenter.isRightSn("WD12AB5678901234AB"));
        assertFalse(meCenter.isRightSn("WD1234567890120000"));
    }
}
