/*
 * Personal-center tab: a two-row list opens either the instructions screen or a dialog for looking
 * up a device's activation date by its SN code. The dialog first checks the input against two
 * fixed entries that switch an isAdmin flag in shared preferences. Any other input must pass
 * isRightSn, a length and CRC16 check, before an HTTP GET asks a remote key-value cache for the
 * value stored under the Base64 form of the SN. A successful reply is reformatted into timeStr and
 * shown through MyHandler; failures appear as SVProgressHUD error messages.
 */
package com.kepler.weatherassistant.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.bigkoo.svprogresshud.listener.OnDismissListener;
import com.kepler.weatherassistant.Activity.InstructionsActivity;
import com.kepler.weatherassistant.Helper.CRC16;
import com.kepler.weatherassistant.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MeCenter extends Fragment {

    private View superView;
    private SVProgressHUD mSVProgressHUD;
    /**
     * Row labels. The item click listener acts on a row's position, so reordering the labels
     * changes which action each row runs.
     */
    private ArrayList<String> dataSource = new ArrayList<String>();
    ListView myListView;
    MeCenterAdapter adapter;
    private EditText et_SN;//SN码
    /**
     * Written by the HTTP success callback and read by showCheckDate, so it must be set before
     * message 0 is sent.
     */
    String timeStr;//存放激活日期
    /**
     * Created in onCreateView with the no-argument Handler constructor, so it is bound to the main
     * thread's looper and handleMessage runs there.
     */
    private MyHandler myHandler;
    Message msg;

    //KV缓存服务
    final String  MOB_APP_KEY = "YOUR_MOB_APP_KEY";
    /**
     * A request URL is formed by appending the app key, a table name and a Base64-encoded key to
     * one of these addresses, as getActivateDate does with KV_GET and KV_TABLE_SN.
     */
    final String  KV_PUT = "http://apicloud.mob.com/ucache/put?key="; //PUT请求地址
    final String  KV_GET = "http://apicloud.mob.com/ucache/get?key="; //GET请求地址
    final String  KV_DEL = "http://apicloud.mob.com/ucache/del?key="; //DEL请求地址
    final String KV_TABLE_MAC = "mactable";//mactable表
    final String KV_TABLE_SN = "sntable";//sntable表

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        superView = inflater.inflate(R.layout.fragment_me_center, null);
        initView();
        return superView;
    }

    /*
    初始化
     */
    void initView(){
        // The list is a field that outlives the view, and onCreateView can run again for the same
        // fragment instance. Clearing first keeps the rows from doubling.
        dataSource.clear();
        dataSource.add("使用说明");
        dataSource.add("激活日期查询");
        initListView();
        initHud();
        initConfig();
    }
    /*
    参数配置
     */
    void initConfig(){
        myHandler = new MyHandler();
        msg = myHandler.obtainMessage();
    }
    /*
    初始化ProgressHUD
     */
    void initHud(){
        mSVProgressHUD = new SVProgressHUD(getActivity());
        mSVProgressHUD.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(SVProgressHUD hud) {

            }
        });
    }

    /*
    初始化ListView
     */
    void initListView(){
        adapter = new MeCenterAdapter();
        myListView = (ListView)superView.findViewById(R.id.myList_meCenter);
        myListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position){
                    case 0:
                    {
                        Intent intent = new Intent(getActivity(),InstructionsActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case 1:
                    {
                        getActivateDate();
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    /*
    设置管理员模式
     */
    void setIsAdmin(boolean isAdmin){
        // Stored in the private Preference file under isAdmin. apply writes to disk
        // asynchronously, but later reads in this process see the new value at once.
        SharedPreferences pref = getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isAdmin",isAdmin);
        editor.apply();
    }

    /*
    验证SN码是否合法
     */
    boolean isRightSn(String snCode){
        boolean isRight = false;
        byte[] snCodeArr = new byte[6];
        // Expected layout of the 18-character code: characters 0-1 are not checked here, and
        // characters 2-13 are six two-digit decimal numbers. Characters 14-17 are four hex digits
        // of the CRC16 computed over those six numbers as bytes. Any other length returns false.
        if (snCode.length() == 18){
            for (int i = 1;i<=6;i++){
                // As i runs from 1 to 6, the pairs start at offsets 2, 4, up to 12. For example,
                // if characters 2-3 are 45, byte 45 goes into snCodeArr[0]. A non-numeric pair
                // returns false at once.
                String tempStr = snCode.substring(i*2,i*2+2);
                int tempInt;
                try {
                    tempInt = Integer.parseInt(tempStr);
                } catch (NumberFormatException e) {
                    return false;
                }
                snCodeArr[i-1] = (byte)tempInt;
            }
            String crcStr = snCode.substring(14,18);
            // The caller uppercases the typed SN, so the computed hex is uppercased too before the
            // two are compared.
            String crcCalStr = Integer.toHexString(CRC16.calcCrc16(snCodeArr)).toUpperCase();
            //补足4位十六进制
            while (crcCalStr.length() < 4){
                crcCalStr = "0" + crcCalStr;
            }
            // The stored CRC is written low byte first. A computed 0x1A2B gives 1A2B, which is
            // swapped to 2B1A; a computed 0xB is padded to 000B and becomes 0B00.
            crcCalStr = crcCalStr.substring(2,4)+crcCalStr.substring(0,2);
            if (crcCalStr.equals(crcStr)){
                isRight = true;
            }
        }
        return isRight;
    }
     void showCheckDate(){
        System.out.println("查询成功");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("激活日期");
        builder.setMessage(timeStr);
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }
    /*
    获取激活日期
     */
    void getActivateDate(){
        if (et_SN != null){
            et_SN = null;
        }
        // Each dialog gets a new EditText because a view can belong to only one parent. It starts
        // with the WD prefix, which isRightSn does not check.
        et_SN = new EditText(getActivity());
        et_SN.setText("WD");
        et_SN.setTextColor(Color.rgb(0,0,0));
        et_SN.requestFocus();
        AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
        builder2.setTitle("请输入设备SN码");
        builder2.setView(et_SN);
        builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder2.setPositiveButton("查询", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The two fixed inputs toggle admin mode and skip the SN lookup entirely. They are
                // compared before uppercasing, so their case must match exactly.
                if (et_SN.getText().toString().equals("KeplerOn")){
                    setIsAdmin(true);
                    mSVProgressHUD.showSuccessWithStatus("启用管理员模式");
                }else if (et_SN.getText().toString().equals("KeplerOff")){
                    setIsAdmin(false);
                    mSVProgressHUD.showSuccessWithStatus("禁用管理员模式");
                }else{
                    if(isRightSn(et_SN.getText().toString().toUpperCase())){
                        // The uppercased SN's bytes are Base64-encoded with NO_WRAP, so no line
                        // break ends up in the query string.
                        String snBase64 = Base64.encodeToString(et_SN.getText().toString().toUpperCase().getBytes(),Base64.NO_WRAP);
                        String checkDateUrl = KV_GET+MOB_APP_KEY+"&&table="+KV_TABLE_SN+"&k="+snBase64;
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.get(getActivity(), checkDateUrl, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    JSONObject jsonRoot = new JSONObject(new String(responseBody));
                                    // The reply is read as JSON: msg must equal success, and
                                    // result.v holds the stored value. The first six characters of
                                    // v become the year, month and day, two characters each. Any
                                    // other msg is shown as the error text.
                                    if (jsonRoot.getString("msg").equals("success")){
                                        JSONObject jsonDictionary = jsonRoot.getJSONObject("result");
                                        timeStr = jsonDictionary.getString("v");
                                        String yearStr = timeStr.substring(0,2);
                                        String monthStr = timeStr.substring(2,4);
                                        String dayStr = timeStr.substring(4,6);
                                        timeStr = yearStr+"年"+monthStr+"月"+dayStr+"日";
                                        System.out.println(timeStr);
                                        msg = myHandler.obtainMessage(0);
                                        myHandler.sendMessage(msg);
                                    }else{
                                        mSVProgressHUD.showErrorWithStatus(jsonRoot.getString("msg"));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mSVProgressHUD.showErrorWithStatus("查询失败");
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Both network errors and error HTTP statuses end up here.
                                mSVProgressHUD.showErrorWithStatus("查询失败");
                            }
                        });
                    }else{//SN错误
                        mSVProgressHUD.showErrorWithStatus("SN错误!");
                    }
                }
            }
        });
        builder2.show();
    }

    /*
    ListViewAdapter
     */
    private class MeCenterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataSource.size();
        }

        @Override
        public Object getItem(int i) {
            return dataSource.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            // Reuses the recycled row when the ListView passes one, and inflates a new row only
            // when none is given.
            if (view != null){
                itemView = view;
            }
            else{
                itemView = View.inflate(getActivity(), R.layout.simple_lv_item,null);
            }
            TextView text = (TextView)itemView.findViewById(R.id.simple_item_textView);
            text.setText(dataSource.get(i));
            // setTextSize with one argument uses scaled pixels, so 17 follows the user's font-size
            // setting.
            text.setTextSize(17);
            return itemView;
        }
    }
    private class MyHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 0 has an action; other messages are ignored.
            switch (msg.what){
                case 0:
                {
                    showCheckDate();
                }
                break;
                default:
                    break;
            }
        }
    }
}
