/*
 * A toolbar button that lays out an icon above a caption and calls a completion handler when
 * tapped. The five-argument constructor stores the caption, image resource and handler and sets
 * the click listener. set() must run after that constructor, because it reads the session context,
 * which the one-argument constructor leaves unset. Each call to set() clears the children, then
 * rebuilds them and their constraints from scratch.
 */
package com.galvivan.androidbase;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.galvivan.basecomponents.GDOnCompletionHandler;

public class GDToolbarButton extends ConstraintLayout {
    protected GDAndroidSessionContext sessionContext;
    protected int image;
    protected String text;
    protected GDOnCompletionHandler action;
    public String type = "REGULAR";

    public GDToolbarButton(Context ctx) {
        super(ctx);
    }

    public GDToolbarButton(GDAndroidSessionContext sessionContext, String tag, String text, int image, GDOnCompletionHandler action) {
        super(sessionContext.getContext());
        // A generated id gives the button a unique id, which set() then uses as the anchor when it
        // connects the icon and caption.
        setId(View.generateViewId());
        setTag(tag);

        this.sessionContext = sessionContext;
        this.text = text;
        this.image = image;
        this.action = action;

        // The handler receives the tapped view; when no handler is given, a tap does nothing.
        setOnClickListener(view -> {
            if (this.action != null) {
                action.onCompletion(view);
            }
        });
    }

    /**
     * Colours arrive as strings and are resolved by sessionContext.color. The background falls
     * back to 0 and the icon tint falls back to Color.WHITE.
     */
    public void set(int buttonWidth, int buttonHeight, int imgSize, String textFont, String textColor,
                    String backgroundColor) {
        // Set button dimensions
        setLayoutParams(sessionContext.layoutParams(buttonWidth, buttonHeight, 1, 0, sessionContext.convertDPtoP(6)));
        setBackgroundColor(sessionContext.color(backgroundColor, 0));
        // Clearing the children first keeps repeated calls from stacking extra icons and captions.
        removeAllViews();

        // setup image
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(this.image);
        // The icon is tinted with the caption colour, so the two always match.
        imageView.setColorFilter(sessionContext.color(textColor, Color.WHITE));
        imageView.setLayoutParams(sessionContext.layoutParams(imgSize, imgSize, 1, 0, 0));
        imageView.setId(View.generateViewId());
        addView(imageView);

        // setup text
        TextView textView = new TextView(getContext());
        // The background colour is passed to the caption as well as to the button.
        GDBaseActivity.setTextView(this.sessionContext, textView, this.text, textFont, backgroundColor,
                textColor);
        // The caption fills the full width at a fixed height of 20dp, and its text is centred
        // horizontally.
        textView.setLayoutParams(sessionContext.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                sessionContext.convertDPtoP(20), 0, 0, 0));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setId(View.generateViewId());
        addView(textView);

        // set constraints
        ConstraintSet constraintSet = new ConstraintSet();

        // clone() copies the layout params of both children, so it must come after both addView
        // calls.
        constraintSet.clone(this);
        // The caption sits 2dp above the bottom edge, and the icon's bottom sits 2dp above the
        // caption's top. With the 20dp caption, the icon's bottom ends up 2+20+2 = 24dp above the
        // button's bottom.
        constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM,
                sessionContext.convertDPtoP(2));
        constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM, textView.getId(), ConstraintSet.TOP,
                sessionContext.convertDPtoP(2));

        // Pinning both start and end to the button centres the caption horizontally; the icon
        // below is centred the same way.
        constraintSet.connect(textView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(textView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);

        constraintSet.connect(imageView.getId(), ConstraintSet.START, getId(), ConstraintSet.START, 0);
        constraintSet.connect(imageView.getId(), ConstraintSet.END, getId(), ConstraintSet.END, 0);
        // The constraints take effect only here, so every connect call must come before this one.
        constraintSet.applyTo(this);
    }
}
