package com.fensabex.sunfloawer.smartshort;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import screencapture.CaptureHost;
import screencapture.ScreenCaptureStandIn;

/**
 * Plays the phone's part around the two services: a proximity sensor, the main screen's launch with
 * the capture permission granted, the services started from the intents it sent, and the bind.
 */
final class AppHost {

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's SensorManager. Sensors are added through it, and it delivers events to
     * whatever listeners registered.
     */
    final ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));
    final MyService2 capture;
    final MyService sensorService;
    private final SensorEvent reading;

    AppHost() throws ReflectiveOperationException {
        // This must run before the activity or services touch the projection or FileProvider. It
        // sets the compatibility delegate, clears FileProvider's cached roots and zeroes the
        // projection counter.
        CaptureHost.prepare(application);
        // A fresh process: no pause and the screen on.
        MyService.selfStop = false;
        MyService.screenOff = 0;
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        sensors.addSensor(proximity);
        // The accelerometer is there for the rotation test, which sends it a reading of its own.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Android hands a listener the same event each time, its values changed in place.
        reading = SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5}).build();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the capture request MainActivity started in onCreate and answers it as granted,
        // which makes the activity start both services.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                ScreenCaptureStandIn.grant());
        ShadowApplication shadowApplication = shadowOf(application);
        // Started services come out in start order: MyService2 first, then MyService, as
        // onActivityResult starts them.
        Intent captureIntent = shadowApplication.getNextStartedService();
        // Flags 0 and start id 1, as for a first start.
        capture = Robolectric.buildService(MyService2.class, captureIntent).create().startCommand(0, 1).get();
        // Without this entry, Robolectric's bindService would have no binder to hand back for
        // MyService2.
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName(application, MyService2.class), capture.onBind(captureIntent));
        sensorService = Robolectric.buildService(MyService.class, shadowApplication.getNextStartedService())
                .create().startCommand(0, 1).get();
        // Runs whatever the starts and the bind posted to the main looper, so each test begins
        // from a settled state.
        shadowMainLooper().idle();
    }

    /** Covers the sensor for the given number of 800 ms ticks, then keeps it uncovered for one. */
    void hold(int ticks) {
        // Distance 0 counts as covered here and 5 as clear. For example, hold(3) reports covered,
        // idles 2400 ms, reports clear and idles 800 ms more.
        read(0);
        shadowMainLooper().idleFor(Duration.ofMillis(800L * ticks));
        read(5);
        shadowMainLooper().idleFor(Duration.ofMillis(800));
    }

    void read(float distance) {
        // Only the value in the one shared event changes before it is resent.
        reading.values[0] = distance;
        sensors.sendSensorEventToListeners(reading, reading.sensor);
    }

    void broadcast(Intent intent) {
        application.sendBroadcast(intent);
        // Idles the main looper so the receivers have run before the call returns.
        shadowMainLooper().idle();
    }
}
