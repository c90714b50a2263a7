/*
 * Checks the three paths through MainActivity. A granted capture starts MyService2 with the grant
 * and then MyService. A refusal starts nothing. The help button opens a help screen whose first
 * content view is its text. A shared helper launches the activity, checks that its request is the
 * system's screen-capture intent, and feeds the chosen answer back through the shadow, which calls
 * onActivityResult.
 */
package com.fensabex.sunfloawer.smartshort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import screencapture.ScreenCaptureStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shadow of the application. The tests read its queue of started services in start order.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /** Launches the main screen and answers its screen-capture request as the user would. */
    private MainActivity answerCaptureRequest(int resultCode, Intent data) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent expected = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // filterEquals compares action, data, type, class, package and categories but not extras,
        // so this matches the capture intent itself.
        assertTrue(expected.filterEquals(request.intent));
        // The shadow looks up the request code this intent was started with and delivers the
        // answer to onActivityResult.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        return activity;
    }

    @Test
    public void grantedCaptureStartsBothServicesWithTheResult() {
        Intent data = ScreenCaptureStandIn.grant();
        answerCaptureRequest(Activity.RESULT_OK, data);

        Intent capture = application.getNextStartedService();
        assertEquals(MyService2.class.getName(), capture.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, capture.getIntExtra(MyService2.EXTRA_INT, 0));
        assertSame(data, capture.getParcelableExtra(MyService2.SAY));
        // The second started service must be MyService, so the order of the two starts is checked
        // as well.
        assertEquals(MyService.class.getName(), application.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusedCaptureStartsNoService() {
        answerCaptureRequest(Activity.RESULT_CANCELED, null);
        // null means the queue of started services is empty.
        assertNull(application.getNextStartedService());
    }

    @Test
    public void helpButtonOpensTheHelpScreen() {
        // The capture is refused here, so no service starts; only the activity started by the
        // click is checked.
        MainActivity activity = answerCaptureRequest(Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.help_id).performClick();

        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpPromoteActivity.class.getName(), help.getComponent().getClassName());
        HelpPromoteActivity screen = Robolectric.buildActivity(HelpPromoteActivity.class, help).setup().get();
        // The help screen's first child under android.R.id.content must be a TextView, or this
        // cast fails.
        TextView shown = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shown.isShown());
        // Only the opening words are compared, so the rest of the help text may change freely.
        assertTrue(shown.getText().toString().startsWith("Cover the proximity sensor"));
    }
}
