/*
 * Device tab: a list of connected-device models with a footer button, plus a separate plus button.
 * Both buttons open SelectWifiActivity to add a device. initView wires the plus button, then
 * initListView attaches the footer and the adapter, whose row count comes from dataSource.
 */
package com.kepler.weatherassistant.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.kepler.weatherassistant.Activity.SelectWifiActivity;
import com.kepler.weatherassistant.Models.ConnectedDeviceModel;
import com.kepler.weatherassistant.R;

import java.util.ArrayList;

public class MyDevice extends Fragment {

    private View superView;
    /**
     * Supplies the adapter's count and items. The footer is not part of this list, so it still
     * shows when the list is empty.
     */
    private ArrayList<ConnectedDeviceModel> dataSource = new ArrayList<ConnectedDeviceModel>();
    ListView myListView;
    MyDeviceAdapter adapter;
    View footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        superView = inflater.inflate(R.layout.fragment_my_device, null);
        initView();
        return superView;
    }

    /*
    初始化
     */
    void initView(){
        registerPlusButtonAction();
        initListView();
    }

    /*
    config ListView
     */
    void initListView(){
        adapter = new MyDeviceAdapter();
        myListView = (ListView)superView.findViewById(R.id.deviceList_myDevice);
        // The footer is added before setAdapter because older Android versions reject
        // addFooterView once an adapter is set.
        showFooterView();
        myListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
    }

    /*
    显示FooterView
     */
    void showFooterView(){
        // Relies on getActivity being non-null, which holds while onCreateView is running.
        LayoutInflater layoutInflater = (LayoutInflater) this.getActivity().getSystemService(this.getActivity().LAYOUT_INFLATER_SERVICE);
        // Inflating with the list as parent but attachToRoot false gives the footer the list's
        // layout params without adding it as a normal child. addFooterView then attaches it.
        footerView = layoutInflater.inflate(R.layout.footer_lv_mydevice,myListView,false);
        myListView.addFooterView(footerView);
        View footerImageBtn = footerView.findViewById(R.id.footerImageButton_myDevice);
        // The footer button and the plus button both call gotoSelectWifi, so any change there
        // affects both entry points.
        footerImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSelectWifi();
            }
        });
    }

    /*
    添加设备
     */
    void registerPlusButtonAction(){
        View btn = superView.findViewById(R.id.plusButton_myDevice);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSelectWifi();
            }
        });
    }

    /*
    去Wifi设置
     */
    void gotoSelectWifi(){
        Intent intent = new Intent(getActivity(),SelectWifiActivity.class);
        startActivity(intent);
    }

    /*
    ListView Adapter
     */
    class MyDeviceAdapter extends BaseAdapter {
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
            // Reuses a recycled row when one is given; otherwise a new row is inflated from the
            // platform's simple_expandable_list_item_1 layout.
            if (view != null){
                itemView = view;
            }
            else{
                itemView = View.inflate(getActivity(), android.R.layout.simple_expandable_list_item_1,null);

            }
            return itemView;
        }
    }
}
