/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7 is not served by a registry
 * here). The app uses no AppCompat feature, so it is support-v4's FragmentActivity.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
