/*
 * Drives the daily hours screen under Robolectric. The month screen's Hours button records a
 * start-for-result request, and the daily activity is built from that request's intent. The test
 * then checks the twelve rows against the session's dates model and simulates taps and swipes with
 * hand-made touch events. Last, it walks the bottom toolbar. For buttons that close the view, the
 * finished activity's result is fed back into the main screen, and the test checks what that
 * screen starts next.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.daltalin.basecomponents.GDDateTime;
import com.daltalin.basecomponents.GDHourQuality;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** Toolbar Hours shows the day's twelve two-hour rows; rows are tapped and swiped; its toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GDDailyViewTest {

    /**
     * JUnit runs this rule around the test method, so the back end it manages is in place before
     * startApp and is gone after the test.
     */
    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();

    @Test
    public void hoursRowsDescriptionsAndToolbar() {
        // restored with no session (the process was gone): the empty screen is left and reopened, then closed
        Robolectric.buildActivity(GDDailyViewActivity.class).setup().pause().stop().restart().destroy();
        GDMainView main = GDHostStandIn.startApp().get();
        // The model is fetched once and read again after every tap, so the assertions rely on the
        // activity changing this same object.
        GDDatesModel datesModel = ((GDDaltaLinSessionContext) main.sessionContext()).getDatesModel();
        GDDailyViewActivity daily = openDailyView(main);

        // 12 two-hour rows from the start-of-day hour (StartNextDayAtTime 23:00), each with its hour quality
        ListView list = daily.findViewById(R.id.hoursQualityList);
        // Twelve rows of two hours each cover the full 24-hour day.
        assertEquals(12, list.getAdapter().getCount());
        for (int i = 0; i < 12; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The modulo wraps hours past midnight. For example, i=0 gives "23-01", i=1 gives
            // "01-03" and i=11 gives (45%24, 47%24) = "21-23".
            String hours = String.format("%02d-%02d", (23 + 2 * i) % 24, (25 + 2 * i) % 24);
            assertEquals(hours, text(row, R.id.tvIndex));
            // Row i is matched with hours.get(i), so the adapter must keep the model's order;
            // contains allows the cell to hold more than the full hour description.
            assertTrue(text(row, R.id.tvDescription).contains(datesModel.hours.get(i).dateTime.description(GDDateTime.GDDateTimeDescriptionEnum.HourFull)));
        }

        // a tap on a row selects its hour and both descriptions follow; a left swipe moves to the next row
        int tapped = list.getFirstVisiblePosition() + (datesModel.activeGDHour == datesModel.hours.get(list.getFirstVisiblePosition()).dateTime ? 1 : 0);
        // getChildAt indexes laid-out children, not adapter positions, hence the subtraction of
        // the first visible position.
        View row = list.getChildAt(tapped - list.getFirstVisiblePosition());
        // With dx 0 this is a plain down/up tap at (100, 100).
        touch(row, 100, 100, 0);
        // Advances the main looper's clock 500 ms and runs what falls due, so the tap's posted
        // work completes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertShows(daily, datesModel, tapped);
        // With dx -400 the finger goes from x=600 through 400 to 200, a leftward swipe on the same
        // row; the selection must then be one row further.
        touch(row, 600, 100, -400);
        assertShows(daily, datesModel, tapped + 1);

        // toolbar Date shows the date dialog in place
        daily.findViewById(R.id.tbBottom).findViewWithTag("SelectDate").performClick();
        // The wait's result is not asserted; the next line checks the fragment, so a timeout shows
        // as that assertion failing.
        GDHostStandIn.runUntil(daily, () -> daily.getSupportFragmentManager().findFragmentByTag("selectDate") != null, 5);
        assertNotNull(daily.getSupportFragmentManager().findFragmentByTag("selectDate"));

        // Day, Guiding videos and Home close the view and the month screen acts on them
        String[] tags = {"DayQuality", "GuidingVideos", "Home"};
        // Home maps to null: the month screen must start nothing for result after it.
        String[] next = {GDDayQualityActivity.class.getName(), GDWebContentActivity.class.getName(), null};
        for (int i = 0; i < tags.length; i++) {
            // Each pass closes its view, so every pass after the first opens a new daily view from
            // the month screen.
            GDDailyViewActivity view = i == 0 ? daily : openDailyView(main);
            view.findViewById(R.id.tbBottom).findViewWithTag(tags[i]).performClick();
            assertTrue(view.isFinishing());
            ShadowActivity shadowDaily = shadowOf(view);
            assertEquals(Activity.RESULT_OK, shadowDaily.getResultCode());
            assertEquals(tags[i], shadowDaily.getResultIntent().getAction());
            // Robolectric does not route results by itself; receiveResult hands the daily view's
            // result code and intent to the main screen as a returning activity would.
            shadowOf(main).receiveResult(new Intent(main, GDDailyViewActivity.class), shadowDaily.getResultCode(), shadowDaily.getResultIntent());
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            // The main screen's reaction is read as its next start-for-result, which is null for
            // Home.
            assertEquals(next[i], started == null ? null : started.intent.getComponent().getClassName());
            // Only Guiding videos opens a URL, and its fragment must name the hour view section.
            if (i == 1)
                assertTrue(started.intent.getStringExtra("url"), started.intent.getStringExtra("url").endsWith("#hourView"));
        }
    }

    /** Presses Hours on the month screen and starts the daily view it asks for. */
    static GDDailyViewActivity openDailyView(GDMainView main) {
        // In Robolectric the press only records a start request; nothing runs until the activity
        // is built from it.
        main.findViewById(R.id.tbBottom).findViewWithTag("HoursQuality").performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request code lets the month screen recognise this result later.
        assertEquals(GDMainView.RC_SHOW_HOURS_QUALITY, request.requestCode);
        ActivityController<GDDailyViewActivity> controller = Robolectric.buildActivity(GDDailyViewActivity.class, request.intent).setup();
        // 100 ms of looper time lets the view's posted start-up work run before the caller
        // inspects it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller.get();
    }

    /** A finger put down on the view and lifted dx pixels further along. */
    static void touch(View view, float x, float y, float dx) {
        // Every event shares this down time as the gesture start; event times step 50 ms apart.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A halfway move gives a swipe a path, while a tap stays a bare down/up pair.
        if (dx != 0)
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        // Up comes 50 ms after down for a tap and 100 ms after for a swipe, at the final x.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + (dx != 0 ? 100 : 50), MotionEvent.ACTION_UP, x + dx, y, 0));
        // Runs whatever the gesture posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The hour row i is the selected hour, and the day and hour descriptions show it. */
    static void assertShows(GDDailyViewActivity daily, GDDatesModel datesModel, int i) {
        GDDateTime hour = datesModel.hours.get(i).dateTime;
        // Identity, not equality: the activity must set activeGDHour to the very object held in
        // hours.
        assertTrue(datesModel.activeGDHour == hour);
        // The day view shows the selected hour's DayFull description, so swiping across midnight
        // changes it too.
        assertEquals(hour.description(GDDateTime.GDDateTimeDescriptionEnum.DayFull), daily.<GDDayDescriptionView>findViewById(R.id.dayDescriptionView).tvDescription.getText().toString());
        assertEquals(hour.hourQuality.description(GDHourQuality.GDHourQualityEnum.HQ_DESCRIPTION_QUALITYONLY), daily.<GDDayDescriptionView>findViewById(R.id.hourDescriptionView).tvDescription.getText().toString());
    }

    /**
     * Throws if the id is missing from the row or is not a TextView.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
