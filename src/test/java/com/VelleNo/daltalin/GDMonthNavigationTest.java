/*
 * Drives the month screen with synthetic touch events and checks that taps and swipes move the
 * model's active date by the expected day, month or year, and that the year, month and day
 * descriptions follow. The test sets the `activity` and `model` fields that the helpers read, so
 * `shows`, `text` and `tap` work only after the app has started. `shows` adds each gesture's
 * offsets to one shared Calendar before comparing it with the model, so that calendar carries
 * every earlier move. A second model whose week starts on Monday is then built beside the app's
 * own to check where the 1st lands and what the grid header shows.
 */
package com.VelleNo.daltalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.VelleNo.daltalin.stubs.GDBackEndRule;
import com.VelleNo.daltalin.stubs.GDHostStandIn;
import com.daltalin.basecomponents.GDDateTime;
import com.galvivan.basecomponents.GDBaseDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

/** Month navigation by taps and swipes on the month screen; the grid of a Monday-first week. */
@RunWith(RobolectricTestRunner.class)
public class GDMonthNavigationTest {

    @Rule
    public GDBackEndRule backEnd = new GDBackEndRule();
    /**
     * Set by the test before any helper runs; `tap`, `text` and `shows` read it.
     */
    GDMainView activity;
    GDDatesModel model;

    @Test
    public void tapsAndSwipesMoveTheActiveDate() throws Exception {
        // an earlier run agreed to the privacy terms
        GDHostStandIn.earlierRun(false);
        activity = GDHostStandIn.startApp().get();
        model = ((GDDaltaLinSessionContext) activity.sessionContext()).getDatesModel();
        View grid = activity.findViewById(R.id.month_view);
        GDDayDescriptionView day = activity.findViewById(R.id.dayDescriptionView);

        // a tap on the 10th (the 11th when today is the 10th) makes it the active date; the descriptions follow
        Calendar date = (Calendar) model.activeGDDate.dateTime().clone();
        // Tapping the day that is already active might change nothing, so on the 10th the 11th is
        // tapped instead. Because the day is 10 or 11, the later month and year moves never land
        // on a month too short to hold it.
        int tapped = date.get(Calendar.DAY_OF_MONTH) == 10 ? 11 : 10;
        date.set(Calendar.DAY_OF_MONTH, tapped);
        // Day cells show the number followed by a dot, so the 10th is found by the text "10.".
        tap(cell(grid, tapped + "."));
        shows(date, 0, 0, 0);

        // the grid: left/right = next/previous day, up/down = previous/next month
        swipe(grid, -300, 0);
        // `shows` adds its offsets to `date` itself, so here the expected date is the tapped day
        // plus one, and the next right swipe brings it back with -1.
        shows(date, 0, 0, 1);
        swipe(grid, 300, 0);
        shows(date, 0, 0, -1);
        swipe(grid, 0, -300);
        shows(date, 0, -1, 0);
        swipe(grid, 0, 300);
        shows(date, 0, 1, 0);
        // the year and month descriptions: right = previous, left = next
        swipe(activity.findViewById(R.id.yearDescriptionView), 300, 0);
        shows(date, -1, 0, 0);
        swipe(activity.findViewById(R.id.yearDescriptionView), -300, 0);
        shows(date, 1, 0, 0);
        swipe(activity.findViewById(R.id.monthDescriptionView), 300, 0);
        shows(date, 0, -1, 0);
        swipe(activity.findViewById(R.id.monthDescriptionView), -300, 0);
        shows(date, 0, 1, 0);

        // a tap on the day description toggles its height
        int height = day.getLayoutParams().height;
        tap(day);
        assertNotEquals(height, day.getLayoutParams().height);
        tap(day);
        assertEquals(height, day.getLayoutParams().height);

        // a double tap on another day makes it active and opens the Day Quality screen
        View cell = cell(grid, (tapped + 2) + ".");
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart with no idling between them, so the second pair arrives
        // before the first can be confirmed as a single tap.
        for (long at : new long[]{t, t + 100}) {
            cell.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
            cell.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        shows(date, 0, 0, 2);
        assertEquals(GDDayQualityActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // a week that starts on Monday (the English dataset sets en_US, so the model is told so): a month
        // whose 1st is a Sunday keeps the 1st, selected, at the end of the first row
        GDDaltaLinSessionContext sc = (GDDaltaLinSessionContext) activity.sessionContext();
        GDDatesModel mondayFirst = new GDDatesModel(sc) {
            @Override
            public int firstDayOfWeek() {
                return Calendar.MONDAY;
            }
        };
        // Walks back a month at a time from the active month until its 1st is a Sunday, the case
        // where a Monday-first week puts the 1st in the last column.
        Calendar first = (Calendar) model.activeGDDate.dateTime().clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        while (first.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
            first.add(Calendar.MONTH, -1);
        mondayFirst.setActiveDate(GDDateTime.dateTime(sc, first, GDBaseDateTime.GDDateTimeResolutionEnum.Day, null, false, sc.mainAppSubscription));
        // With Monday first, a Sunday 1st sits at index 6 of the first row, so cell 0 is the
        // Monday six days earlier.
        assertEquals(Calendar.MONDAY, mondayFirst.days.get(0).dateTime.dateDayofWeek());
        assertTrue(mondayFirst.days.get(6).dateTime.isEqualToDate(first));
        assertEquals(GDDatesModel.GDDayState.selected, mondayFirst.days.get(6).state);
        // then the 2nd, as a tap sets it
        mondayFirst.setActiveDate(mondayFirst.days.get(7).dateTime, false);
        assertEquals(GDDatesModel.GDDayState.selected, mondayFirst.days.get(7).state);
        assertEquals(GDDatesModel.GDDayState.regular, mondayFirst.days.get(6).state);
        // the grid's header names Monday first too
        sc.datesModel = mondayFirst;
        GDMonthView mondayGrid = new GDMonthView(activity);
        mondayGrid.setSessionContext(sc);
        mondayGrid.loadViewContent(null);
        mondayGrid.onResume();
        assertEquals(List.of("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"), GDHostStandIn.texts(mondayGrid));
    }

    /** The date moved by the given years, months and days is active, and the three descriptions show it. */
    void shows(Calendar date, int years, int months, int days) {
        // Years, then months, then days are added; the order only matters near month ends, which
        // the days used here never reach.
        date.add(Calendar.YEAR, years);
        date.add(Calendar.MONTH, months);
        date.add(Calendar.DAY_OF_MONTH, days);
        assertTrue(model.activeGDDate.dateDescription(), model.activeGDDate.isEqualToDate(date));
        // The views may update after the model does, so the app is run until all three texts match
        // the model's descriptions or runUntil's limit of 5 is reached.
        assertTrue(GDHostStandIn.runUntil(activity, () ->
                text(R.id.yearDescriptionView).equals(model.activeGDDate.description(GDBaseDateTime.GDDateTimeDescriptionEnum.Year))
                && text(R.id.monthDescriptionView).equals(model.activeGDDate.description(GDBaseDateTime.GDDateTimeDescriptionEnum.Month))
                && text(R.id.dayDescriptionView).equals(model.activeGDDate.description(GDBaseDateTime.GDDateTimeDescriptionEnum.DayFull)), 5));
    }

    String text(int id) {
        // Every id passed here must be a GDDayDescriptionView, or the cast fails.
        return ((GDDayDescriptionView) activity.findViewById(id)).tvDescription.getText().toString();
    }

    /** The grid's cell that shows the text. */
    static View cell(View grid, String text) {
        // Only children whose tag starts with "Week" are searched, which leaves out the weekday
        // header; the first matching cell in row order is returned.
        for (int w = 0; w < ((ViewGroup) grid).getChildCount(); w++) {
            View week = ((ViewGroup) grid).getChildAt(w);
            if (week.getTag() != null && week.getTag().toString().startsWith("Week"))
                for (int d = 0; d < ((ViewGroup) week).getChildCount(); d++)
                    if (GDHostStandIn.texts(((ViewGroup) week).getChildAt(d)).contains(text))
                        return ((ViewGroup) week).getChildAt(d);
        }
        // A missing cell fails the test at once instead of returning null to the caller.
        throw new AssertionError("no cell " + text);
    }

    void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // the tap is confirmed once no second tap follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The condition is never true, so this only runs the app for the 0.3 limit and lets work
        // started by the tap finish.
        GDHostStandIn.runUntil(activity, () -> false, 0.3);
    }

    static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        // Gestures start at the view's centre; a view that has not been laid out has size 0 and
        // starts at 0,0.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move halfway along, 20 ms after the down, gives the gesture a direction; with dx =
        // -300 the finger travels 300 pixels left in 40 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }
}
