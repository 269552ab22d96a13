/*
 * A list row showing an index text beside a description text, each sized by a weight fraction.
 * `setLayout` orders the two children for right-to-left layouts and styles both. `setSelected`
 * swaps between a rounded background and a transparent one. `dateTime` and `itemPosition` are
 * public fields left for the owner to fill; `itemPosition` starts at -1.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.daltalin.basecomponents.GDDateTime;

public class GDSequenceItem extends LinearLayout {
    protected final GDAndroidSessionContext sessionContext;
    public GDAndroidConfigurations configurations() {
        return (GDAndroidConfigurations)this.sessionContext.getConfigurations();
    }
    public GDDateTime dateTime = null;
    private final TextView tvIndex;
    private final TextView tvDescription;
    public int itemPosition = -1;

    /**
     * `width` is the description's share of the row and the index gets the rest. For example, a
     * width of 0.8 gives the index weight 0.2 and the description weight 0.8. `height` is in
     * pixels and set through `AbsListView` params so the row fits in a list.
     */
    public GDSequenceItem(GDAndroidSessionContext sessionContext, Context context, float width, int id, int height) {
        super(context);

        this.sessionContext = sessionContext;
        setId(id);
        ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        setLayoutParams(layoutParams);
        setGravity(Gravity.CENTER_VERTICAL);

        tvIndex = new TextView(context);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.weight = 1 - width;
        tvIndex.setLayoutParams(lp);
        tvIndex.setId(R.id.tvIndex);
        addView(tvIndex);

        tvDescription = new TextView(context);
        lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.weight = width;
        // The description gets 2dp margins on the left, right and bottom, and none on top.
        int top = this.sessionContext.convertDPtoP(0);
        int margin = this.sessionContext.convertDPtoP(2);
        lp.setMargins(margin,top,margin,margin);
        tvDescription.setLayoutParams(lp);
        tvDescription.setId(R.id.tvDescription);
        addView(tvDescription);
    }

    /**
     * Forwards the listener to both children and to the row itself, so a touch on either text
     * reaches the same listener.
     */
    public void setOnTouchListener(OnTouchListener touchView){
        if (tvIndex != null) {
            tvIndex.setOnTouchListener(touchView);
        }
        if (tvDescription != null){
            tvDescription.setOnTouchListener(touchView);
        }
        super.setOnTouchListener(touchView);
    }

    /**
     * Re-adds the children: description first in right-to-left layouts, index first otherwise. The
     * index is centred and the description follows the configured gravity.
     */
    public void setLayout(){
        this.removeAllViewsInLayout();

        if (GDBaseActivity.shouldReverseToRTL(this.sessionContext) == true){
            this.addView(this.tvDescription);
            this.addView(this.tvIndex);
        } else {
            this.addView(this.tvIndex);
            this.addView(this.tvDescription);
        }
        this.tvDescription.setGravity(Gravity.CENTER_VERTICAL | configurations().getGravity());
        this.tvIndex.setGravity(Gravity.CENTER);

        GDBaseActivity.setTextView(sessionContext, this.tvIndex, null, "DateDescription", null, "DayDescriptionText");
        GDBaseActivity.setTextView(sessionContext, this.tvDescription, null, "DateDescription", null, "HourDescriptionText");
    }

    @Override
    public void setSelected(boolean select) {
        if (select == true){
            this.setBackground(this.sessionContext.cornerRadiusBackground("DayDescriptionBK", this.sessionContext.convertDPtoP(6),"DayDescriptionBK", this.sessionContext.convertDPtoP(4)));
        } else {
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

}
