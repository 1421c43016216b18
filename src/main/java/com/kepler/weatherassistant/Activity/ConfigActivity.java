/*
 * Walks the phone through setting up a weather device and reports progress in a progress HUD.
 * Pressing the config button sends the Wi-Fi credentials with an EsptouchTask and starts a
 * one-second ConfigCheckTask timer. When the device answers, the timer runs a staged activation
 * against a remote key-value store, using the high nibble of checkState to pick each tick's step
 * and the low bits to record results. Once the device counts as activated, a UDP receive thread
 * reacts to each device frame by sending back the next settings frame: time, then server, then
 * city and interval. UI changes made from the timer and receive threads go through MyHandler, and
 * the timer turns any stall of over 30 ticks into a failure dialog.
 */
package com.kepler.weatherassistant.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bigkoo.svprogresshud.listener.OnDismissListener;
import com.kepler.weatherassistant.CityPicker.City;
import com.kepler.weatherassistant.CityPicker.District;
import com.kepler.weatherassistant.CityPicker.Provence;
import com.kepler.weatherassistant.EspTouch.EspWifiAdminSimple;
import com.kepler.weatherassistant.EspTouch.EsptouchTask;
import com.kepler.weatherassistant.EspTouch.IEsptouchResult;
import com.kepler.weatherassistant.EspTouch.IEsptouchTask;
import com.kepler.weatherassistant.Helper.CRC16;
import com.kepler.weatherassistant.R;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Work happens on three threads: the main thread (UI, HUD, dialogs, the Esptouch result), the
 * Timer thread (activation steps with blocking HTTP calls), and the UDP receive thread (device
 * frames). They share checkState, overTimeCount, msg and sendByte, and those fields are not
 * synchronized.
 */
public class ConfigActivity extends AppCompatActivity implements AMapLocationListener{

    private static final String TAG = "一键配置调试";
    /**
     * Each outgoing UDP frame is this whole buffer, so bytes after a frame's trailer go out as
     * zeros.
     */
    private static final int sendLen = 30;
    /**
     * Used both as the local port the socket binds to and as the destination port of every
     * broadcast.
     */
    private static final int PORT = 2002;

    final String MOB_APP_KEY = "YOUR_MOB_APP_KEY";
    final String KV_PUT = "http://apicloud.mob.com/ucache/put?key=";
    final String KV_GET = "http://apicloud.mob.com/ucache/get?key=";
    final String KV_DEL = "http://apicloud.mob.com/ucache/del?key=";
    final String KV_TABLE_MAC = "mactable";
    final String KV_TABLE_SN = "sntable";
    /**
     * These stay null until a valid SN is entered in checkSN's dialog, and doActivate,
     * writeToServer and delServer read them after that.
     */
    String urlMAC,urlSN,urlSnCheck,urlDelMac,urlDelSn;

    /**
     * Counts ConfigCheckTask ticks, one per second, since the last sign of progress; several
     * success points set it back to 0, and a value above 30 ends the configuration as timed out.
     */
    int overTimeCount = 0;
    int checkState = 0;  // 低4位为激活结果标志，高4位为定时任务待执行的步骤
    /**
     * Counts how many of the two write requests in writeToServer have finished, whether they
     * succeeded or failed.
     */
    int canNextTimes = 0;
    /**
     * Set by checkSN. While it is true, each timer tick zeroes overTimeCount, so the timeout
     * cannot fire while the SN dialog waits for input.
     */
    boolean clearOverTime = false;

    /**
     * Names from the location result with their last character removed, compared by string with
     * spinner entries.
     */
    String locationProvence, locationCity, locationDistrict;
    /**
     * currentCity is the value cityTimeData sends to the device; the other two only track the
     * spinners.
     */
    String currentProvence, currentCity, currentDistrict;

    private String Ssid;
    /**
     * Uppercased BSSID from a successful Esptouch result; its Base64 form is the key in the MAC
     * table.
     */
    String deviceMac;
    private EspWifiAdminSimple mWifiAdmin;
    private IEsptouchTask mEsptouchTask;
    private String password;

    private Spinner spinnerProvence;
    private Spinner spinnerCity;
    private Spinner spinnerDistrict;
    ArrayAdapter<Provence> adapterProvence;
    ArrayAdapter<City> adapterCity;
    ArrayAdapter<District> adapterDistrict;
    private List<Provence> provenceList;
    private List<City> cityList;
    private List<District> districtList;
    private Provence provence;

    Timer configTimer;
    private MyHandler myHandler;
    /**
     * Shared template whose what field is overwritten before each send; handleMsg sends a copy so
     * this instance never sits in the queue.
     */
    Message msg;
    private SVProgressHUD mSVProgressHUD;   // Hud的创建
    EditText et_SN;

    static final String[] TimeArr = {"1小时", "2小时", "4小时", "6小时", "8小时", "10小时", "12小时"};//定义一个字符串数组用来存放时间
    private Spinner spinner;  //声明一个下拉列表的项
    private ArrayAdapter<String> adapter; //声明一个适配器
    private int time = 1;   //传感器时间间隔，单位小时

    /**
     * Lowercase hex text of the last datagram received. The receive thread writes it and then
     * reads it in toSendMessage on the same thread.
     */
    private String receiveStr = "";     //udp接收到的信息
    /**
     * One buffer shared by all three frame builders; each clears it first, so only the latest
     * frame is ever in it.
     */
    byte[] sendByte = new byte[sendLen];
    /**
     * Loop condition of UdpReceiceThread. Clearing it stops the loop only after the current
     * receive returns.
     */
    boolean runFlag = false;

    UdpReceiceThread receiveThread;
    DatagramSocket udpSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Intent intent = getIntent();
        // SSID and password come from the launching intent and are passed to the Esptouch task as
        // they are.
        Ssid = intent.getStringExtra("SSID");
        password = intent.getStringExtra("password");

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestory called.");
        // runFlag is cleared and the socket closed so a receive thread blocked in receive() throws
        // SocketException and exits.
        receiveThread = null;
        runFlag = false;
        if (udpSocket != null) {
            udpSocket.close();
        }
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        if (configTimer != null) {
            configTimer.cancel();
        }
        // The handler reference is dropped before cancelConfig; later handleMsg calls from other
        // threads would then have no handler.
        myHandler = null;
        cancelConfig();
        mEsptouchTask = null;
        mWifiAdmin = null;
    }

    void init(){
        mWifiAdmin = new EspWifiAdminSimple(this);
        // The handler is created here on the main thread, so its handleMessage runs on the UI
        // thread. It must exist before msg is obtained from it on the next line.
        myHandler = new MyHandler();
        msg = myHandler.obtainMessage();
        initHud();

        initCitySpinner();
        registerBackImgViewListener();
        registerConfigButtonListener();
        registerTimeSpinnerAction();

        registerCityPickerSpinnerAction();
        registerLocationButtonListener();
    }



    /**
     * Fills the three spinners from the raw XML list, each one showing the first entry of the
     * level above.
     */
    void initCitySpinner(){
        spinnerProvence = (Spinner) findViewById(R.id.provinceSpinner_Config);
        spinnerCity = (Spinner) findViewById(R.id.citySpinner_Config);
        spinnerDistrict = (Spinner) findViewById(R.id.countySpinner_Config);

        try {
            // If parsing throws, provenceList stays null and the adapter setup below depends on
            // it.
            provenceList = getProvences();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //初始化省信息
        adapterProvence = new ArrayAdapter<Provence>(this,
                android.R.layout.simple_list_item_1, provenceList);
        spinnerProvence.setAdapter(adapterProvence);
        // The second argument animates the selection change; the listeners are registered later in
        // init.
        spinnerProvence.setSelection(0, true);

        //初始化城市信息
        adapterCity = new ArrayAdapter<City>(this,
                android.R.layout.simple_list_item_1, provenceList.get(0).getCitys());
        spinnerCity.setAdapter(adapterCity);
        spinnerCity.setSelection(0, true);

        //初始化县城信息
        adapterDistrict = new ArrayAdapter<District>(this,
                android.R.layout.simple_list_item_1, provenceList
                .get(0).getCitys().get(0).getDistricts());
        spinnerDistrict.setAdapter(adapterDistrict);
        spinnerDistrict.setSelection(0, true);

        //初始化默认城市为北京
        currentProvence = "北京";
        currentCity = "北京";
        currentDistrict = "北京";
    }

    void registerCityPickerSpinnerAction(){
        // Choosing a province rebuilds the city adapter and sets currentCity to its first entry;
        // the city and district choices then follow from the city spinner's own listener.
        spinnerProvence.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                provence = provenceList.get(position);
                currentProvence = provence.toString();
                System.out.println(currentProvence);
                // This is a reference comparison. updateSpinnerAfterLocation assigns cityList to
                // the chosen province's list before this callback runs, so the callback returns
                // here and keeps the located city instead of resetting to the first one.
                if (cityList == provence.getCitys()) {
                    return;   //定位后城市列表已更新
                }

                /**
                 * 城市信息适配
                 */
                cityList = provenceList.get(position).getCitys();
                currentCity = cityList.get(0).toString();
                adapterCity = new ArrayAdapter<City>(ConfigActivity.this,
                        android.R.layout.simple_list_item_1, cityList);
                spinnerCity.setAdapter(adapterCity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Same pattern one level down: a new city rebuilds the district adapter and sets
        // currentDistrict to the first district.
        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currentCity = cityList.get(position).toString();
                System.out.println(currentCity);
                // Reference check against districtList, which updateSpinnerAfterLocation set
                // beforehand, so the located district is kept.
                if (districtList == cityList.get(position).getDistricts()) {
                    return;   //定位后县级列表已更新
                }

                /**
                 * 县级信息适配
                 */
                districtList = cityList.get(position).getDistricts();
                currentDistrict = districtList.get(0).toString();
                adapterDistrict = new ArrayAdapter<District>(ConfigActivity.this,
                        android.R.layout.simple_list_item_1, districtList);
                spinnerDistrict.setAdapter(adapterDistrict);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerDistrict.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the choice; the district is not part of any frame sent to the
                // device.
                currentDistrict = districtList.get(position).toString();
                System.out.println(currentProvence + currentCity + currentDistrict);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /************************************UDP 相关函数**********************************************/


    //开启UDP监听
    void initUdpSocket(){
        try {
            // If binding port 2002 fails, udpSocket stays null while runFlag is still set and the
            // thread still starts.
            udpSocket = new DatagramSocket(PORT);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        runFlag = true;
        // Keeps a single receive thread; the null check assumes onDestroy, the timeout or the
        // final success step cleared the field.
        if(receiveThread == null ) {
            receiveThread = new UdpReceiceThread();
            receiveThread.start();
        }
    }

    //组装时间数据
    void dateData() {
        // Builds the time frame: four fixed header bytes, a length byte, the time digits, then two
        // 0xFF bytes. With the 12-digit time from getCurrentTime, byte 4 is 12, the digits fill
        // bytes 5 to 16, and bytes 17 and 18 are 0xFF.
        int num;
        // 清空sendByte
        for (num = 0; num < sendLen; num++) {
            sendByte[num] = 0x00;
        }
        String timeStr = getCurrentTime();
        // Only ASCII digits are present, so the default charset gives one byte per character.
        byte[] tempByte = timeStr.getBytes();
        sendByte[0] = (byte) 0xAA;
        sendByte[1] = (byte) 0x55;
        sendByte[2] = (byte) 0xFF;
        sendByte[3] = (byte) 0x67;
        sendByte[4] = (byte) tempByte.length;
        for (num = 0; num < tempByte.length; num++) {
            sendByte[5 + num] = tempByte[num];
        }
        sendByte[5 + num] = (byte) 0xFF;
        sendByte[6 + num] = (byte) 0xFF;
    }

    // 服务器
    void serverData() {
        // Builds the server frame: the same kind of header, a length byte, the host text ending in
        // '+', two fixed bytes, then two 0xFF bytes. The 17-byte text fills bytes 5 to 21, the
        // fixed pair sits at 22 and 23, and 0xFF at 24 and 25.
        int num;
        for (num = 0; num < sendLen; num++) {
            sendByte[num] = 0x00;
        }
        String serverStr = "wxserver.example" + "+";
        byte[] tempByte = serverStr.getBytes();
        sendByte[0] = (byte) 0xAA;
        sendByte[1] = (byte) 0x55;
        sendByte[2] = (byte) 0xFF;
        sendByte[3] = (byte) 0x69;
        // The length byte is a constant here rather than being computed from tempByte.
        sendByte[4] = 19;
        for (num = 0; num < tempByte.length; num++) {
            sendByte[5 + num] = tempByte[num];
        }
        sendByte[5 + num] = (byte) 0x1F;
        sendByte[6 + num] = (byte) 0x4C;
        sendByte[7 + num] = (byte) 0xFF;
        sendByte[8 + num] = (byte) 0xFF;
    }

    // 向单片机发送城市和时间间隔
    void cityTimeData() throws UnsupportedEncodingException {
        // Builds the city frame from currentCity and the chosen interval. With a two-character
        // Chinese city plus '+', GB2312 gives 5 bytes, so byte 4 is 6, the name fills bytes 5 to
        // 9, time is byte 10, and 0xFF fills 11 and 12.
        int num;

        // 清空sendByte
        for (num = 0; num < sendLen; num++) {
            sendByte[num] = 0x00;
        }
        sendByte[0] = (byte) 0xAA;
        sendByte[1] = (byte) 0x55;
        sendByte[2] = (byte) 0xFF;
        sendByte[3] = (byte) 0x6B;

        //当前城市名以GB2312编码发送
        String tempStr = currentCity + "+";
        // GB2312 uses two bytes per Chinese character. The frame fits only if these bytes number
        // at most 22, because the header (5 bytes) and tail (3 bytes) take the rest of the 30.
        byte[] tempByte = tempStr.getBytes("GB2312");
        // The length counts the name bytes plus the single time byte that follows them.
        sendByte[4] = (byte) (tempByte.length + 1);
        for (num = 0; num < tempByte.length; num++) {
            sendByte[5 + num] = tempByte[num];
        }
        // time is 1 to 12 from the interval spinner, so a single byte holds it.
        sendByte[5 + num] = (byte) time;
        sendByte[6 + num] = (byte) 0xFF;
        sendByte[7 + num] = (byte) 0xFF;
    }

    /************************************UDP 相关函数**********************************************/

    /**
     * 初始化Hud
     */
    void initHud() {
        // The HUD shows every configuration stage; MyHandler and the click handlers change its
        // text and state.
        mSVProgressHUD = new SVProgressHUD(this);//准备配网动画
        mSVProgressHUD.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(SVProgressHUD hud) {

            }
        });
    }

    /**
     * 用户点返回时，若Hud正在显示则关闭Hud
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // A first back press while the HUD is showing only dismisses it. super.onKeyDown is
        // skipped, so the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && mSVProgressHUD.isShowing()) {
            mSVProgressHUD.dismiss();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /************************************UDP 数据发送**********************************************/


    /**
     * 处理UDP信息，用于确定发送给单片机的内容
     */
    void toSendMessage() {
        // Maps the device's latest frame to the next frame to send. For example, bytes AA 55 FF 68
        // 01 become "aa55ff6801", which gives state 1, so the server frame goes out. A matching
        // prefix without the trailing 01 resends the previous stage's frame. A frame that matches
        // nothing leaves state -1, so nothing is sent.
        int tempState = -1;
        // contains() looks anywhere in the hex text, and Integer.toHexString output is lowercase,
        // so the patterns are lowercase.
        if (receiveStr.contains("aa55ff66"))    //机器监听IP
            tempState = 0;
        else if (receiveStr.contains("aa55ff68"))   //获取到IP
            if (receiveStr.contains("aa55ff6801"))
                tempState = 1;//服务器
            else
                tempState = 0;
        else if (receiveStr.contains("aa55ff6a"))   //服务器更新成功
            if (receiveStr.contains("aa55ff6a01"))
                tempState = 2;
            else
                tempState = 1;
        else if (receiveStr.contains("aa55ff6c"))   //城市更新成功
            if (receiveStr.contains("aa55ff6c01"))
                tempState = 3;
            else
                tempState = 2;

        // Each case sends the frame and then posts the stage number, so MyHandler updates the HUD
        // text on the main thread.
        switch (tempState) {
            case 0:
                //发送时间
                dateData();
                forSendMessage();
                msg.what = 0;
                handleMsg(msg);
                break;
            case 1:
                //发送服务器地址
                serverData();
                forSendMessage();
                msg.what = 1;
                handleMsg(msg);
                break;
            case 2:
                //发送城市信息,更新气象信息
                try {
                    cityTimeData();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                forSendMessage();
                msg.what = 2;
                handleMsg(msg);
                break;
            case 3:
                //更新成功
                msg.what = 3;
                handleMsg(msg);
                // This runs on the receive thread itself. Once it returns, the while condition
                // sees runFlag false, the loop ends and the socket is closed.
                runFlag = false;
                receiveThread.interrupt();
                receiveThread = null;
            default:
                break;
        }
    }

    //复制一份新的Message再发送给handler
    void handleMsg(Message msg) {
        // obtainMessage hands back a pooled Message, so the branch copies what and obj into a
        // fresh Message. The shared msg field is never the instance placed in the queue.
        if (myHandler.obtainMessage(msg.what, msg.obj) != null) {
            Message _msg = new Message();
            _msg.what = msg.what;
            _msg.obj = msg.obj;
            msg = _msg;
        }
        myHandler.sendMessage(msg);
    }

    //将sendByte广播到局域网
    void forSendMessage() {

        // Sends all 30 bytes of sendByte, not just the frame's length, to the broadcast address on
        // PORT.
        DatagramPacket packet = null;
        try {
            packet = new DatagramPacket(sendByte, sendByte.length, InetAddress.getByName(getSharedPreferences("Preference", 0).getString("broadcastAddress", "255.255.255.255")), PORT);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            udpSocket.send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /************************************UDP 数据发送**********************************************/


    /**
     * 获取当前时间
     */
    String getCurrentTime() {
        // Formats to 14 digits and keeps the first 12, which drops the seconds.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(date).substring(0, 12);
    }

    String currentDate() {
        // A 12-digit time, with a two-digit year and with seconds, used as the value stored
        // against the MAC and SN keys.
        Date date = new Date();
        DateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        String time = format.format(date);
        return time;
    }

    /**
     * 刷新UI
     */
    class MyHandler extends Handler {

        /**
         * Runs on the main thread for messages posted by handleMsg. Codes 0 to 2 are UDP stages, 3
         * is done, 4 is the timeout, 5 opens the SN dialog, 6 and 8 are activation errors, and 7
         * is the activation status.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    mSVProgressHUD.setText("正在设置时间...");
                    break;
                case 1:
                    mSVProgressHUD.setText("正在设置服务器...");
                    break;
                case 2:
                    mSVProgressHUD.setText("正在更新城市信息...");
                    break;
                case 3:
                    mSVProgressHUD.showSuccessWithStatus("配置完成！");
                    // Stops the ConfigCheckTask; without this the counter would climb past 30 and
                    // show the failure dialog after success.
                    configTimer.cancel();
                    overTimeCount = 0;
                    break;
                case 4:
                    //超时提醒
                    mSVProgressHUD.dismiss();
                    AlertDialog.Builder builder3 = new AlertDialog.Builder(ConfigActivity.this);
                    builder3.setTitle("配置失败,请重试");
                    builder3.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder3.show();
                    break;
                case 5:
                    // checkActivate runs on the timer thread, and dialogs must be built on the UI
                    // thread, so the SN dialog is opened from here.
                    checkSN();
                    break;
                case 6:
                    mSVProgressHUD.showErrorWithStatus("SN码已经使用");
                    break;
                case 7:
                    mSVProgressHUD.showWithStatus("正在激活设备...");
                    break;
                case 8:
                    mSVProgressHUD.showErrorWithStatus("无法完成激活,请重试");
                    break;
                default:
                    break;
            }
        }
    }

    void initSpinner() {
        // The choices are fixed hour labels; the listener in registerTimeSpinnerAction parses the
        // number out of each.
        spinner = (Spinner) findViewById(R.id.timeSpinner_Config);
        //为下拉列表定义一个适配器
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TimeArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

    }

    void registerTimeSpinnerAction() {
        //初始化下拉列表
        initSpinner();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
                // Removing the unit leaves the digits, so "12小时" becomes 12, which is stored in
                // time and later sent in the city frame.
                String timeStr = TimeArr[position].replace("小时", "");
                time = Integer.parseInt(timeStr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    void registerBackImgViewListener() {
        findViewById(R.id.backImg_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void registerConfigButtonListener() {
        findViewById(R.id.configButton_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a null city blocks the start. currentCity is set in initCitySpinner, so
                // this branch does not trigger after startup.
                if (currentCity == null) {
                    mSVProgressHUD.showErrorWithStatus("请选择城市和时间！", SVProgressHUD.SVProgressHUDMaskType.None);
                } else {
                    // Any earlier timer is cancelled and replaced, and the counter is reset, so a
                    // repeated click starts a fresh 30-tick window.
                    if (configTimer != null) {
                        configTimer.cancel();
                    }
                    configTimer = null;
                    configTimer = new Timer();
                    overTimeCount = 0;
                    // The first tick comes after 1 s and then one every second. Timer ticks do not
                    // overlap, so a tick that blocks on HTTP delays the next one.
                    configTimer.schedule(new ConfigCheckTask(), 1000, 1000);
                    mSVProgressHUD.showWithStatus("正在设置网络...");

                    String apBssid = mWifiAdmin.getWifiConnectedBssid();

                    // Always false here, so the task always receives "NO" as its fourth parameter.
                    Boolean isSsidHidden = false;
                    String isSsidHiddenStr = "NO";
                    if (isSsidHidden) {
                        isSsidHiddenStr = "YES";
                    }
                    Log.d(TAG, "configButton is clicked, Ssid = " + Ssid);
                    // Runs the credential broadcast off the main thread; onPostExecute decides the
                    // next step from the result.
                    new EsptouchAsyncTask().execute(Ssid, apBssid, password,
                            isSsidHiddenStr);//参数压入EsptouchAsyncTask.doInBackground()方法中的params参数
                }

            }
        });
    }

    void registerLocationButtonListener() {
        findViewById(R.id.locationButton_Config).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The GPS check only shows a toast, and location starts either way.
                openGPSSettings(ConfigActivity.this);
                startLocation();
            }
        });
    }

    void cancelConfig() {
        // Interrupts the running Esptouch task if there is one. The lock is a new local object on
        // each call.
        final Object mLock = new Object();
        synchronized (mLock) {
            if (mEsptouchTask != null) {
                mEsptouchTask.interrupt();
            }
        }
    }

    /**
     * 从raw资源中解析省、市、县列表
     */
    List<Provence> getProvences() throws XmlPullParserException, IOException {
        // Pull-parses the raw resource into a province to city to district tree. <p p_id> starts a
        // province, <pn> gives its name, <c c_id> a city, <cn> its name, and <d d_id> a district
        // whose name is its text. Closing </c> and </p> tags attach the children gathered so far.
        List<Provence> mList = null;
        Provence mProvence = null;
        List<City> mCities = null;
        City mCity = null;
        List<District> mDistricts = null;
        Resources resources = this.getResources();
        //打开XML源文件
        InputStream xmlFile = resources.openRawResource(R.raw.citys_weather);
        //创建XmlPullParserFactory对象
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        //创建XmlPullParser解析器对象
        XmlPullParser parser = factory.newPullParser();
        //解析XML源文件
        parser.setInput(xmlFile, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The list is created on START_DOCUMENT, so a document with no <p> elements
                    // gives an empty list, not null.
                    mList = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:    //判断当前事件是否是标签元素
                    String tagName = parser.getName();
                    //<p></p>省信息
                    if ("p".equals(tagName)) {
                        mProvence = new Provence();
                        mCities = new ArrayList<>();
                        //获取标签中的所有属性
                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            //获取所有属性的key
                            String attributeName = parser.getAttributeName(i);
                            //获取所有属性的value
                            String attributeValue = parser.getAttributeValue(i);
                            if ("p_id".equals(attributeName)) {
                                mProvence.setId(attributeValue);
                            }
                        }
                    }

                    // nextText reads the element's text and leaves the parser on its end tag,
                    // which matches neither "c" nor "p".
                    if ("pn".equals(tagName)) {
                        mProvence.setName(parser.nextText());
                    }
                    //<c></c>市信息
                    if ("c".equals(tagName)) {
                        mCity = new City();
                        mDistricts = new ArrayList<District>();
                        //获取标签中的所有属性
                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            //获取所有属性的key
                            String attributeName = parser.getAttributeName(i);
                            //获取所有属性的value
                            String attributeValue = parser.getAttributeValue(i);
                            if ("c_id".equals(attributeName)) {
                                mCity.setId(attributeValue);
                            }
                        }
                    }

                    if ("cn".equals(tagName)) {
                        mCity.setName(parser.nextText());
                    }
                    //<d></d>县级信息
                    if ("d".equals(tagName)) {
                        District district = new District();

                        //获取标签中的所有属性
                        int cnt = parser.getAttributeCount();
                        for (int i = 0; i < cnt; i++) {
                            //获取所有属性的key
                            String attributeName = parser.getAttributeName(i);
                            //获取所有属性的value
                            String attributeValue = parser.getAttributeValue(i);
                            if ("d_id".equals(attributeName)) {
                                district.setId(attributeValue);
                            }
                        }
                        // Reading the text moves to </d>. Districts are added right away, while
                        // cities and provinces are added only when their end tags arrive.
                        district.setName(parser.nextText());
                        mDistricts.add(district);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The lists are attached at the end tags, so a <c> or <p> whose end tag never
                    // comes is never added.
                    if ("c".equals(parser.getName())) {
                        mCity.setDistricts(mDistricts);
                        mCities.add(mCity);
                    }
                    if ("p".equals(parser.getName())) {
                        mProvence.setCitys(mCities);
                        mList.add(mProvence);
                    }
                    break;
                default:
                    break;
            }
            //切换到下一个事件
            eventType = parser.next();
        }
        xmlFile.close();
        return mList;
    }

    // 判断手机GPS是否打开
    public static void openGPSSettings(Activity currentActivity) {
        // Only checks and warns; the user is not sent to the settings screen.
        LocationManager alm = (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
        if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return;
        }
        Toast.makeText(currentActivity, "请开启GPS！", Toast.LENGTH_SHORT)
                .show();
    }

    //声明AMapLocationClient类对象
    AMapLocationClient mlocationClient = null;
    /**
     * Rebuilt on each startLocation call, together with the client.
     */
    public AMapLocationClientOption mLocationOption = null;

    void startLocation() {
        //初始化AMapLocationClient
        if (mlocationClient != null) {
            // A previous client is destroyed first, so repeated button presses do not leave
            // several clients reporting.
            mlocationClient.onDestroy();
        }
        mlocationClient = new AMapLocationClient(ConfigActivity.this);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();

        mLocationOption.setNeedAddress(true);
        //设置定位监听
        mlocationClient.setLocationListener(ConfigActivity.this);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位，定位成功后在onLocationChanged中停止
        mlocationClient.startLocation();
    }

    /**
     * Moves the three spinners to the located names. At each level the list field is set right
     * after setSelection, which makes the spinner listeners' reference checks return early instead
     * of resetting to the first entry.
     */
    void updateSpinnerAfterLocation() {
        for (int i = 0; i < provenceList.size(); i++) {
            Provence aProvence = provenceList.get(i);
            if (aProvence.toString().equals(locationProvence)) {     //获取当前Spinner省级项目
                currentProvence = locationProvence;
                spinnerProvence.setSelection(i, true);
                cityList = aProvence.getCitys();
                adapterCity = new ArrayAdapter<City>(this, android.R.layout.simple_list_item_1, cityList);
                spinnerCity.setAdapter(adapterCity);
                break;
            }
        }
        // Searches the cityList assigned above. If no province name matched, it searches whatever
        // list was there before.
        for (int j = 0; j < cityList.size(); j++) {
            City aCity = cityList.get(j);
            if (aCity.toString().equals(locationCity)) {     //获取当前Spinner市级项目
                currentCity = locationCity;
                spinnerCity.setSelection(j, true);
                districtList = aCity.getDistricts();
                adapterDistrict = new ArrayAdapter<District>(this, android.R.layout.simple_list_item_1, districtList);
                spinnerDistrict.setAdapter(adapterDistrict);
                break;
            }
        }
        // If no city matched, districtList is still the previous selection's list, so the district
        // may not be found.
        for (int k = 0; k < districtList.size(); k++) {
            District aDistrict = districtList.get(k);
            if (aDistrict.toString().equals(locationDistrict)) {     //获取当前Spinner县级项目
                currentDistrict = locationDistrict;
                spinnerDistrict.setSelection(k, true);
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // An error code of 0 means success; other codes are only logged.
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                amapLocation.getLocationType();//获取当前定位结果来源
                amapLocation.getLatitude();//获取纬度
                amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(amapLocation.getTime());
                df.format(date);//定位时间
                amapLocation.getAddress();//地址
                amapLocation.getCountry();//国家信息
                locationProvence = amapLocation.getProvince();//省信息
                // The last character of each name is removed so the result can equal a spinner
                // entry's toString(); a name one character longer than the entry becomes equal to
                // it.
                locationProvence = locationProvence.substring(0, locationProvence.length() - 1);
                locationCity = amapLocation.getCity();//城市信息
                locationCity = locationCity.substring(0, locationCity.length() - 1);
                locationDistrict = amapLocation.getDistrict();//城区信息
                locationDistrict = locationDistrict.substring(0, locationDistrict.length() - 1);

                System.out.println(locationProvence + locationCity + locationDistrict);

                amapLocation.getStreet();//街道信息
                amapLocation.getStreetNum();//街道门牌号信息
                amapLocation.getCityCode();//城市编码
                amapLocation.getAdCode();//地区编码
                // One good fix is enough, so updates stop before the spinners are changed.
                mlocationClient.stopLocation();

                updateSpinnerAfterLocation();
            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    /******************************** 直接激活 ************************************/

    boolean isAdmin() {
        // The admin flag lives in the "Preference" store with mode 0 and defaults to false.
        SharedPreferences setting = getSharedPreferences("Preference", 0);
        return setting.getBoolean("isAdmin", false);
    }

    void setIsAdmin(boolean isAdmin) {
        SharedPreferences setting = getSharedPreferences("Preference", 0);
        SharedPreferences.Editor editor = setting.edit();
        editor.putBoolean("isAdmin", isAdmin);
        // apply() writes in the background; the in-memory preferences already show the new value
        // for the next isAdmin call.
        editor.apply();
    }

    /**
     * Accepts only an 18-character code whose characters 2 to 13 are six two-digit decimal numbers
     * and whose last four are the hex CRC16 of those six bytes, low byte first. The first two
     * characters are not checked. Any non-numeric pair returns false at once.
     */
    boolean isRightSn(String snCode) {
        boolean valid = false;
        byte[] snCodeArr = new byte[6];

        if (snCode.length() == 18) {
            for (int i = 1; i <= 6; i++) {
                // i runs from 1 to 6, so the pairs start at indexes 2, 4, ..., 12 and are stored
                // in snCodeArr[0..5].
                String tempStr = snCode.substring(i * 2, i * 2 + 2);
                int tempInt;
                try {
                    tempInt = Integer.parseInt(tempStr);
                } catch (NumberFormatException e) {
                    return false;
                }
                snCodeArr[i - 1] = (byte) tempInt;
            }
            String crcStr = snCode.substring(14, 18);
            // Uppercase hex without padding, so a CRC of 0x1A2 gives "1A2" here and is padded to
            // "01A2" below.
            String crcCalStr = Integer.toHexString(CRC16.calcCrc16(snCodeArr)).toUpperCase();
            while (crcCalStr.length() < 4) {
                crcCalStr = "0" + crcCalStr;
            }
            // The two bytes are swapped before comparing, so "01A2" must appear in the code as
            // "A201". The input was uppercased by the caller, which makes hex letters compare
            // correctly.
            if ((crcCalStr.substring(2, 4) + crcCalStr.substring(0, 2)).equals(crcStr)) {
                // A valid code also restarts the timeout window.
                overTimeCount = 0;
                valid = true;
            }

        }
        return valid;
    }

    /**
     * Stores the MAC and the SN in their tables, each with the current time as value. Both writes
     * succeeding together with the availability bit from doActivate makes checkState 7 (1 + 2 +
     * 4), which starts UDP configuration.
     */
    void writeToServer() {
        canNextTimes = 0;
        System.out.println("+++2-3-0, 执行MAC写入服务器");
        // Runs on the timer thread, so the HUD status is changed by posting code 7 to the main
        // thread.
        msg.what = 7;
        handleMsg(msg);
        // SyncHttpClient runs the request and its callbacks on the calling thread before get()
        // returns, so the timer thread blocks here.
        SyncHttpClient clientWriteMac = new SyncHttpClient();
        clientWriteMac.get(ConfigActivity.this, urlMAC, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                System.out.println("+++2-3-1, MAC存服务器");
                canNextTimes++;
                try {
                    JSONObject response = new JSONObject(new String(res));
                    System.out.println(response);
                    if (response.getString("msg").equals("success")) {
                        System.out.println("MAC 写入成功");
                        // Bit 1 records a successful MAC write. A failed write clears that bit and
                        // keeps bits 0, 2 and 3.
                        checkState += 2;
                    } else {
                        System.out.println("MAC 写入失败");
                        checkState &= 0b001101;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
                System.out.println("请求失败");
                canNextTimes++;
            }
        });
        System.out.println("+++2-3-0, 执行SN写入服务器");
        SyncHttpClient clientWriteSn = new SyncHttpClient();
        clientWriteSn.get(ConfigActivity.this, urlSN, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                System.out.println("+++2-3-2, SN存服务器");
                canNextTimes++;
                try {
                    JSONObject response = new JSONObject(new String(res));
                    System.out.println(response);
                    if (response.getString("msg").equals("success")) {
                        System.out.println("SN 写入成功");
                        // Bit 2 records a successful SN write. A failed write clears that bit and
                        // keeps bits 0, 1 and 3.
                        checkState += 4;
                    } else {
                        checkState &= 0b001011;
                        System.out.println("SN 写入失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
                System.out.println("请求失败");
                canNextTimes++;
            }
        });
        while (canNextTimes < 2) ;
        // For example, an available SN (1) with a failed MAC write and a good SN write gives 5; 5
        // & 6 is 4, not 6, so the failure branch below runs.
        if (checkState == 7) {
            System.out.println("+++3-1, 激活成功");
            overTimeCount = 0;
            initUdpSocket();
        } else if ((checkState & 0b000110) != 6) {
            System.out.println("+++3-2, 服务器存失败");
            msg.what = 8;
            handleMsg(msg);
            // Keeps the result bits and puts 5 in the step nibble.
            checkState = (checkState & 0b001111) | 0b0101_0000;
            // Stopping the timer also stops the timeout, since the failure is already shown.
            configTimer.cancel();
        }
    }

    void delServer() {
        // Deletes the MAC and SN entries from both tables; only success is logged, and failures
        // are ignored.
        SyncHttpClient clientDelMac = new SyncHttpClient();
        clientDelMac.get(urlDelMac, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                System.out.println("删除 MAC 成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
            }
        });
        SyncHttpClient clientDelSn = new SyncHttpClient();
        clientDelSn.get(urlDelSn, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                System.out.println("删除 SN 成功");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
            }
        });
    }

    /**
     * Looks up the entered SN in the SN table. A "success" reply means the code is already stored,
     * so activation stops. Any other reply sets bit 0 and schedules writeToServer for the next
     * tick.
     */
    void doActivate() {
        // Clears all flags so results from an earlier attempt cannot count toward the value 7 that
        // writeToServer tests for.
        checkState = 0;
        SyncHttpClient clientCheckSN = new SyncHttpClient();
        clientCheckSN.get(urlSnCheck, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                System.out.println("+++1-1," + "检查SN码是否已经存在");
                try {
                    JSONObject response = new JSONObject(new String(res));
                    if (response.getString("msg").equals("success")) {
                        System.out.println("+++2-1, SN已经使用");
                        checkState &= 0b001110;
                        configTimer.cancel();
                        msg.what = 6;
                        handleMsg(msg);
                    } else {
                        System.out.println("+++2-2, SN可用,执行激活");
                        checkState++;
                        // From 0, the increment gives 1, and adding step 4 gives 0x41. The next
                        // tick reads (0x41 & 0xF0) >> 4 = 4, clears the nibble back to 0x01, and
                        // calls writeToServer.
                        checkState = (checkState & 0b001111) | 0b0100_0000;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    System.out.println("JSON数据解析失败");
                }
            }

            // A failed request leaves checkState at 0 with no step set, so nothing more happens
            // until the timeout.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
            }
        });
    }

    /**
     * Runs on the main thread through message 5. The dialog pre-fills "WD", which isRightSn does
     * not check. The positive button either turns on admin mode, sets up the activation URLs, or
     * reports an invalid code.
     */
    void checkSN() {
        mSVProgressHUD.dismiss();
        if (et_SN != null) {
            et_SN = null;
        }
        // From here on, every timer tick resets the timeout counter.
        clearOverTime = true;
        et_SN = new EditText(this);
        et_SN.setText("WD");
        et_SN.setTextColor(Color.rgb(0, 0, 0));
        et_SN.requestFocus();
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle("设备未激活");
        builder2.setMessage("请输入设备SN码激活设备");
        builder2.setView(et_SN);
        builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder2.setPositiveButton("激活设备", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                overTimeCount = 0;

                // This exact text is compared before uppercasing and before any SN check. It
                // persists admin mode, so later successful Wi-Fi setups skip activation and go
                // straight to UDP.
                if (et_SN.getText().toString().equals("KeplerOn")) {
                    setIsAdmin(true);
                    initUdpSocket();
                    mSVProgressHUD.showWithStatus("管理员模式");
                } else if (isRightSn(et_SN.getText().toString().toUpperCase())) {

                    // NO_WRAP keeps the Base64 text on one line for use in the URL; the MAC, SN
                    // and time values are encoded the same way.
                    String timeBase64 = Base64.encodeToString(currentDate().getBytes(), Base64.NO_WRAP);
                    String macBase64 = Base64.encodeToString(deviceMac.getBytes(), Base64.NO_WRAP);
                    String snBase64 = Base64.encodeToString(et_SN.getText().toString().toUpperCase().getBytes(), Base64.NO_WRAP);

                    urlMAC = KV_PUT + MOB_APP_KEY + "&&table=" + KV_TABLE_MAC + "&k=" + macBase64 + "&v=" + timeBase64;
                    urlSN = KV_PUT + MOB_APP_KEY + "&&table=" + KV_TABLE_SN + "&k=" + snBase64 + "&v=" + timeBase64;
                    urlSnCheck = KV_GET + MOB_APP_KEY + "&&table=" + KV_TABLE_SN + "&k=" + snBase64 + "&v=" + timeBase64;
                    urlDelMac = KV_DEL + MOB_APP_KEY + "&&table=" + KV_TABLE_MAC + "&k=" + macBase64;
                    urlDelSn = KV_DEL + MOB_APP_KEY + "&&table=" + KV_TABLE_SN + "&k=" + snBase64;
                    // Puts 3 in the step nibble, so the next timer tick runs doActivate with these
                    // URLs.
                    checkState = (checkState & 0b001111) | 0b0011_0000;
                } else {
                    System.out.println("SN 码不可用");
                    mSVProgressHUD.showErrorWithStatus("SN码不可用");
                }
            }
        });

        builder2.show();
    }

    /**
     * Asks whether this device's MAC is already stored. If so, UDP configuration starts directly.
     * Otherwise message 5 opens the SN dialog on the main thread. A failed request changes
     * nothing, and the timeout still applies.
     */
    void checkActivate() {
        String macBase64 = Base64.encodeToString(deviceMac.getBytes(), Base64.NO_WRAP);
        String urlMacCheck = KV_GET + MOB_APP_KEY + "&&table=" + KV_TABLE_MAC + "&k=" + macBase64;
        SyncHttpClient client = new SyncHttpClient();
        client.get(urlMacCheck, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    JSONObject response = new JSONObject(new String(res));
                    if (response.getString("msg").equals("success")) {
                        overTimeCount = 0;
                        initUdpSocket();
                        System.out.println("设备已经激活!");
                    } else {
                        msg.what = 5;
                        handleMsg(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable ex) {
            }
        });
    }

    /**
     * Runs each second on the Timer thread. It first enforces the 30-tick timeout, then runs the
     * step in checkState's high nibble: 1 checkActivate, 2 checkSN, 3 doActivate, 4 writeToServer.
     * It clears the nibble before calling the step so the step runs only once.
     */
    private class ConfigCheckTask extends TimerTask {
        @Override
        public void run() {
            overTimeCount++;
            if (clearOverTime == true) {
                overTimeCount = 0;
            }
            // Timeout: the failure dialog is posted, and the timer, the Esptouch task and the UDP
            // socket are all stopped. Closing the socket ends a receive blocked in the UDP thread.
            if (overTimeCount > 30) {
                msg.what = 4;
                handleMsg(msg);
                configTimer.cancel();
                cancelConfig();
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
                receiveThread = null;
            } else {
                switch ((checkState & 0b11110000) >> 4) {
                    case 1:
                        // The nibble is cleared before the step runs, so a step that sets a new
                        // nibble, as doActivate does, keeps it for the next tick.
                        checkState &= 0b00001111;
                        checkActivate();
                        break;
                    case 2:
                        checkState &= 0b00001111;
                        checkSN();
                        break;
                    case 3:
                        checkState &= 0b00001111;
                        doActivate();
                        break;
                    case 4:
                        checkState &= 0b00001111;
                        writeToServer();
                        break;
                    case 80:
                        checkState &= 0b00001111;
                        delServer();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the credential broadcast in the background and hands its result back on the main
     * thread. A successful result either starts UDP (admin mode) or sets step 1 so the timer
     * begins the activation check.
     */
    private class EsptouchAsyncTask extends AsyncTask<String, Void, IEsptouchResult> {
        // without the lock, if the user tap confirm and cancel quickly enough,
        // the bug will arise. the reason is follows:
        // 0. task is starting created, but not finished
        // 1. the task is cancel for the task hasn't been created, it do nothing
        // 2. task is created
        // 3. Oops, the task should be cancelled, but it is running
        private final Object mLock = new Object();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            // Building the task under the lock and storing it in mEsptouchTask lets cancelConfig
            // find it. The blocking execute call below runs outside the lock.
            synchronized (mLock) {   //临界资源
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                boolean isSsidHidden = false;
                if (isSsidHiddenStr.equals("YES")) {
                    isSsidHidden = true;
                }
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword,
                        isSsidHidden, ConfigActivity.this);
            }
            IEsptouchResult result = mEsptouchTask.executeForResult();
            return result;
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            super.onPostExecute(result);
            // A cancelled result is ignored, and the timer keeps running until success elsewhere
            // or the timeout.
            if (!result.isCancelled()) {  //配网未被取消
                cancelConfig();
                if (result.isSuc()) {
                    overTimeCount = 0;
                    System.out.println("WiFi设置成功" + result);
                    // The Esptouch result's BSSID is used as the device's identity for the
                    // activation tables.
                    deviceMac = result.getBssid().toUpperCase();
                    if (isAdmin() == true) {
                        initUdpSocket();
                        mSVProgressHUD.setText("管理员模式");
                    } else {
                        // The whole value is replaced, so earlier result bits are cleared and step
                        // 1 (checkActivate) runs on the next tick.
                        checkState = 0b00010000;   //服务器检查
                    }
                } else {
                    // Stopping the timer here keeps the timeout dialog from appearing on top of
                    // this error.
                    configTimer.cancel();
                    mSVProgressHUD.showErrorWithStatus("网络配置失败", SVProgressHUD.SVProgressHUDMaskType.None);
                }
            }
        }
    }

    /*****监听udp的后台线程******/
    class UdpReceiceThread extends Thread {
        /**
         * Turns each datagram into lowercase hex text and passes it to toSendMessage on this same
         * thread. The loop ends when runFlag is false, or through an exception when the socket is
         * closed.
         */
        @Override
        public void run() {
            try {
                // Holds up to 100 bytes of one datagram; longer ones are cut off. The packet is
                // reused, and receive() sets its length each time.
                byte[] buf = new byte[100];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                while (runFlag) {
                    receiveStr = "";
                    // Blocks until a datagram arrives; closing the socket from another thread
                    // makes it throw SocketException.
                    udpSocket.receive(packet);
                    //将收到的字节转为十六进制字符串
                    for (int i = 0; i < packet.getLength(); i++) {

                        int temp;
                        // Java bytes are signed, so adding 256 maps them to 0 to 255; for example,
                        // byte -86 becomes 170, written "aa".
                        if (buf[i] < 0) {
                            temp = buf[i] + 256;
                        } else {
                            temp = buf[i];
                        }

                        String hexString = Integer.toHexString(temp);
                        // Pads values under 16 to two digits, so 0x05 becomes "05" and the fixed
                        // patterns stay aligned.
                        if (hexString.length() == 1) {
                            receiveStr += "0";
                        }
                        receiveStr += hexString;
                    }
                    toSendMessage();
                }
                // Reached only after runFlag is cleared; an exception skips this close.
                udpSocket.close();
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
