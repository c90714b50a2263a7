/*
 * Translates broadcasts into the static flags that MyService reads. Screen on and off set
 * screenOff, and the notification's pause and restart actions set or clear selfStop and show a
 * toast. The phone state extra sets selfStop while ringing and clears it when idle, so a finished
 * call also clears a manual pause.
 */
package com.fensabex.sunfloawer.smartshort;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
       try {

            // Starts empty, so a broadcast without a state extra matches neither phone branch
            // below.
            String phoneState = "";
            if (intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
                phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            }


            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                MyService.screenOff = 1;

            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                MyService.screenOff = 0;
            }

           if (intent.getAction().equals("action_pause")) {
               MyService.selfStop=true;
               Toast.makeText(context,"FensaBex App Paused",Toast.LENGTH_SHORT).show();
           } else if(intent.getAction().equals("action_restart")) {
               if (MyService.selfStop) {
                   MyService.selfStop = false;
               }
               Toast.makeText(context, "FensaBex App Restarted", Toast.LENGTH_SHORT).show();
           }

           // Ringing pauses captures, and idle resumes them, whatever set the pause.
           if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
               if (!MyService.selfStop) {
                   MyService.selfStop = true;
               }
           } else if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
               if (MyService.selfStop){
                   MyService.selfStop =false;
               }
           }


        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
