/*
 * Starts the app on a first run and goes through the helper overlay's four scenarios, each closed
 * by a touch. It then presses the help button five times to cycle through them and back to the
 * first, and checks the ShowHelper events recorded for the account. labelsShown reads the labels
 * of the overlay once it is attached, and touch closes the overlay by sending it a single down
 * event.
 */
package com.galvivan.androidbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.VelleNo.daltalin.GDMainView;
import com.VelleNo.daltalin.R;
import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** On first run the month screen chains the helper scenarios; the help button shows them one after another. */
@RunWith(RobolectricTestRunner.class)
public class GDHelperTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    // the scenarios in order: their labels' texts
    static final String[][] SCENARIOS = {
            {"Today is selected", "Tap for help", "Choose an activity to focus on", "Menu"},
            {"The selected day", "The year. Swipe to change it", "The month. Swipe to change it", "About the selected day. Tap to enlarge"},
            {"Swipe for the previous day", "Swipe for the next day", "Swipe for the previous month", "Swipe for the next month"},
            {"Extend your subscription", "The quality of each two hours", "The day's quality in detail", "Back to today", "Go to any date"}};

    @Test
    public void helperShowsScenarioAfterScenario() {
        GDMainView activity = GDHostStandIn.startApp().get();
        assertTrue(GDHostStandIn.monthScreenShown(activity));
        // the terms come up 3 s after the start: agreed
        GDHostStandIn.pressFirstButton(activity);

        // first run: each scenario by itself, a touch closing it
        for (String[] scenario : SCENARIOS) {
            assertEquals(List.of(scenario), labelsShown(activity));
            // Only the third scenario, the swipe one, shows the left/right swipe hint.
            assertEquals(scenario == SCENARIOS[2] ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.swipeHelperLeftRight).getVisibility());
            touch(activity);
        }
        // none left: the help button bounces
        assertTrue(GDHostStandIn.runUntil(activity, GDHelperButton::isActive, 5));

        // the help button: the scenarios one after another, then the first again
        for (int i = 0; i <= SCENARIOS.length; i++) {
            activity.findViewById(R.id.btHelper).performClick();
            assertEquals(List.of(SCENARIOS[i % SCENARIOS.length]), labelsShown(activity));
            // Showing a scenario from the button leaves the button inactive.
            assertFalse(GDHelperButton.isActive());
            touch(activity);
        }
        // The events arrive later, so they are polled until there are five, as many as the
        // help-button clicks; the assertion after it reports a different count.
        GDHostStandIn.runUntil(activity, () -> backEnd.stub().events("ShowHelper", GDHostStandIn.ACCOUNT).size() == 5, 10);
        assertEquals(5, backEnd.stub().events("ShowHelper", GDHostStandIn.ACCOUNT).size());

        // a tag that is part of a recorded one ("DatesView") is new the first time
        assertTrue(activity.sessionContext().getPreferences().checkActivityTag("Dates"));
        // The first check of "Dates" answers true and records it, so the second answers false.
        assertFalse(activity.sessionContext().getPreferences().checkActivityTag("Dates"));
    }

    /** The texts of the labels on the overlay once it shows. */
    static List<String> labelsShown(GDBaseActivity activity) {
        // The overlay may be created or attached later, so this polls until it has a parent.
        GDHostStandIn.runUntil(activity, () -> activity.helperView != null && activity.helperView.getParent() != null, 5);
        assertNotNull(activity.helperView);
        List<String> texts = new ArrayList<>();
        for (GDHelperLabel label : activity.helperView.helperLabels)
            texts.add(activity.configurations().getLanguageString(label.labelString));
        return texts;
    }

    /** A touch on the overlay, which takes the down event only (it does not consume it); it closes 0.2 s later. */
    static void touch(GDBaseActivity activity) {
        GDHelperView view = activity.helperView;
        long now = SystemClock.uptimeMillis();
        // Only a down event at (100, 100) is sent, with no matching up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Closing detaches the overlay, so an empty parent marks it closed.
        assertTrue(GDHostStandIn.runUntil(activity, () -> view.getParent() == null, 5));
    }
}
