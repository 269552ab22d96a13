/*
 * Starts the app against a running back end with a font scale of 2 and checks the month screen:
 * the header's text size, today as the active date, filled descriptions, a grid of whole weeks, a
 * toolbar with five children, and exactly one StartApplication event for the test account. Last,
 * it calls `initiate` again on the finished session and checks that the session reports itself
 * active.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.galvivan.androidbase.GDToolbar;
import com.galvivan.basecomponents.GDSessionContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/** The launcher starts the session and shows today's month screen; StartApplication reaches the log. */
@RunWith(RobolectricTestRunner.class)
public class GDStartTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void startShowsTodaysMonthScreen() {
        // a large system font: the header's name grows by its 20% at most
        RuntimeEnvironment.setFontScale(2f);
        GDMainView activity = GDHostStandIn.startApp().get();
        assertTrue(GDHostStandIn.monthScreenShown(activity));
        TextView appName = activity.findViewById(R.id.tvAppName);
        // The expected size is 20 scaled by 1.2 rather than by the font scale of 2, times density;
        // at density 1 that is 24 px, where full scaling would give 40.
        assertEquals(20 * 1.2f * appName.getResources().getDisplayMetrics().density, appName.getTextSize(), 0.01);

        GDDatesModel datesModel = ((GDDaltaLinSessionContext) activity.sessionContext()).getDatesModel();
        assertTrue(datesModel.activeGDDate.isEqualToNow());
        List<String> texts = GDHostStandIn.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Good Days Selection"));
        // Searched in the joined text, so "ERROR" inside any longer string also fails.
        assertFalse(texts.toString(), texts.toString().contains("ERROR"));
        for (int id : new int[]{R.id.yearDescriptionView, R.id.monthDescriptionView, R.id.dayDescriptionView})
            assertFalse(GDHostStandIn.texts(activity.findViewById(id)).isEmpty());
        // the grid: 7 weekday headers, then whole weeks holding every day of the month
        int days = 0;
        // Only day cells match a number followed by a dot, so the weekday headers are not counted.
        for (String text : GDHostStandIn.texts(activity.findViewById(R.id.month_view)))
            if (text.matches("\\d+\\.")) days++;
        // Whole weeks: a 31-day month gives 35 or 42 cells, both multiples of 7 and at least 31.
        assertEquals(0, days % 7);
        assertTrue(days >= Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH));
        assertEquals(5, ((ViewGroup) activity.<GDToolbar>findViewById(R.id.tbBottom)).getChildCount());

        // The event reaches the back end asynchronously, so the app is run until one shows up
        // before the count is checked.
        GDHostStandIn.runUntil(activity, () -> !backEnd.stub().events("StartApplication", GDHostStandIn.ACCOUNT).isEmpty(), 10);
        // Exactly one; a second event would mean the start was reported twice.
        assertEquals(1, backEnd.stub().events("StartApplication", GDHostStandIn.ACCOUNT).size());

        // started again (as Retry starts it) with every stage done, the session reports active and stays so
        activity.session().initiate(100);
        assertEquals(GDSessionContext.GDSessionStatus.active, activity.sessionContext().getSessionStatus());
    }
}
