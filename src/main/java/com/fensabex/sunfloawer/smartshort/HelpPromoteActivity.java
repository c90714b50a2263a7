/*
 * Shows a static help screen; it only inflates its layout and adds no behaviour of its own.
 */
package com.fensabex.sunfloawer.smartshort;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class HelpPromoteActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_promote);

    }
}
