/*
 * Starts the app while the back-end rule is not yet running, so the start fails with a dialog
 * offering Goodbye and Retry, which is checked before any button is pressed. The back end is
 * started before Retry is pressed, so the second start can reach it and the month screen appears.
 * The test then closes the first-run overlays and runs the app on to check that it has not
 * finished.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * With the back end unreachable the start fails with Goodbye and Retry; Retry, once the back end is
 * up, starts again and the month screen follows. The exit timer of the failed start would end this JVM
 * (System.exit) were Retry not to stop it.
 */
@RunWith(RobolectricTestRunner.class)
public class GDStartFailureTest {

    // not started: unreachable until the test starts it
    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule(null, false);

    @Test
    public void retryStartsAgain() throws Exception {
        GDMainView activity = GDHostStandIn.startApp().get();
        // The failure dialog is expected to be showing as soon as startApp returns.
        AlertDialog failure = GDHostStandIn.messageShown();
        // the failure comes before the language stage: the session's built-in English text (no title without a language)
        List<String> texts = GDHostStandIn.texts(failure.getWindow().getDecorView());
        // Only the first text is checked; with no title shown, it is the message body.
        assertTrue(texts.toString(), texts.get(0).contains("There is a problem loading the application"));
        assertFalse(GDHostStandIn.monthScreenShown(activity));
        // Goodbye ends the process (System.exit): it is only looked at
        assertEquals("Goodbye", failure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Retry", failure.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Started before Retry, so the second start finds the back end reachable.
        backEnd.start();
        failure.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The limit of 30 leaves room for the second start to go through all of its stages.
        assertTrue(GDHostStandIn.runUntil(activity, () -> GDHostStandIn.monthScreenShown(activity), 30));
        // the first run's messages closed, none holds the exit timer back; past its next ticks the app is still here
        GDHostStandIn.closeFirstRunOverlays(activity);
        GDHostStandIn.runUntil(activity, () -> false, 3);
        assertTrue(GDHostStandIn.monthScreenShown(activity));
        assertFalse(activity.isFinishing());
    }
}
