/*
 * Builds the main screen as a two-tab host. Each tab pairs a fragment class with an icon and a
 * label, and choosing a tab shows its fragment in the realTabContent container. onCreate sets the
 * layout, then initView adds one tab per fragment class, using getTabItemView to inflate each
 * tab's indicator.
 */
package com.kepler.weatherassistant.Activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.kepler.weatherassistant.Fragment.MeCenter;
import com.kepler.weatherassistant.Fragment.MyDevice;
import com.kepler.weatherassistant.R;

public class MainActivity extends FragmentActivity {

    FragmentTabHost myTabHost;
    LayoutInflater myLayoutInflater;
    /**
     * Entry i of these three arrays describes tab i, so keep them the same length and in the same
     * order.
     */
    Class[] myFragmentArray = {MyDevice.class, MeCenter.class};
    int[] myImageArray = {R.drawable.tab_home_btn, R.drawable.tab_me_btn};
    String[] myTextArray = {"我的设备", "个人中心"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
    }
    void initView(){
        myLayoutInflater = LayoutInflater.from(this);
        myTabHost = (FragmentTabHost) findViewById(R.id.tabHost);
        // setup must run before addTab so the host knows which fragment manager and container to
        // use.
        myTabHost.setup(this,getSupportFragmentManager(),R.id.realTabContent);
        int count = myFragmentArray.length;
        for (int i = 0;i<count;i++){
            // The label also serves as the tab's tag.
            TabHost.TabSpec tabSpec = myTabHost.newTabSpec(myTextArray[i]).setIndicator(getTabItemView(i));
            myTabHost.addTab(tabSpec,myFragmentArray[i],null);
            myTabHost.getTabWidget().getChildAt(i);
        }
    }

    private View getTabItemView(int index) {
        View view = myLayoutInflater.inflate(R.layout.tab_item_view,null);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageview);
        imageView.setImageResource(myImageArray[index]);
        TextView textView = (TextView)view.findViewById(R.id.textview);
        textView.setText(myTextArray[index]);
        return view;
    }
}
