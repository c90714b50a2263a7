package com.fensabex.sunfloawer.smartshort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import screencapture.CaptureHost;
import screencapture.ScreenCaptureStandIn;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so no compatibility delegate carries over to the
        // next test.
        CaptureHost.release();
    }

    /** Holds for the given ticks and tells whether that started a capture. */
    private static boolean holdCaptures(AppHost host, int ticks) {
        // Exactly one new projection counts as a capture, so both zero and two give false.
        int before = ScreenCaptureStandIn.projectionsStarted;
        host.hold(ticks);
        return ScreenCaptureStandIn.projectionsStarted == before + 1;
    }

    @Test
    public void startedServiceNotifiesListensAndBinds() throws Exception {
        AppHost host = new AppHost();
        // The notification posted under id 11 must be the very object the service passed to
        // startForeground.
        Notification notification = shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(11);
        assertSame(notification, shadowOf(host.sensorService).getLastForegroundNotification());
        assertEquals("FensaBex App service has started ", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification_icon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals("pause", notification.actions[0].title);
        assertEquals("restart", notification.actions[1].title);

        // The service object itself must be registered as the sensor listener.
        assertTrue(host.sensors.hasListener(host.sensorService));
        // Tapping the notification starts the service again; its receiver stays registered once.
        host.sensorService.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(host.application).getRegisteredReceivers()) {
            // Only CallReceiver instances are counted, so other receivers registered in the app
            // don't affect the result.
            receivers += wrapper.broadcastReceiver instanceof CallReceiver ? 1 : 0;
        }
        assertEquals(1, receivers);
        // The field must hold the very MyService2 that AppHost created and registered for binding.
        assertSame(host.capture, host.sensorService.myService2);
    }

    @Test
    public void aHoldPendingWhenTheServiceStopsEndsWithIt() throws Exception {
        AppHost host = new AppHost();
        host.read(0);
        host.sensorService.onDestroy();
        shadowMainLooper().idleFor(Duration.ofMillis(800));
        // Zero means the vibrator was never asked to vibrate, so the covered reading died with the
        // service.
        assertEquals(0, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void aHoldOfAtLeastTheStoredHoldTimeCaptures() throws Exception {
        // Stored in App_file before the host exists, so the services start with 2000 already in
        // place under c921.
        RuntimeEnvironment.getApplication().getSharedPreferences("App_file", Context.MODE_PRIVATE)
                .edit().putInt("c921", 2000).commit();
        AppHost host = new AppHost();
        // With 2000 stored, hold(1) covers for 800 ms and must not capture. hold(3) covers for
        // 2400 ms and hold(2) for 1600 ms, and both must capture. Each hold is followed by 800 ms
        // uncovered.
        assertFalse(holdCaptures(host, 1));
        assertTrue(holdCaptures(host, 3));
        assertTrue(holdCaptures(host, 2));
    }

    @Test
    public void pauseCallsAndScreenOffStopCapturingUntilUndone() throws Exception {
        AppHost host = new AppHost();
        Notification notification = shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(11);

        // Broadcasting the pause action's saved intent stands in for tapping that action. The
        // toast shows the receiver handled it.
        host.broadcast(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals("FensaBex App Paused", ShadowToast.getTextOfLatestToast());
        assertFalse(holdCaptures(host, 1));
        host.broadcast(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertEquals("FensaBex App Restarted", ShadowToast.getTextOfLatestToast());
        assertTrue(holdCaptures(host, 1));

        // A RINGING phone state must block captures, and IDLE must bring them back.
        host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertFalse(holdCaptures(host, 1));
        host.broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(holdCaptures(host, 1));

        // Screen-off and screen-on broadcasts must do the same for the screen.
        host.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(holdCaptures(host, 1));
        host.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(holdCaptures(host, 1));
    }

    private static Intent phoneState(String state) {
        // Carries only the state extra, with no phone number.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }
}
