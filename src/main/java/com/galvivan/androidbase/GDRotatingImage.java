package com.galvivan.androidbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvivan.basecomponents.GDTimer;

/**
 * Hosts one ImageView and turns it by step degrees every delay milliseconds on the main looper.
 * The view stays GONE until setView starts the rotation.
 */
public class GDRotatingImage
        extends LinearLayout
{
    GDAndroidSessionContext sessionContext;
    ImageView imageView;

    float step = 3f;
    float direction = 1f;
    long delay = 50;
    float angle = 0f;


    public GDRotatingImage( Context context, AttributeSet attributeSet)
    {
        super( context, attributeSet);

        imageView = new ImageView( getContext());
        addView( imageView);

        setVisibility( GONE);
    }

    public void setView(GDAndroidSessionContext sessionContext, int imageResource, float direction)
    {
        this.sessionContext = sessionContext;

        imageView.setImageResource( imageResource);
        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams( params);

        this.direction = direction;
        this.angle = 0f;

        setVisibility( VISIBLE);

        // A rotation already running is ended, so only one chain of ticks turns the image.
        if (taskHandler != null)
            taskHandler.removeCallbacks(rotationTask);
        taskHandler = new Handler(Looper.getMainLooper());
        taskHandler.postDelayed(rotationTask, delay);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        stopRotation();
    }

    public void stopRotation()
    {
        // Stopping is deferred through GDTimer. Hiding the view is posted to the UI thread because
        // the timer callback may run elsewhere.
        GDTimer.timer(sessionContext, 0.5, timer ->
        {
            if (taskHandler != null)
            {
                taskHandler.removeCallbacks(rotationTask);
                taskHandler = null;
            }
            sessionContext.getActivity().runOnUiThread(() -> { this.setVisibility( GONE);});
        }).start();
    }

    private Handler taskHandler;
    private Runnable rotationTask = () -> rotate();

    void rotate()
    {
        // The angle stays within 0..360. For example, 358 + 3 * 1 = 361 becomes 1, and 1 + 3 * -1
        // = -2 becomes 358.
        angle = angle + step * direction;
        while ( angle > 360f)
            angle -= 360f;

        while ( angle < 0)
            angle += 360f;

        sessionContext.getActivity().runOnUiThread(() ->
        {
            imageView.setRotation( angle);

            // The next tick is queued only while taskHandler is set, so clearing it in
            // stopRotation ends the loop after the current tick. It is read once, as the timer
            // thread of stopRotation may clear it meanwhile.
            Handler handler = taskHandler;
            if (handler != null)
                handler.postDelayed(rotationTask, delay);
        });
    }
}
