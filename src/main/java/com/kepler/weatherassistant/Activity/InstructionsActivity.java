/*
 * Shows the usage-instructions screen: on creation it only inflates the activity_instructions
 * layout, and it holds no state or other logic.
 */
package com.kepler.weatherassistant.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.kepler.weatherassistant.R;

/**
 * 使用说明
 */
public class InstructionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
    }
}
