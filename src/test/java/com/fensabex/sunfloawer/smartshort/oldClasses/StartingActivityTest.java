/*
 * Checks StartingActivity's first-run flow. The first launch shows setup page one with Start and
 * Skip buttons. Start stores the bool flag in App_file, opens MainActivity and finishes. Skip
 * first asks in a dialog that cannot be cancelled, and only Yes skips the setup. A launch with the
 * flag already set goes straight on, and pages two and three show their own layouts. Each page is
 * checked by inflating its layout afresh and comparing the text with the one shown.
 */
package com.fensabex.sunfloawer.smartshort.oldClasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.fensabex.sunfloawer.smartshort.MainActivity;
import com.fensabex.sunfloawer.smartshort.R;
import com.fensabex.sunfloawer.smartshort.stepper_pages.StepperPage1;
import com.fensabex.sunfloawer.smartshort.stepper_pages.stepper_page3;
import com.fensabex.sunfloawer.smartshort.stepper_pages.stepper_page4;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {

    /**
     * The same App_file preferences the activity reads and writes. Robolectric starts each test
     * with them empty.
     */
    private final SharedPreferences preferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("App_file", Context.MODE_PRIVATE);

    private StartingActivity launch() {
        // setup() takes the activity through create, start and resume to visible, so its first
        // page is attached.
        return Robolectric.buildActivity(StartingActivity.class).setup().get();
    }

    private static void assertOpensMainActivity(StartingActivity activity) {
        // The next started activity must be MainActivity, and the starter must be finishing, so it
        // leaves the back stack.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startStoresTheFlagAndOpensTheMainScreen() {
        StartingActivity activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.linearLayout) instanceof StepperPage1);
        assertPageShows(activity, R.id.linearLayout, R.layout.stepper_layout_1);
        Button start = activity.findViewById(R.id.next_id);
        assertEquals("Start", start.getText().toString());
        // Nothing may start before a button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        start.performClick();

        assertTrue(preferences.getBoolean("bool", false));
        assertOpensMainActivity(activity);
    }

    @Test
    public void skipAsksFirstAndOnlyYesSkipsTheSetup() throws InterruptedException {
        StartingActivity activity = launch();
        Button skip = activity.findViewById(R.id.skip_id);
        assertEquals("Skip", skip.getText().toString());

        skip.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf((Dialog) dialog).isCancelable());
        // In this dialog NO sits in the positive slot and Yes in the negative one, so each button
        // is fetched by its slot.
        Button no = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("NO", no.getText().toString());
        no.performClick();
        // The click posts the dismissal, so the looper must run before isShowing is checked.
        shadowMainLooper().idle();
        assertFalse(dialog.isShowing());
        // contains, not getBoolean, is used so that NO must not even write the flag as false.
        assertFalse(preferences.contains("bool"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        skip.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button yes = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Yes", yes.getText().toString());
        yes.performClick();
        shadowMainLooper().idle();
        // "Yes" finishes the setup on a thread of its own.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            // Polls at most 100 × 50 ms, about 5 s, for the thread to finish the activity.
            Thread.sleep(50);
        }
        assertTrue(preferences.getBoolean("bool", false));
        assertOpensMainActivity(activity);
    }

    @Test
    public void laterLaunchesGoStraightToTheMainScreen() {
        // commit writes synchronously, so the activity sees the flag on its very first create.
        preferences.edit().putBoolean("bool", true).commit();
        assertOpensMainActivity(launch());
    }

    @Test
    public void setupPagesTwoAndThreeShowTheirLayouts() {
        StartingActivity activity = launch();
        // Pages are swapped in directly with commitNow, bypassing the buttons. stepper_page4 must
        // show layout 2 and stepper_page3 layout 3.
        showPage(activity, new stepper_page4());
        assertPageShows(activity, R.id.linearLayout, R.layout.stepper_layout_2);
        showPage(activity, new stepper_page3());
        assertPageShows(activity, R.id.linearLayout, R.layout.stepper_layout_3);
    }

    private static void showPage(StartingActivity activity, Fragment page) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.linearLayout, page).commitNow();
    }

    private static void assertPageShows(StartingActivity activity, int container, int layout) {
        // The page's root view must itself be a TextView, or this cast fails.
        TextView shown = (TextView) activity.getSupportFragmentManager().findFragmentById(container).getView();
        // Inflating with a null parent returns the layout's root alone, which holds the expected
        // text.
        TextView expected = (TextView) LayoutInflater.from(activity).inflate(layout, null);
        assertTrue(shown.isShown());
        assertEquals(expected.getText().toString(), shown.getText().toString());
    }
}
