/*
 * Builds a month selector on a bare session with loaded configurations, lays it out at 400×60 and
 * draws it once. It then taps a year box on the left (x 30) and on the right (x 370) and checks
 * the month each tap lands on. Each tap is a lone ACTION_UP event at y 30.
 */
package com.galvivan.androidbase;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.VelleNo.daltalin.GDDaltaLinFactory;
import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.galvivan.basecomponents.GDConfigurations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The month selector (base library): a tap on a year box lands on the same month, or the nearest one in range. */
@RunWith(RobolectricTestRunner.class)
public class GDMonthSelectorTest {

    @Test
    public void yearBoxesKeepTheMonthInRange() throws Exception {
        GDBaseActivity activity = Robolectric.buildActivity(GDBaseActivity.class).create().get();
        GDDaltaLinSessionContext sc = new GDDaltaLinSessionContext(activity, "Good Days Selection");
        sc.setFactory(new GDDaltaLinFactory());
        ((GDConfigurations) sc.createNewInstance(GDConfigurations.class)).loadConfigurations(true, result -> {});
        GDMonthSelector selector = new GDMonthSelector(activity, null);
        selector.initializeView(sc);
        selector.layout(0, 0, 400, 60);
        // Layout and a draw come before the taps, so the boxes have positions to hit.
        selector.draw(new Canvas(Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888)));

        // January 2025, previous year: January 2024
        selector.setCurrentDate(sc.configurations().dateFromString("2025/01/15", "yyyy/MM/dd"));
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 30, 0));
        // A tap on the left box goes back one year on the same month: 2025/01 becomes 2024/01.
        assertEquals("2024/01", sc.configurations().stringFromDate(selector.currentDate(), "yyyy/MM"));

        // June 2025 with dates before April 2026, next year: March 2026, the last month in range
        selector.setMaxDate(sc.configurations().dateFromString("2026/04/01", "yyyy/MM/dd"));
        selector.setCurrentDate(sc.configurations().dateFromString("2025/06/15", "yyyy/MM/dd"));
        selector.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 370, 30, 0));
        assertEquals("2026/03", sc.configurations().stringFromDate(selector.currentDate(), "yyyy/MM"));
    }
}
