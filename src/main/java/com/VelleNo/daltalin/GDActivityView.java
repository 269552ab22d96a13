/*
 * Draws a gradient bar in the configured "activityFocusColor" (blue when unset) whose height
 * inside its parent reflects an activity score. The session constructor builds the gradient and
 * connects the view's top, start and end to the parent. set then sizes the bar from the parent's
 * current height, so call it only after the parent has been laid out and this view has layout
 * params.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.graphics.ColorUtils;

public class GDActivityView extends ConstraintLayout {
    GDDaltaLinSessionContext sessionContext;
    View parent;
    int baseColor;
    /**
     * Alpha 166 out of 255, about 65%: round(256*0.65) = round(166.4) = 166; the faint stops use
     * 166/20 = 8.
     */
    int opacity = (int)Math.round(256*0.65);
    int[] colors;
    int score;

    public GDActivityView(Context context)
    {
        super(context);
    }

    public GDActivityView(GDDaltaLinSessionContext sessionContext, View parent) {
        super(parent.getContext());
        this.setId(View.generateViewId());
        this.sessionContext = sessionContext;
        this.parent = parent;
        baseColor = sessionContext.color("activityFocusColor",Color.BLUE);
        // Two strong stops then two faint ones, so in GradientDrawable's default top-to-bottom
        // orientation the upper part stays strong and fades toward the bottom.
        colors = new int[] {
                ColorUtils.setAlphaComponent(baseColor, opacity),
                ColorUtils.setAlphaComponent(baseColor, opacity),
                ColorUtils.setAlphaComponent(baseColor, opacity/20),
                ColorUtils.setAlphaComponent(baseColor, opacity/20)};

        // Set the gradiant colors
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColors(colors);
        setBackground(gradientDrawable);

        //setting the drawable in the layout
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this);
        constraintSet.connect(this.getId(), ConstraintSet.TOP, parent.getId(),ConstraintSet.TOP);
        constraintSet.connect(this.getId(), ConstraintSet.START, parent.getId(),ConstraintSet.START);
        constraintSet.connect(this.getId(), ConstraintSet.END, parent.getId(),ConstraintSet.END);

        constraintSet.applyTo(this);
    }

    public void set(int score)
    {
        this.score = score;
        // getLayoutParams is null until the view is attached to a layout, so set needs the view
        // already added.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Score 1 fills the parent height, 2 takes 40% and 3 takes 15%: a 500px parent gives 500,
        // 200 and 75. Any other score collapses the bar to height 0.
        switch (score) {
            case 1:
                params.height = parent.getHeight();
                break;
            case 2:
                params.height = (int)(parent.getHeight()*0.4);
                break;
            case 3:
                params.height = (int)(parent.getHeight()*0.15);
                break;
            default:
                params.height = 0;
        }
        this.setLayoutParams(params);
    }
}
