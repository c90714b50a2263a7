/*
 * Launches the app the way a launcher would. It looks up the package's launch intent, loads the
 * activity class the intent names and builds that activity through to resumed and visible. It then
 * walks the activity's view tree and prints each shown text. Finally it draws the decor view into
 * a bitmap and saves that as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.fensabex.sunfloawer.smartshort;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test (the README's start command runs it, the tests leave it out): Robolectric
 * plays a phone's launcher. It launches the activity that the manifest's MAIN/LAUNCHER intent
 * names, prints which activity is on screen and the texts it shows, and writes the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With no MAIN/LAUNCHER entry this returns null, and the next line then throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed on, so the activity gets it from getIntent().
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("On screen: " + activity.getClass().getName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap is sized from the decor view after setup has laid it out. ARGB_8888 keeps
        // alpha and 8 bits per channel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality 100 has no effect. The target folder must already
            // exist, or the stream fails to open.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false for a view hidden itself or by any ancestor, so those texts are
        // skipped. Children are visited depth first, in child order.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
