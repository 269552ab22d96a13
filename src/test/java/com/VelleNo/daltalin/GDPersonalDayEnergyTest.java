/*
 * Opens the personal day energy screen with a "dateTime" extra made of epoch milliseconds and
 * "/DAY", and checks that today's day of month is parsed, while a date twenty years ahead leaves
 * `dateTime` null and brings a "Bad date" message. `start` builds each energy screen apart from
 * the main screen from its own intent. `continueUntil` presses through the dialogs of one screen
 * by their continue button, and uses `message` so that dialogs owned by another screen are never
 * counted.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.Button;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/** The personal day energy screen parses its "dateTime" extra; a date it cannot take shows "Bad date". */
@RunWith(RobolectricTestRunner.class)
public class GDPersonalDayEnergyTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void parsesTheDateAndTellsABadOne() {
        GDMainView main = GDHostStandIn.startApp().get();
        // No message contains "-", so every first-run message is continued past; null shows that
        // none of them stopped the loop.
        assertNull(continueUntil(main, "-"));  // the first run's messages on the month screen
        Calendar today = Calendar.getInstance();
        GDPersonalDayEnergyActivity energy = start(main, today.getTimeInMillis() + "/DAY");
        assertEquals(today.get(Calendar.DAY_OF_MONTH), energy.dateTime.dateDay());

        // a date after the Dates subscription: the user is told so on this screen, then "Bad date"
        today.add(Calendar.YEAR, 20);
        energy = start(main, today.getTimeInMillis() + "/DAY");
        assertNull(energy.dateTime);
        assertNotNull(continueUntil(energy, "Bad date"));
    }

    static GDPersonalDayEnergyActivity start(GDMainView main, String dateTime) {
        Intent intent = new Intent(main, GDPersonalDayEnergyActivity.class).putExtra("dateTime", dateTime);
        // setup() runs the screen through create, start and resume, so its state can be read as
        // soon as it returns.
        return Robolectric.buildActivity(GDPersonalDayEnergyActivity.class, intent).setup().get();
    }

    /** Continues past the messages on the screen, as its user reads them, until one holds the text; null if none does. */
    static AlertDialog continueUntil(Activity screen, String text) {
        // At most five messages are continued past; a longer chain ends with null.
        for (int i = 0; i < 5; i++) {
            // Waits for a message on this screen; if none shows within the limit, the next line
            // returns null.
            GDHostStandIn.runUntil(screen, () -> message(screen) != null, 5);
            AlertDialog message = message(screen);
            if (message == null)
                return null;
            List<String> texts = GDHostStandIn.texts(message.getWindow().getDecorView());
            if (texts.contains(text))
                return message;
            // Only a button whose text ends with "continue", in any case, is pressed; a message
            // without one stays open and the next pass finds it again.
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = message.getButton(which);
                if (button != null && button.getText().toString().toLowerCase().endsWith("continue")) {
                    button.performClick();
                    break;
                }
            }
        }
        return null;
    }

    /** The message showing on the screen's own window, or null. */
    static AlertDialog message(Activity screen) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be a wrapper around the activity, so wrappers are peeled off
            // until an Activity or a non-wrapper remains and can be compared with the screen.
            while (context instanceof ContextWrapper && !(context instanceof Activity))
                context = ((ContextWrapper) context).getBaseContext();
            // The shown list can still hold dismissed dialogs, so only those still showing count.
            if (dialog.isShowing() && dialog instanceof AlertDialog && context == screen)
                return (AlertDialog) dialog;
        }
        return null;
    }
}
