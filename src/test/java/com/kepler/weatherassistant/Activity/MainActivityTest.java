/*
 * Robolectric tests for the main screen. They check both tabs with their labels and icons, the
 * device list on the first tab and the menu on the second, and that the plus and footer buttons
 * each launch SelectWifiActivity. The Screen shadow classes are installed for TabHost and TabSpec
 * in place of Robolectric's own.
 */
package com.kepler.weatherassistant.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.kepler.weatherassistant.R;
import com.kepler.weatherassistant.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Screen.RealTabHost.class, Screen.RealTabSpec.class})
public class MainActivityTest {

    @Test
    public void startsWithBothTabsAndTheDeviceList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabWidget tabs = activity.myTabHost.getTabWidget();
        assertEquals(2, tabs.getTabCount());
        String[] texts = {"我的设备", "个人中心"};
        for (int i = 0; i < 2; i++) {
            // Each tab indicator holds a label view and an icon view, and the icon must have a
            // drawable set.
            assertEquals(texts[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.textview)).getText());
            assertNotNull(((ImageView) tabs.getChildTabViewAt(i).findViewById(R.id.imageview)).getDrawable());
        }
        assertTrue(activity.findViewById(R.id.deviceList_myDevice).isShown());

        // Clicking the second indicator switches tabs; idling applies the switch before isShown is
        // checked.
        tabs.getChildTabViewAt(1).performClick();
        Screen.idle();
        ListView meList = activity.findViewById(R.id.myList_meCenter);
        assertTrue(meList.isShown());
        // The first two menu entries, in order.
        assertEquals("使用说明", meList.getAdapter().getItem(0));
        assertEquals("激活日期查询", meList.getAdapter().getItem(1));
    }

    @Test
    public void plusAndFooterButtonsOpenSelectWifi() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // getNextStartedActivity consumes each recorded intent, so each loop pass sees only the
        // launch made by its own button.
        for (int id : new int[]{R.id.plusButton_myDevice, R.id.footerImageButton_myDevice}) {
            View button = activity.findViewById(id);
            // performClick returns true only when a click listener is attached.
            assertTrue(button.performClick());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(SelectWifiActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
