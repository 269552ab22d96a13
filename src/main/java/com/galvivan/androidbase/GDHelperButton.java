/*
 * Animates an image button up and down by changing its bottom margin while a class-wide active
 * flag is set. start sets the flag and runs highlightImage, which sets the margin through
 * setBottomMargin at each step and then re-arms one timer to call itself again with the next cycle
 * count and offset. Clearing the flag with stop or deactivate makes the next step put the margin
 * back to its base and schedule nothing more. setBottomMargin posts the layout change to the
 * activity's UI thread, and only when the activity field has been assigned.
 */
package com.galvivan.androidbase;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;

import com.galvivan.basecomponents.GDTimer;

public class GDHelperButton extends AppCompatImageButton
{
    protected GDAndroidSessionContext sessionContext;

    /**
     * Static, so start, stop or deactivate on any one button changes isActive and the animation of
     * every GDHelperButton.
     */
    protected static boolean active = false;

    protected GDAndroidConfigurations configurations()
    {
        return this.sessionContext.configurations();
    }


    public GDHelperButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setSessionContext(@NonNull GDAndroidSessionContext sessionContext)
    {
        this.sessionContext = sessionContext;
    }

    public static boolean isActive()
    {
        return GDHelperButton.active;
    }

    /**
     * setSessionContext must be called first, because the first highlightImage step creates the
     * timer from sessionContext.
     */
    public void start() {
        GDHelperButton.active = true;
        highlightImage(1, 0);
    }

    public void stop() {
        GDHelperButton.active = false;
    }

    public static void deactivate()
    {
        GDHelperButton.active = false;
    }

    /**
     * Bounce loop. Odd cycleCount rises 1 px per 2 ms tick until 35% of the button's height, then
     * turns even and falls back to 0. Between rises it pauses 0.5 s. With numberOfCycles 3, the
     * pause after cycle 8 (four rises) is 5 s, and then it restarts.
     */
    protected void highlightImage(int cycleCount, int pixels)
    {
        // The timer is created once and reused; each step replaces its interval and callback
        // before starting it again.
        if (highlightTimer == null)
            highlightTimer = GDTimer.timer(sessionContext, 0, null);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // The first step records the layout's bottom margin as the resting base, and every later
        // shift is added to it; the layout params must be MarginLayoutParams or the cast throws.
        if (minShift == null)
            minShift = params.bottomMargin;

        // When inactive, the else branch returns the margin to the base and schedules no further
        // step, which ends the loop.
        if (GDHelperButton.active)
        {
            setBottomMargin(pixels);

            if (cycleCount % 2 == 1)
            {
                // going up
                if (pixels >= 0.35 * getHeight())
                {
                    cycleCount += 1;
                    // Reverse
                    pixels -= 1;
                }
                else
                    pixels += 1;

                int finalCycleCount = cycleCount;
                int finalPixels = pixels;
                // The next values are copied into effectively final locals because the lambda can
                // capture only those.
                highlightTimer.set(0.002, gdTimer -> this.highlightImage(finalCycleCount, finalPixels)).start();
            }
            else
            {
                // Reaching 0 on the way down ends one bounce: counts 2, 4 and 6 wait 0.5 s and
                // start the next odd rise.
                if (pixels <= 0)
                {
                    if (cycleCount > numberOfCycles * 2)
                        // All done, continue after 5 seconds
                        highlightTimer.set(5, gdTimer -> this.highlightImage(1, 0)).start();
                    else
                    {
                        int finalCycleCount = cycleCount;
                        highlightTimer.set(0.5, gdTimer -> this.highlightImage(finalCycleCount + 1, 0)).start();
                    }
                }
                else
                {
                    pixels -= 1;

                    int finalCycleCount = cycleCount;
                    int finalPixels = pixels;
                    highlightTimer.set(0.002, gdTimer -> this.highlightImage(finalCycleCount, finalPixels)).start();
                }
            }
        }
        else
            setBottomMargin(0);
    }

    int numberOfCycles = 3;
    Integer minShift = null;
    GDTimer highlightTimer = null;

    public Activity activity;
    void setBottomMargin(int shift)
    {
        // Relies on minShift having been recorded by highlightImage, since it is unboxed when
        // added to the shift.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, minShift + shift);

        // The change reaches the screen through setLayoutParams and invalidate, both run on the
        // activity's UI thread.
        if (activity != null)
        {
            activity.runOnUiThread(() -> {
                setLayoutParams(params);
                invalidate();
            });
        }
    }
}
