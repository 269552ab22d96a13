/*
 * Drives the main activity through the bottom toolbar's SelectDate and Today buttons and checks
 * that the dates model's active date and the on-screen year, month and day descriptions follow.
 * The test saves today's three descriptions first. It then opens the date dialog, moves its wheel
 * 40 days back, selects that date, returns with Today, and finally asks for a date beyond the
 * subscription expiry. openDateDialog and dateDialog find the dialog fragment by its "selectDate"
 * tag. descriptions and text read the three description views under any root, so one helper serves
 * both the dialog's preview and the month screen.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Toolbar Today and Date (the date dialog); a date past the Dates subscription is refused. */
@RunWith(RobolectricTestRunner.class)
public class GDTodayAndSelectDateTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();
    /**
     * Held as a field, and assigned once startApp returns, so that the runUntil lambdas and the
     * dialog helpers can reach it.
     */
    GDMainView activity;

    @Test
    public void todayAndSelectDate() {
        // an earlier run agreed to the privacy terms
        GDHostStandIn.earlierRun(false);
        activity = GDHostStandIn.startApp().get();
        // the first run's messages (the trial, what's new): Continue
        GDHostStandIn.closeMessages(activity);
        GDDaltaLinSessionContext sc = (GDDaltaLinSessionContext) activity.sessionContext();
        GDDatesModel model = sc.getDatesModel();
        View toolbar = activity.findViewById(R.id.tbBottom);
        // Taken after the opening messages are closed, so it is the month screen on today; the
        // later comparisons all measure against this list.
        List<String> today = descriptions(activity.findViewById(android.R.id.content));

        // Date opens the dialog on the active date; the wheel previews a date, the month screen keeps today
        GDSelectDateDialogFragment dialog = openDateDialog(toolbar);
        assertEquals(today, descriptions(dialog.dialogView));
        // Cloned so that moving it back does not move the model's active date. Going 40 days back
        // always changes the month, because no month is longer than 31 days, so the month and day
        // descriptions must differ while the year may not.
        Calendar picked = (Calendar) model.activeGDDate.dateTime().clone();
        picked.add(Calendar.DAY_OF_MONTH, -40);
        dialog.dpDatesWheel.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        List<String> preview = descriptions(dialog.dialogView);
        assertNotEquals(today.get(1), preview.get(1));
        assertNotEquals(today.get(2), preview.get(2));
        // The wheel only previews: until Select is pressed, the model still holds now.
        assertTrue(model.activeGDDate.isEqualToNow());
        // Select sets it: the month screen shows what the wheel previewed
        dialog.btSelectDate.performClick();
        assertTrue(model.activeGDDate.isEqualToDate(picked));
        // The month screen redraws after the click rather than at once, so runUntil polls with a
        // limit of 5 until the descriptions match the dialog's preview.
        assertTrue(GDHostStandIn.runUntil(activity, () -> descriptions(activity.findViewById(android.R.id.content)).equals(preview), 5));

        // Today goes back to today
        toolbar.findViewWithTag("Today").performClick();
        assertTrue(model.activeGDDate.isEqualToNow());
        assertTrue(GDHostStandIn.runUntil(activity, () -> descriptions(activity.findViewById(android.R.id.content)).equals(today), 5));

        // past the Dates subscription: the wheel stops at its last day; the next year shows DateOutOfSubscription with Renew
        Calendar expiry = sc.mainAppSubscription.subscriptionExpirationDate();
        dialog = openDateDialog(toolbar);
        // Asks for January 1 of the year after the expiry; the dialog's own active date stops at
        // the expiry day instead.
        dialog.dpDatesWheel.updateDate(expiry.get(Calendar.YEAR) + 1, 0, 1);
        assertTrue(dialog.activeGDDate.isEqualToDate(expiry));
        dialog.getDialog().cancel();
        // With the dialog cancelled the screen is on today again; a swipe of -300 on the year
        // description goes to the next year, which lies past the expiry and raises the message.
        GDMonthNavigationTest.swipe(activity.findViewById(R.id.yearDescriptionView), -300, 0);
        AlertDialog message = GDHostStandIn.message(activity);
        assertNotNull(message);
        assertTrue(GDHostStandIn.texts(message.getWindow().getDecorView()).contains("Date out of subscription"));
        assertEquals("Renew subscription", message.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the message with its positive button leaves the active date on today.
        assertTrue(model.activeGDDate.isEqualToNow());
    }

    GDSelectDateDialogFragment openDateDialog(View toolbar) {
        toolbar.findViewWithTag("SelectDate").performClick();
        // The fragment, its dialog and its showing state appear only after the click has been
        // processed, so all three are polled before the fragment is returned.
        assertTrue(GDHostStandIn.runUntil(activity, () -> dateDialog() != null && dateDialog().getDialog() != null && dateDialog().getDialog().isShowing(), 5));
        return dateDialog();
    }

    GDSelectDateDialogFragment dateDialog() {
        return (GDSelectDateDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("selectDate");
    }

    /** The year, month and day descriptions under view. */
    static List<String> descriptions(View view) {
        // The order is year, month, day, so index 1 is the month and index 2 the day in the
        // comparisons above.
        return Arrays.asList(text(view, R.id.yearDescriptionView), text(view, R.id.monthDescriptionView), text(view, R.id.dayDescriptionView));
    }

    static String text(View view, int id) {
        // If the id is absent under view, findViewById gives null and the field access throws.
        return ((GDDayDescriptionView) view.findViewById(id)).tvDescription.getText().toString();
    }
}
