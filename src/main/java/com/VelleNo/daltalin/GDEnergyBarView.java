/*
 * Custom view that fills its whole canvas with a vertical gradient, red at top and bottom and
 * green at mid-height. The paint and shader are built on the first draw and cached for every later
 * draw.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class GDEnergyBarView extends View {

    Paint shaderPaint = null;

    public GDEnergyBarView(Context context) {
        super(context);
    }

    public GDEnergyBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GDEnergyBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shaderPaint == null) {
            shaderPaint = new Paint();
            int[] colors = new int[3];
            float[] positions = new float[3];
            colors[0] = Color.RED; positions[0] = 0.0f;
            colors[1] = Color.GREEN; positions[1] = 0.5f;
            colors[2] = Color.RED; positions[2] = 1.0f;
            // The height is read only on the first draw, because the cached paint is reused
            // afterwards. Positions 0, 0.5 and 1 put red, green and red at the top, middle and
            // bottom.
            Shader shader = new LinearGradient(0, 0, 0, this.getHeight(), colors , positions , Shader.TileMode.MIRROR);
            shaderPaint.setShader(shader);
        }
        // drawPaint covers the entire clip, so the gradient lies under anything the base onDraw
        // adds.
        canvas.drawPaint(shaderPaint);

        super.onDraw(canvas);
    }
}
