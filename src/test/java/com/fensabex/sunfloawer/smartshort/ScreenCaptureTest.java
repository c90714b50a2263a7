/*
 * Exercises MyService2's capture path under native graphics, with PacedImageReader shadowing
 * ImageReader. Each test builds an AppHost, waits until MyService2's capture thread has created
 * its handler, and after a capture draws a white frame onto the virtual display's surface. It then
 * waits for the service to pick up the image and idles the capture thread's looper itself. The
 * checks cover the saved files with their border and centre colours, the notification and its view
 * intent, the vibration and the media scan. They also cover a sensor hold that yields one shot,
 * and a rotation that replaces the virtual display.
 */
package com.fensabex.sunfloawer.smartshort;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.VirtualDisplay;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Surface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import screencapture.CaptureHost;
import screencapture.PacedImageReader;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PacedImageReader.class)
public class ScreenCaptureTest {

    @After
    public void tearDown() {
        CaptureHost.release();
    }

    /** The handler of MyService2's capture thread, once that thread has made it. */
    private static Handler captureHandler(MyService2 capture) throws Exception {
        // The private field mHandler is read by reflection, so a rename of that field breaks this
        // lookup.
        Field field = MyService2.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        // Polls every 10 ms with no time limit, so a capture thread that never sets the handler
        // keeps the test waiting.
        while (field.get(capture) == null) {
            Thread.sleep(10);
        }
        return (Handler) field.get(capture);
    }

    /** The screen shows a white frame on the virtual display; the capture thread handles it. */
    private static File[] showFrame(MyService2 capture, Handler handler) throws Exception {
        // Clearing image first lets the loop below tell a new frame apart from the previous one.
        capture.image = null;
        Surface surface = capture.virtualDisplay.getSurface();
        // Drawing straight onto the virtual display's surface stands in for the screen content a
        // phone would put there.
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.WHITE);
        surface.unlockCanvasAndPost(canvas);
        // Waits at most 500 × 10 ms, about 5 s, for the service to set image, and goes on either
        // way.
        for (int i = 0; i < 500 && capture.image == null; i++) {
            Thread.sleep(10);
        }
        // Runs what the frame queued on the capture thread's looper, so it has run before the
        // folder is listed.
        shadowOf(handler.getLooper()).idle();
        File[] shots = MyService2.Directory.listFiles();
        // listFiles gives no set order, and sorting by name puts shot 90 before shot 91.
        Arrays.sort(shots);
        return shots;
    }

    @Test
    public void eachCaptureSavesABorderedFrameNotifiesVibratesAndScans() throws Exception {
        AppHost host = new AppHost();
        Handler handler = captureHandler(host.capture);
        // The second capture must release the first virtual display, which the invalid surface
        // below shows.
        host.capture.Screencapture();
        VirtualDisplay first = host.capture.virtualDisplay;
        showFrame(host.capture, handler);
        host.capture.Screencapture();
        assertFalse(first.getSurface().isValid());
        File[] shots = showFrame(host.capture, handler);

        assertEquals(2, shots.length);
        // Shots are named myscreenshot_, then the service's date field, then a number that starts
        // at 90 and rises by one per capture.
        assertEquals("myscreenshot_" + host.capture.date + "90.png", shots[0].getName());
        assertEquals("myscreenshot_" + host.capture.date + "91.png", shots[1].getName());
        byte[] saved = Files.readAllBytes(shots[1].toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        int border = host.application.getResources().getColor(MainActivity.BorderColor);
        // x = 2 at mid height lies in the border, while the centre pixel must still be the white
        // frame.
        assertClose(border, shot.getPixel(2, shot.getHeight() / 2));
        assertClose(Color.WHITE, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));

        Notification notification = shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(3084);
        assertEquals("Screenshot captured", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The view intent's URI must carry the package name as its authority and open through the
        // content resolver to exactly the saved bytes.
        assertEquals("com.fensabex.sunfloawer.smartshort", uri.getAuthority());
        try (InputStream opened = host.application.getContentResolver().openInputStream(uri)) {
            byte[] bytes = new byte[saved.length];
            // A single read must fill the whole buffer, or the test fails.
            assertEquals(bytes.length, opened.read(bytes));
            assertArrayEquals(saved, bytes);
        }
        // After a capture the last vibration is 100 ms, unlike the 500 ms that a sensor hold
        // leaves in the next test.
        assertEquals(100, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getAbsolutePath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[1].getAbsolutePath()));

        // A file that cannot be written is not announced as captured.
        new File(MyService2.Directory, "myscreenshot_" + host.capture.date + "92.png").mkdir();
        // A folder occupies the name of shot 92, so writing that file fails. The notification
        // under 3084 must then still be the same object, meaning none was posted.
        host.capture.Screencapture();
        showFrame(host.capture, handler);
        assertSame(notification, shadowOf(host.application.getSystemService(NotificationManager.class)).getNotification(3084));
    }

    @Test
    public void holdingAHandOverTheSensorSavesAScreenshot() throws Exception {
        AppHost host = new AppHost();
        Handler handler = captureHandler(host.capture);
        // Covering the sensor and waiting one 800 ms tick must vibrate for 500 ms. Uncovering must
        // then yield exactly one saved shot.
        host.read(0);
        shadowMainLooper().idleFor(Duration.ofMillis(800));
        assertEquals(500, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
        host.read(5);
        assertEquals(1, showFrame(host.capture, handler).length);
    }

    @Test
    public void aRotationDuringACaptureRebuildsTheVirtualDisplay() throws Exception {
        AppHost host = new AppHost();
        Handler handler = captureHandler(host.capture);
        host.capture.Screencapture();
        VirtualDisplay before = host.capture.virtualDisplay;

        // The display is turned to 90 degrees, then the accelerometer reports 9.8 along x, as
        // gravity would on a phone lying on its side. After that the service must hold a new
        // virtual display.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor accelerometer = host.application.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        host.sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.8f, 0, 0}).build(), accelerometer);

        assertNotSame(before, host.capture.virtualDisplay);
        // The rebuilt display must still deliver a frame, saved as the only shot.
        assertEquals(1, showFrame(host.capture, handler).length);
    }

    private static void assertClose(int expected, int actual) {
        // Compares the blue, green, red and alpha bytes, from the low byte up, and allows each to
        // differ by less than 16. For example, 0xFFFFFFFF against 0xFFF0FFFF passes (red is off by
        // 15), but against 0xFFEFFFFF it fails (off by 16).
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) < 16);
        }
    }
}
