/*
 * Foreground service that turns a hand held over the proximity sensor into a screenshot request.
 * It listens to the sensor and binds to MyService2 to obtain its instance. When the counted hold
 * reaches the stored threshold, with the screen on and capture not paused, it calls that
 * instance's Screencapture. The static screenOff and selfStop fields are shared with the
 * CallReceiver that onStartCommand registers, and the foreground notification's pause and restart
 * actions feed that receiver.
 */
package com.fensabex.sunfloawer.smartshort;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

@SuppressWarnings("ALL")
public class MyService extends Service implements SensorEventListener {

    /**
     * 1 while the screen is off and 0 while it is on; CallReceiver writes it and the sensor
     * callback reads it.
     */
    static int screenOff=0;
    /**
     * True pauses capture; the pause action or a ringing call sets it, and restart or an idle
     * phone state clears it.
     */
    static boolean selfStop =false;
    static SensorManager sensorManager;
    Sensor proximitySensor;
    private Intent Service2;
    MyService2 myService2 ;
     AudioManager manager;
    private Runnable runnable;
    private Runnable runnable2;

    private final IBinder Ibinder = new LocalServiceProvider();
    private Handler handler = new Handler();
    private int timer = 5000;


    boolean start_function = false;
    boolean start_function_2 = false;
    boolean start_function_3 = false;
    boolean start_function4 = false;
    /**
     * Hold length in milliseconds needed before a capture; onCreate loads it from preferences,
     * with 1000 as the default.
     */
    int holdtimevalue = 1000;


    @Override
    public IBinder onBind(Intent intent) {
        return Ibinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        vibrator=(Vibrator)getSystemService(VIBRATOR_SERVICE);
        Service2 = new Intent(this, MyService2.class);
        // Binding completes asynchronously, so myService2 stays null until onServiceConnected
        // runs; a capture attempted earlier ends in screenCaptureStart's NullPointerException
        // handler.
        bindService(Service2, mconnection, Context.BIND_ABOVE_CLIENT);
        manager =(AudioManager)getSystemService(AUDIO_SERVICE);
        SharedPreferences sharedPreferences;

        try {
            // A failure reading the stored threshold leaves the default of 1000 in place.
            sharedPreferences = getSharedPreferences("App_file", MODE_APPEND);
            holdtimevalue = sharedPreferences.getInt("c921", 1000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private ServiceConnection mconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on MyService2.onBind returning its Localserviceclass2 binder.
            MyService2.Localserviceclass2 localserviceclass = (MyService2.Localserviceclass2) service;
            myService2 = localserviceclass.getservice2();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public class LocalServiceProvider extends Binder {
        public MyService getServiceObject() {
            return MyService.this;
        }
    }

    private int counter = 0;
    private boolean screenshotVariable = false;
    Vibrator vibrator;
    int flash_counter = 0;
    int screenshot_counter = 0;
    /**
     * Accumulated hold in milliseconds; each confirmed holdCheck tick adds 1000.
     */
    long holdTime=0;
    long lastTime=0;
    Handler holdHandler = new Handler();
    Runnable holdCheck;

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {

        try {

           // The values 0 and 3 count as a hold, and each such event schedules a fresh check 800
           // ms later.
           if(sensorEvent.values[0] == 0 || sensorEvent.values[0] == 3) {
               holdCheck = new Runnable() {
                   @Override
                   public void run() {

                       // Checks the values of the event it was created for, then reposts whatever
                       // runnable the holdCheck field holds at that moment. This keeps the count
                       // growing by 1000, with a vibration, every 800 ms while the screen is on
                       // and capture is not paused.
                       if (sensorEvent.values[0] == 0 || sensorEvent.values[0] == 3) {
                           if(screenOff==0){
                               if(!selfStop) {
                               holdTime = holdTime + 1000;
                               vibrator.vibrate(500);
                               holdHandler.postDelayed(holdCheck, 800);
                           }
                       }
                   }
                   }
               };

               holdHandler.postDelayed(holdCheck, 800);
            }

                  // The threshold is tested here on each sensor event, not in the runnable, so a
                  // capture fires on the next sensor change after holdTime has grown enough.
                  if(screenOff == 0) {
                      // Capture needs at least the hold time; with the default 1000, a single
                      // 1000 step from the runnable reaches it.
                      if (holdTime >= holdtimevalue) {
                          if (!selfStop) {
                              try {
                                  screenCaptureStart();
                                  // Clearing the count means the next capture needs a new hold.
                                  holdTime = 0;
                              } catch (NullPointerException ex) {
                                  ex.printStackTrace();
                              }
                          }
                      }
                  }

                  // Clears any count of 1000 or more left after the capture check; for example,
                  // with a threshold of 2000, an event seen when holdTime is 1000 resets it to 0
                  // here.
                  if(holdTime>=1000){
                      holdTime=0;
                  }


        } catch (IllegalStateException ex){
            ex.printStackTrace();

        }
    }


    /**
     * Delegates to the bound MyService2 and catches both exceptions, so a missing binding or a
     * projection error does not escape the sensor callback.
     */
    private void screenCaptureStart() {

        try{

        myService2.Screencapture();
    }catch (NullPointerException e){
            e.printStackTrace();
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    CallReceiver broadcastReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

       // The receiver registered below matches these actions, and request codes 707 and 717 keep
       // the two PendingIntents distinct.
       Intent pauseIntent =new Intent("action_pause");
       Intent restartIntent = new Intent("action_restart");


        PendingIntent pausePendingIntent = PendingIntent.getBroadcast(this,707 , pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent restartPendingIntent = PendingIntent.getBroadcast(this,717 , restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager;
        manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Tapping the notification starts this service again, which runs onStartCommand once more.
        Intent notification_intent = new Intent(this,MyService.class);

        PendingIntent pendingIntent = PendingIntent.getService(this,1,notification_intent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_notification_icon);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.new_logo_playstore);
        builder.setLargeIcon(bm);

        builder.setTicker("FensaBex");
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(false);
        builder.setContentTitle("FensaBex App service has started ");
        builder.addAction(R.drawable.new_logo_playstore,"pause",pausePendingIntent).addAction(R.drawable.ic_notification_icon,"restart",restartPendingIntent);
        builder.setColor(Color.BLACK);


        Notification n = builder.build();
        // notify and startForeground use the same id 11, so both refer to one notification.
        manager.notify(11, n);
        startForeground(11, n);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction("click_me");
       intentFilter.addAction("action_pause");
        intentFilter.addAction("action_restart");
        intentFilter.addAction("android.intent.action.PHONE_STATE");

        // onStartCommand can run several times, for example after a notification tap, so any
        // earlier receiver is unregistered before a new one is registered.
        if (broadcastReceiver != null) unregisterReceiver(broadcastReceiver);
        broadcastReceiver = new CallReceiver();
        registerReceiver(broadcastReceiver,intentFilter);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the sensor listener, receiver and binding acquired in onCreate and
        // onStartCommand, and clears any partial hold and its pending checks.
        holdHandler.removeCallbacksAndMessages(null);
        sensorManager.unregisterListener(this, proximitySensor);
        unregisterReceiver(broadcastReceiver);
        unbindService(mconnection);
        holdTime=0;
    }

    public interface ServiceCallBack {
        void function(int t);
    }

    static ServiceCallBack mainObject;
}
