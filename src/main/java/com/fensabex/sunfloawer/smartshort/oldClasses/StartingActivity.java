/*
 * Shows an intro screen holding the first stepper page, with Next and Skip buttons, until a saved
 * boolean marks setup as done. onCreate reads that flag from the "App_file" preferences and, if it
 * is set, opens MainActivity and closes this screen right away. Otherwise a click on Next while it
 * reads "Start", or a confirmed Skip, stores the flag and then moves on. Because of this, later
 * launches go straight to the main screen.
 */
package com.fensabex.sunfloawer.smartshort.oldClasses;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.fensabex.sunfloawer.smartshort.MainActivity;
import com.fensabex.sunfloawer.smartshort.R;
import com.fensabex.sunfloawer.smartshort.stepper_pages.StepperPage1;

public class StartingActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Assigned in onCreate before any listener is attached, so onClick can read and edit it.
     */
    SharedPreferences sharedPreferences;
    private int i = 0;
    FragmentManager fragmentManager = null;
    private Button next;
    private Button skip;
    private boolean start = false;
    static boolean Video_Viewed = false;
    /**
     * Built once in onCreate and reused by all three exits to MainActivity.
     */
    Intent intent ;
    private String path = "https://www.youtube.com/watch?v=5yHSfg4Q4rI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.starting_activity);
        // Has to be created before the early exit below, which starts it.
        intent = new Intent(this, MainActivity.class);

        fragmentManager = getSupportFragmentManager();
        // Puts only StepperPage1 into the container with id linearLayout.
        fragmentManager.beginTransaction().add(R.id.linearLayout, new StepperPage1()).commit();

        // A missing "bool" key reads as false, so a first run shows the intro.
        sharedPreferences = getSharedPreferences("App_file", Context.MODE_APPEND);
        start = sharedPreferences.getBoolean("bool", false);

        // Setup already done earlier: go straight to the main screen
        if (start) {
            startActivity(intent);
            // finish() does not return from onCreate, so the button setup below still runs.
            finish();
        }

        next = findViewById(R.id.next_id);
        skip = findViewById(R.id.skip_id);
        next.setOnClickListener(this);
        skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each branch acts only when the button's text exactly matches "Start" or "Skip", so any
        // other label makes the click do nothing.
        switch ( v.getId())
        {
            case R.id.next_id:
                if (next.getText().toString().equals("Start")) {
                    // Setting the flag before leaving is what sends the next launch straight to
                    // MainActivity.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("bool", true);
                    editor.apply();
                    startActivity(intent);
                    finish();
                }
            break;

            case R.id.skip_id:
                if (skip.getText().toString().equals("Skip") ) {

                    // With setCancelable(false) the dialog cannot be dismissed by Back or an
                    // outside touch, so a choice is required: "NO" only closes the dialog, while
                    // "Yes" finishes the skip.
                    new AlertDialog.Builder(this)
                            .setMessage("If u don't setup your sensors u\nmight not be able to use\nmake use of the app\nwould u still like to skip?")
                            .setCancelable(false)
                            .setIcon(R.mipmap.ic_launcher)
                            .setPositiveButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            // Stores the same flag as the Start path, then opens
                                            // MainActivity and closes this screen.
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("bool", true);
                                            editor.apply();
                                            startActivity(intent);
                                            finish();
                                        }
                                    }).start();
                                }
                            }).show();
                }
                break;
        }
    }
}
