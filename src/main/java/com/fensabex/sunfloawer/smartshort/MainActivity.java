/*
 * Asks for the screen-capture permission each time the screen is created. When the user allows it,
 * the grant goes to MyService2 and MyService is started after it, in that order. The help button
 * only opens HelpPromoteActivity. A refused or unrelated result starts no service.
 */
package com.fensabex.sunfloawer.smartshort;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Main screen. Asks for the screen-capture permission and, once it is granted, starts MyService2
 * with the result and MyService, which watches the proximity sensor.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Colour resource of the border that MyService2 paints around each screenshot.
     */
    public static int BorderColor = R.color.colorPrimary;
    /**
     * Request code that onActivityResult checks, so that only the capture answer can start the
     * services.
     */
    private static final int SCREEN_CAPTURE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.help_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, HelpPromoteActivity.class));
            }
        });

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // This runs in every onCreate, so a recreated screen, after a rotation for example, asks
        // for the permission again.
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal arrives as RESULT_CANCELED, so neither service starts and nothing else
        // happens.
        if (requestCode == SCREEN_CAPTURE_REQUEST && resultCode == RESULT_OK) {
            Intent service2 = new Intent(this, MyService2.class);
            // MyService2 receives both the result code and the permission's data intent as extras.
            // MyService follows with no extras.
            service2.putExtra(MyService2.EXTRA_INT, resultCode);
            service2.putExtra(MyService2.SAY, data);
            startService(service2);
            startService(new Intent(this, MyService.class));
        }
    }
}
