/*
 * Draws the loader's progress bar once onto a 100×100 bitmap and checks that its inner frame
 * shares the outer frame's centre and is one stroke narrower on each side.
 */
package com.galvivan.androidbase;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The loader's progress ring: the inner oval is inset by the stroke on every side. */
@RunWith(RobolectricTestRunner.class)
public class GDCircularProgressBarTest {

    @Test
    public void ringHasTheSameWidthAllRound() {
        GDCircularProgressBar bar = new GDCircularProgressBar(RuntimeEnvironment.getApplication(), null);
        bar.set(null, 100f, 0xFFFFFFFF);
        bar.setProgressValue(50f);
        // The frames are checked only after a draw, on a bitmap the same 100 pixels as the 100f
        // given to set.
        bar.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

        assertEquals(bar.outerFrame.centerX(), bar.innerFrame.centerX(), 0.001f);
        assertEquals(bar.outerFrame.centerY(), bar.innerFrame.centerY(), 0.001f);
        // The 100 here is that same 100f: the inner width is what remains after a stroke on the
        // left and one on the right.
        assertEquals(100f - 2 * GDCircularProgressBar.circleStroke, bar.innerFrame.width(), 0.001f);
    }
}
