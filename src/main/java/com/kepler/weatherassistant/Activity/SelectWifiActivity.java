/*
 * Screen where the user confirms the phone's current Wi-Fi network and enters its password before
 * moving on to ConfigActivity. onCreate binds the views and registers their listeners in init,
 * then checkWifiConnect reads the connected SSID. If a network is connected, it fills the name
 * field and allows Next; otherwise it disables Next and offers to open the system Wi-Fi settings.
 * The check runs again in onRestart, so coming back from the settings screen refreshes the state.
 */
package com.kepler.weatherassistant.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.kepler.weatherassistant.R;

public class SelectWifiActivity extends AppCompatActivity {


    private EditText SsidET = null;//wifi名
    private EditText passwordET = null;//密码
    private ImageButton changeWifiButton = null;//转到WiFi设置
    private Button nextButton = null;//下一步
    private ImageView backImgView = null;//返回

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_wifi);
        //初始化
        init();
        // Must come after init, because it uses the views that init looks up. Its setClickable
        // call also has to follow registerNextButtonListener, since setting a click listener makes
        // the button clickable again.
        checkWifiConnect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        checkWifiConnect();
    }

    /*
    检测WiFi连接状态
     */
    void checkWifiConnect(){
        // When no network is connected, getSSID reports an unknown SSID. That text still contains
        // unknown after the quote stripping in getConnectWifiSsid.
        if (!getConnectWifiSsid().contains("unknown")){
            SsidET.setText(getConnectWifiSsid());
            nextButton.setClickable(true);
            passwordET.requestFocus();
        }else {
            //提示连接wifi
            nextButton.setClickable(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("WiFi未连接");
            builder.setMessage("请将手机连接WiFi后重试");
            // An empty listener still closes the dialog, because the builder's buttons dismiss it
            // by default.
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.setPositiveButton("去连接", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });
            builder.show();
        }
    }
    /*
    初始化
     */
    void init(){
        SsidET = (EditText)findViewById(R.id.SsidEditText_selectWifi);
        passwordET = (EditText)findViewById(R.id.passwordEditText_selectWifi);
        changeWifiButton = (ImageButton)findViewById(R.id.changeWifiButton_selectWifi);
        registerChangeWifiButtonListener();
        nextButton = (Button)findViewById(R.id.nextButton_SelectWifi);
        registerNextButtonListener();
        backImgView = (ImageView)findViewById(R.id.backImg_selectWifi);
        registerBackImgListener();
    }
    /*
    转到WiFi设置
     */
    void registerChangeWifiButtonListener(){
        changeWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }
    /*
    下一步
     */
    void registerNextButtonListener(){
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectWifiActivity.this,ConfigActivity.class);
                // ConfigActivity receives the network name and password under the extra keys SSID
                // and password.
                intent.putExtra("SSID",SsidET.getText().toString());
                intent.putExtra("password",passwordET.getText().toString());
                startActivity(intent);
            }
        });
    }
    /*
    返回
     */
    void registerBackImgListener(){
        backImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    /*
    获取连接的wifi名
     */
    private String getConnectWifiSsid(){
        WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiId = wifiInfo.getSSID();
        // getSSID wraps a named network in double quotes, and dropping the first and last
        // character removes them. For example, "HomeNet" with its quotes becomes HomeNet.
        return wifiId.substring(1,wifiId.length()-1);
    }
}
