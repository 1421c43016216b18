package com.kepler.weatherassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

/** What the user sees while the app's threads work: the HUD, the alerts, and waiting for them. */
public final class Screen {

    private Screen() {
    }

    /** Robolectric's own TabHost shadow keeps the tabs out of the TabWidget; these let the real tabs run. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    /**
     * Empty, so every TabSpec method runs its real code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    public static void idle() {
        // Runs what is queued on the main looper, including work posted from the app's other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after timeoutMs of real time. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Real time, because the app's network threads don't follow the looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; HUD: " + hud() + ", alert: " + alertTitle());
            }
            // Poll every 20 ms, running posted work between checks.
            Thread.sleep(20);
            idle();
        }
    }

    /** The status text of the HUD that shows, or null. */
    public static String hud() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // From the end, so the latest shown dialog wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!(dialog instanceof AlertDialog) && dialog.isShowing()) {
                return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            }
        }
        return null;
    }

    /** The alert that shows, or null. */
    public static AlertDialog alert() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    public static String alertTitle() {
        AlertDialog alert = alert();
        return alert == null ? null : String.valueOf(shadowOf(alert).getTitle());
    }
}
