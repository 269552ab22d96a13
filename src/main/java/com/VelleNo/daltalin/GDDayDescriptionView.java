/*
 * Shows the description of one date at a chosen resolution, with the matching animal icon in the
 * top end corner and a down arrow in the bottom end corner while scrollable text continues below.
 * The constructor creates the three child views, set must then supply the session and styling, and
 * only after that can showDate and setDescriptionHeight run, since both read the session context.
 * showDate rebuilds the constraints and fills the text and icon, and the height and arrow checks
 * are posted to the text view so they read its line count after layout.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.daltalin.basecomponents.GDDateTime;
import com.daltalin.basecomponents.GDHourQuality;

public class GDDayDescriptionView extends ConstraintLayout {

    protected GDDaltaLinSessionContext sessionContext;
    protected GDBaseDateTime.GDDateTimeResolutionEnum resolution;
    protected String fontName;
    protected String bkColor;
    protected String textColor;
    protected boolean isScrollable;

    protected double lineHeightFactor;

    protected TextView tvDescription, tvArrowDown;
    protected ImageView imAnimal;

    /**
     * Each child gets a generated id because the ConstraintSet in showDate connects views by id.
     */
    public GDDayDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tvDescription = new TextView(this.getContext());
        tvDescription.setId(View.generateViewId());
        this.addView(tvDescription);

        imAnimal = new ImageView(this.getContext());
        imAnimal.setId(View.generateViewId());
        this.addView(imAnimal);

        tvArrowDown = new TextView(this.getContext());
        tvArrowDown.setId(View.generateViewId());
        tvArrowDown.setText(R.string.down_arrow);
        tvArrowDown.setVisibility(View.INVISIBLE);
        this.addView(tvArrowDown);
    }

    /**
     * Must run before showDate; the icon and arrow are 20dp squares with 2dp margins.
     */
    public void set(GDDaltaLinSessionContext sessionContext, GDBaseDateTime.GDDateTimeResolutionEnum resolution, String fontName, String bkColor, String textColor, boolean isScrollable) {
        this.sessionContext = sessionContext;
        this.resolution = resolution;
        this.fontName = fontName;
        this.bkColor = bkColor;
        this.textColor = textColor;
        this.isScrollable = isScrollable;

        tvDescription.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        int spaceDP = sessionContext.convertDPtoP(2);
        ConstraintLayout.LayoutParams layoutAnimalParams = new ConstraintLayout.LayoutParams(sessionContext.convertDPtoP(20), sessionContext.convertDPtoP(20));
        layoutAnimalParams.setMargins(spaceDP,spaceDP,spaceDP,spaceDP);
        imAnimal.setLayoutParams(layoutAnimalParams);

        ConstraintLayout.LayoutParams layoutArrowParams = new ConstraintLayout.LayoutParams(sessionContext.convertDPtoP(20), sessionContext.convertDPtoP(20));
        layoutArrowParams.setMargins(spaceDP,spaceDP,spaceDP,spaceDP);
        tvArrowDown.setLayoutParams(layoutArrowParams);

        // Scrollable text gets a scrolling movement method and starts with the arrow visible;
        // otherwise the arrow is GONE and takes no space.
        if (isScrollable) {
            tvDescription.setMovementMethod(new ScrollingMovementMethod());
            tvArrowDown.setTextColor(sessionContext.color("DayDescriptionDownArrowText", Color.BLACK));
            tvArrowDown.setVisibility(View.VISIBLE);
        }
        else {
            tvArrowDown.setVisibility(View.GONE);
        }
    }

    /**
     * Forwarded to the children so a touch on the text or icon reaches the same listener as the
     * container.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        super.setOnTouchListener(listener);
        tvDescription.setOnTouchListener(listener);
        imAnimal.setOnTouchListener(listener);
    }

    public void showDate(GDDateTime gdDateTime) {
        GDAndroidConfigurations configurations = ((GDAndroidConfigurations)sessionContext.getConfigurations());
        tvDescription.setGravity(configurations.getGravity());

        int constraintEnd;
        // Absolute sides are used, so the icon and arrow sit on the left in right-to-left layouts
        // and on the right otherwise.
        if (sessionContext.getConfigurations().isRTL())
            constraintEnd = ConstraintSet.LEFT;
        else
            constraintEnd = ConstraintSet.RIGHT;

        // The constraints are cloned from the current layout, reconnected and reapplied on each
        // call, so later direction changes are picked up.
        ConstraintSet set = new ConstraintSet();
        set.clone(this);

        set.connect(tvDescription.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP);
        set.connect(tvDescription.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM);
        set.connect(tvDescription.getId(), ConstraintSet.START, getId(), ConstraintSet.START);
        set.connect(tvDescription.getId(), ConstraintSet.END, getId(), ConstraintSet.END);

        set.connect(imAnimal.getId(), ConstraintSet.TOP, getId(), ConstraintSet.TOP);
        set.connect(imAnimal.getId(), constraintEnd, getId(), constraintEnd);

        set.connect(tvArrowDown.getId(), ConstraintSet.BOTTOM, getId(), ConstraintSet.BOTTOM);
        set.connect(tvArrowDown.getId(), constraintEnd, getId(), constraintEnd);

        set.applyTo(this);

        // With a null date only the layout is refreshed and the previous text stays.
        if (gdDateTime != null) {
            String description;
            switch (resolution) {
                case Year:
                    description = gdDateTime.description(GDBaseDateTime.GDDateTimeDescriptionEnum.Year);
                    break;
                case Month:
                    description = gdDateTime.description(GDBaseDateTime.GDDateTimeDescriptionEnum.Month);
                    break;
                case Day:
                    description = gdDateTime.description(GDBaseDateTime.GDDateTimeDescriptionEnum.DayFull);
                    break;
                case Hour:
                    // Hour resolution reads the date's hour quality, so that field must be
                    // non-null here.
                    description = gdDateTime.hourQuality.description(GDHourQuality.GDHourQualityEnum.HQ_DESCRIPTION_QUALITYONLY);
                    break;
                default:
                    description = "";
                    break;
            }
            GDBaseActivity.setTextView(sessionContext, tvDescription, description, fontName, bkColor, textColor);

            sessionContext.datesModel.setAnimalImage(gdDateTime, resolution, imAnimal);

            // New text starts at the top, and the arrow is then checked against its full length.
            scrollToTop();
            if (isScrollable)
                setDownArrowVisibility();
        }
    }

    public void scrollToTop() {
        tvDescription.scrollTo(0, 0);
    }

    /**
     * Clamps the line count between the two row limits and multiplies by a row height of line
     * height times the factor plus twice 2dp. Example: 10 lines, limits 3 and 6, line height 40,
     * factor 1.2, 2dp = 5px gives 6 rows of 58px = 348px; a 300px maximum caps it at 300, and the
     * floor is two rows, 116px.
     */
    public void setDescriptionHeight(double minHeightRows, double maxHeightRows, Integer maxHeightPix, double lineHeightFactor) {

        this.lineHeightFactor = lineHeightFactor;

        // Posted so the line count and line height are read after the text is laid out.
        tvDescription.post(() -> {
            double lineCount = tvDescription.getLineCount();

            double textHeightLines = Math.min(Math.max(lineCount, minHeightRows), maxHeightRows);
            double rowHeight = tvDescription.getLineHeight() * lineHeightFactor + (sessionContext.convertDPtoP(2.0) * 2);
            double textHeightPixels = textHeightLines * rowHeight;

            if (maxHeightPix != null) {
                textHeightPixels = Math.min(textHeightPixels, maxHeightPix);
                textHeightPixels = Math.max(textHeightPixels, 2*rowHeight);
            }

            ViewGroup.LayoutParams lparams = getLayoutParams();
            lparams.height = (int)textHeightPixels;
            setLayoutParams(lparams);

            if (isScrollable)
                setDownArrowVisibility();
        });
    }

    public void setDownArrowVisibility() {
        tvDescription.post(() -> {
            // The arrow is shown while the visible bottom (scroll offset plus view height) is
            // above the estimated text bottom. Example: scrolled 0 in a 300px view with text
            // estimated at 580px keeps it visible.
            double shownBottom = tvDescription.getScrollY() + tvDescription.getHeight();
            double textBottom = tvDescription.getLineCount() * tvDescription.getLineHeight() * lineHeightFactor + (sessionContext.convertDPtoP(2.0) * 2);
            if (shownBottom >= textBottom)
                tvArrowDown.setVisibility(View.INVISIBLE);
            else tvArrowDown.setVisibility(View.VISIBLE);
        });
    }
}
