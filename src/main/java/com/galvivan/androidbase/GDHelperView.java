package com.galvivan.androidbase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galvivan.basecomponents.GDTimer;

import java.util.ArrayList;

/**
 * Overlays a faint translucent view on a view group and draws a list of helper labels on it,
 * closing on touch. The constructor picks the target group, records its window position in
 * rootLayoutShift, sizes itself to the group's current width and height and adds itself as a
 * child. onDraw passes the canvas and this view to each label in list order. A touch schedules
 * closeHelper on the UI thread after 0.2 s, which removes the overlay and notifies the listener.
 */
public class GDHelperView extends View
{
    protected GDAndroidSessionContext sessionContext;

    protected GDAndroidConfigurations configurations()
    {
        return this.sessionContext.configurations();
    }


    public GDHelperView(Context context)
    {
        super(context);
    }

    ArrayList<GDHelperLabel> helperLabels = new ArrayList<>();

    public GDHelperViewListener listener = null;

    ViewGroup referenceViewGroup = null;

    public Point rootLayoutShift = new Point(0,0);

    // For reference view include a view around which you want to build the help layout.
    // If it is not a ViewGroup (or null) then it is built over the top of the activity's main layout item.
    public GDHelperView(@NonNull GDAndroidSessionContext sessionContext, @NonNull Activity activity, View referenceView, ArrayList<GDHelperLabel> helperLabels)
    {
        this(activity);

        this.sessionContext = sessionContext;

        this.helperLabels = helperLabels;

        // The default target is the first child of the activity's content frame; a referenceView
        // that is a ViewGroup replaces it, and any other view is ignored.
        this.referenceViewGroup = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        if (referenceView instanceof ViewGroup)
        {
            this.referenceViewGroup = (ViewGroup) referenceView;
        }

        int[] location = new int[2];
        this.referenceViewGroup.getLocationInWindow(location);
        // Window coordinates of the target group; the field stays (0,0) only for an overlay made
        // with the plain constructor.
        this.rootLayoutShift = new Point(location[0],location[1]);

        // Size is read at construction, so a group that has not been laid out yet gives 0 and the
        // overlay gets no area.
        int width = this.referenceViewGroup.getWidth();
        int height = this.referenceViewGroup.getHeight();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

        this.referenceViewGroup.addView(this, params);


        setBackgroundColor(Color.argb(25, 255, 255, 255));

        setOnTouchListener((v, event) -> {

            this.performClick();

            // Closing is delayed 0.2 s and then posted to the UI thread, where views must be
            // removed.
            GDTimer.timer(sessionContext, 0.2, _timer -> {

                activity.runOnUiThread(this::closeHelper);

            }).start();


            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        });
    }

    // Special version assuming the main content has come already
    public GDHelperView(@NonNull GDAndroidSessionContext sessionContext, @NonNull Activity activity, ArrayList<GDHelperLabel> helperLabels)
    {
        // A null reference view makes the overlay cover the activity's main layout item.
        this(sessionContext, activity, null, helperLabels);
    }

    public void closeHelper()
    {
        if (referenceViewGroup != null)
            referenceViewGroup.removeView(this);

        if (listener != null)
            listener.helperViewDidClose();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);

        for (GDHelperLabel helperLabel : helperLabels)
            helperLabel.draw(canvas, this);
    }

    public interface GDHelperViewListener
    {
        void helperViewDidClose();
    }

}
