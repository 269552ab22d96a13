/*
 * Seeds the back-end rule with an account whose Dates subscription ended ten days ago, then starts
 * the app against it. Once the start messages are closed, the active date must be the expiry
 * itself and the menu must name it. A left swipe on the grid, which moves a day forward, is
 * refused with a message and leaves the date as it was. A right swipe then steps back a day and
 * shows no message. `swipe` and `activeDate` read the `activity` field, so they work only after
 * the test has set it.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * On the next start the trial's expiry, already past, comes back from the account service; the
 * menu shows SubscriptionExpired with it, a day after it is refused and a day before it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class GDSubscriptionGateTest {

    GDMainView activity;
    /**
     * Ten days before today, so the trial has ended when the app starts; it is declared above the
     * rule so that it is set before the rule's JSON reads it.
     */
    final LocalDate expiry = LocalDate.now().minusDays(10);
    // the back end's records after an earlier run whose trial has ended
    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule("{\"accounts\":{\"" + GDHostStandIn.ACCOUNT + "\":{\"subscriptions\":\"{\\\"Version\\\":\\\"" + BuildConfig.VERSION_NAME
                + "\\\",\\\"Subscriptions\\\":[{\\\"name\\\":\\\"Dates\\\",\\\"DateExpiration\\\":\\\"" + expiry.format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + "\\\"}]}\"}}}", true);

    /** A horizontal swipe on the month grid, as the finger moves. */
    void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Starts half of dx before the centre so the move ends as far past it; dx = -300 on a view
        // 400 wide runs from x = 350 to x = 50.
        float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 10 ms apart, each a fifth further along, give a steady horizontal track.
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs the app for 0.5 so that the swipe's date change, or its message, is in place before
        // the test checks.
        GDHostStandIn.runUntil(activity, () -> false, 0.5);
    }

    LocalDate activeDate() {
        Calendar c = ((GDDaltaLinSessionContext) activity.sessionContext()).getDatesModel().activeGDDate.dateTime();
        // Calendar counts months from 0 and LocalDate from 1, hence the +1.
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void datesAfterTheExpiredTrialAreRefused() {
        activity = GDHostStandIn.startApp().get();
        GDHostStandIn.closeMessages(activity);
        // After the start, the active date is expected to be the expiry, not today.
        assertEquals(expiry, activeDate());

        activity.findViewById(R.id.ivMenu).performClick();
        assertTrue(GDHostStandIn.texts(activity.findViewById(R.id.menuLayout)).contains(
                "Subscription ended on " + expiry.format(DateTimeFormatter.ofPattern("M/d/yy"))));
        // A second tap on the menu icon closes the menu again before the grid is swiped.
        activity.findViewById(R.id.ivMenu).performClick();

        View grid = activity.findViewById(R.id.month_view);
        swipe(grid, -300);
        String refused = GDHostStandIn.pressFirstButton(activity);
        assertTrue(refused, refused.contains("is after your subscription ends"));
        // The refused step leaves the active date on the expiry.
        assertEquals(expiry, activeDate());

        swipe(grid, 300);
        // No message: the day before the expiry is accepted.
        assertNull(GDHostStandIn.message(activity));
        assertEquals(expiry.minusDays(1), activeDate());
    }
}
