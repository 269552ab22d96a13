/*
 * Draws a ring-shaped progress arc that starts at twelve o'clock and sweeps clockwise in
 * proportion to a percentage. set must be called first to give the diameter and colour; until then
 * onDraw draws nothing. setProgressValue stores the new value and triggers a redraw.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

public class GDCircularProgressBar extends View {
    GDAndroidSessionContext sessionContext;
    Path path = new Path();
    Paint fill = new Paint();
    RectF outerFrame = new RectF(), innerFrame = new RectF();

    static float circleStroke=6f;
    float diameter=0f;
    float value=0f;
    int drawColor = Color.BLUE;

    public GDCircularProgressBar(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void set (GDAndroidSessionContext sessionContext, float width, int color) {
        this.sessionContext = sessionContext;
        diameter = width;
        drawColor = color;
        fill.setColor(color);
    }
    /**
     * v is a percentage, so 25 gives a 90-degree sweep and 100 a full ring.
     */
    public void setProgressValue (float v) {
    value = v;
    invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (diameter==0)
            return;

        float angle = 360f*value/100f;

            outerFrame.set(0,0,diameter,diameter);
            // The inner frame is inset by circleStroke pixels on each side, so the band between
            // the two arcs is the ring's thickness.
            innerFrame.set(circleStroke,circleStroke,diameter-circleStroke,diameter-circleStroke);
        path.reset();
        // The outer arc runs clockwise from the top, and the inner arc then runs back
        // counter-clockwise from the end angle. Closing the path therefore fills only the band.
        path.arcTo(outerFrame,-90,angle);
        path.arcTo(innerFrame,-90+angle,-angle);
        path.close();
        canvas.drawPath(path,fill);

        }

    }
