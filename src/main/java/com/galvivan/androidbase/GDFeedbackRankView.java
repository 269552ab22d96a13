/*
 * Horizontal row of five image buttons used as a rating. setLayout must be called with the session
 * before use; it creates the buttons from the registered star resource. A tap records the button's
 * index, notifies the listener and redraws. Buttons up to the chosen one show a face picked by the
 * rank, and the rest show the star.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galvivan.basecomponents.GDException;

import java.util.ArrayList;

public class GDFeedbackRankView extends LinearLayout implements View.OnClickListener {
    final static int maxFaces = 5;
    protected GDAndroidSessionContext sessionContext;

    /**
     * Kept in creation order, so index i is rank i whatever the on-screen order.
     */
    final ArrayList<ImageButton> btFaces = new ArrayList<>();
    /**
     * -1 means no rank is chosen.
     */
    int rankIndex = -1;

    /**
     * Stores the four images in GDDialogBuilder's registry under the names that setLayout and
     * setFaces look up; a missing one is logged when looked up.
     */
    public static void setResources (int rankStarResID,int faceSmileyResID,int faceNeutralResID,int faceFrawnyResID) {
        GDDialogBuilder.setDialogResourceID("RANK_STAR_RESOURCE",rankStarResID);
        GDDialogBuilder.setDialogResourceID("FACE_SMILEY_RESOURCE",faceSmileyResID);
        GDDialogBuilder.setDialogResourceID("FACE_NEUTRAL_RESOURCE",faceNeutralResID);
        GDDialogBuilder.setDialogResourceID("FACE_FRAWNY_RESOURCE",faceFrawnyResID);
    }

    public GDFeedbackRankView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setBackgroundColor(Color.TRANSPARENT);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    protected GDAndroidConfigurations configurations() {
        return sessionContext.configurations();
    }

    public void setLayout (final GDAndroidSessionContext sessionContext)  {
        this.sessionContext = sessionContext;
        // For right-to-left, each new button is inserted at position 0, so the first button (rank
        // 0) ends up at the right edge.
        boolean isRTL = GDBaseActivity.shouldReverseToRTL(sessionContext);
        // The star lookup is the same on every pass, so if it is missing the first pass throws,
        // the row stays empty and the error is logged.
        try {
            for (int i=0;i<maxFaces;i++) {
                ImageButton bt = getButton(i,GDDialogBuilder.getDialogResource(sessionContext,"RANK_STAR_RESOURCE"));
                btFaces.add(bt);
                if (isRTL)
                    this.addView(bt,0);
                else
                    this.addView(bt);
            }
        } catch (GDException e) {
            sessionContext.LogError(e);
        }
    }


    /**
     * Each button is 30 dp square, with 2 dp padding and a transparent background, and its view ID
     * is set to its index i.
     */
    ImageButton getButton (int i, int imageResID) {
        ImageButton bt = new ImageButton(getContext());
        bt.setImageResource(imageResID);
        bt.setLayoutParams(new ViewGroup.LayoutParams(sessionContext.convertDPtoP(30.0),sessionContext.convertDPtoP(30.0)));
        bt.setOnClickListener(this);
        bt.setBackgroundColor(Color.TRANSPARENT);
        bt.setScaleType(ImageView.ScaleType.FIT_CENTER);

        int padding = sessionContext.convertDPtoP(2.0);
        bt.setPadding(padding,padding,padding,padding);
        bt.setId(i);
        return bt;
    }

    public interface OnRankChangeListener {
        public void onRankChange();
    }

    OnRankChangeListener listener = null;

    @Override
    public void onClick(View v) {
        // Reset first, so a click from a view not in btFaces clears the rank.
        rankIndex = -1;
        if (v instanceof ImageButton) {
            for (int i=0;i<maxFaces;i++) {
                if (btFaces.get(i)==v) {
                    rankIndex = i;
                    break;
                }
            }
        }
        // The listener runs before the images change but already sees the new rankIndex.
        if (listener!=null)
            listener.onRankChange();
        setFaces();
    }

    void setFaces ()  {
        String resName;
        // Ranks 0 and 1 use the frowning face, 2 the neutral face, and 3, 4 and -1 the smiley.
        // With -1, no button satisfies i <= rankIndex, so all of them show the star.
        switch (rankIndex)
        {
            case 0:
            case 1:
                resName = "FACE_FRAWNY_RESOURCE";
                break;
            case 2:
                resName = "FACE_NEUTRAL_RESOURCE";
                break;
            default:
                resName = "FACE_SMILEY_RESOURCE";
        }

        try {
            for (int i = 0; i < maxFaces; i++) {
                // Example: rankIndex 2 gives neutral faces on buttons 0 to 2 and stars on buttons
                // 3 and 4.
                if (i <= rankIndex)
                    btFaces.get(i).setImageResource(GDDialogBuilder.getDialogResource(sessionContext, resName));
                else
                    btFaces.get(i).setImageResource(GDDialogBuilder.getDialogResource(sessionContext, "RANK_STAR_RESOURCE"));
            }
        } catch (GDException e) {
            sessionContext.LogError(e);
        }
    }

}
