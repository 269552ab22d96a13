/*
 * Draws one day cell of a month grid: the day number, two text lines for quality and clarity, a
 * hidden activity marker and a small animal icon. The constructor builds the child views once.
 * `setDay` stores the day object and fills the text through `setText`. It then works out colour
 * and font keys from the quality type, the screen size, the day state and the activity focus, and
 * looks each key up in the session context. `onClick` and `onDoubleClick` read `dayObject`, so
 * `setDay` must run before the cell can be tapped.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDFont;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.daltalin.basecomponents.GDDateTime;
import com.daltalin.basecomponents.GDDayQuality;

public class GDDayInMonthView extends ConstraintLayout {

    /**
     * Stays hidden unless `setText` finds a month change within the day.
     */
    protected ImageView imAnimal;
    private TextView theDayNumber;
    private TextView theDayClarity;
    private TextView theDayQuality;
    GDActivityView activityView;
    protected GDDaltaLinSessionContext sessionContext;
    public GDDatesModel.GDDateTimeObject dayObject;
    /**
     * Count for the selected activity on this day; 0 means no marker is shown.
     */
    Integer activityFocus = 0;

    /**
     * Called with "DayQuality" on a double click; while null, a double click only changes the
     * active date.
     */
    protected GDOnCompletionHandler actionHandler = null;


    /**
     * This constructor creates no children and no session context, so `setDay`, `setText` and
     * `onClick` cannot be used on a cell built this way.
     */
    public GDDayInMonthView(Context context) {
        super(context);
    }

    public GDAndroidConfigurations configurations() { return (GDAndroidConfigurations) sessionContext.getConfigurations(); }

    /**
     * Children are added in this order: activity view, text column, icon. With no child elevation,
     * later children draw on top, so the icon sits above the text and the activity view below it.
     */
    public GDDayInMonthView(final GDDaltaLinSessionContext sessionContext, Context context, int theId) {
        super(context);

        this.sessionContext = sessionContext;
        this.setId(theId);

        activityView = new GDActivityView(sessionContext, this);
        activityView.setVisibility(GONE);
        this.addView(activityView);

        int elevation = sessionContext.convertDPtoP(3);
        int theTopMargin = sessionContext.convertDPtoP(0);
        int theBottomMargin = sessionContext.convertDPtoP(0);
        this.setLayoutParams(sessionContext.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1, theTopMargin, theBottomMargin));
        // `setElevation` exists only from API 21, so older devices get a flat cell.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setElevation(elevation);
        }
        LinearLayout llInner = new LinearLayout(this.getContext());
        llInner.setId(View.generateViewId());
        ConstraintLayout.LayoutParams rllInner = new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        llInner.setLayoutParams(rllInner);
        llInner.setOrientation(LinearLayout.VERTICAL);
        this.addView(llInner);

        theDayNumber = new TextView(context);
        theDayNumber.setId(View.generateViewId());

        // The number line gets a 3dp top margin and the quality line a 2dp one; the clarity line
        // between them gets none.
        theDayNumber.setLayoutParams(sessionContext.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1, sessionContext.convertDPtoP(3), 0));

        theDayNumber.setBackgroundColor(Color.TRANSPARENT);
        llInner.addView(theDayNumber);

        theDayClarity = new TextView(context);
        theDayClarity.setId(View.generateViewId());
        theDayClarity.setLayoutParams(sessionContext.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1, 0, 0));

        theDayClarity.setGravity(Gravity.CENTER);
        theDayClarity.setSingleLine(true);
        theDayClarity.setBackgroundColor(Color.TRANSPARENT);
        llInner.addView(theDayClarity);

        theDayQuality = new TextView(context);
        theDayQuality.setId(View.generateViewId());
        theDayQuality.setLayoutParams(sessionContext.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                1, sessionContext.convertDPtoP(2), 0));

        theDayQuality.setGravity(Gravity.CENTER);
        theDayQuality.setSingleLine(true);
        llInner.addView(theDayQuality);

        imAnimal = new ImageView(this.getContext());
        imAnimal.setId(View.generateViewId());
        imAnimal.setVisibility(GONE);

        // A 20dp square with no constraints yet; `setText` pins it to a top corner.
        imAnimal.setLayoutParams(new ConstraintLayout.LayoutParams(sessionContext.convertDPtoP(20), sessionContext.convertDPtoP(20)));
        this.addView(imAnimal);

    }

    public void onClick() {
        sessionContext.getDatesModel().setActiveDate(dayObject.dateTime, false);
    }

    /**
     * Sets the active date exactly as a single click does, then tells the handler to open the day
     * quality screen.
     */
    public void onDoubleClick() {
        sessionContext.getDatesModel().setActiveDate(dayObject.dateTime, false);
        if (actionHandler != null) {
            actionHandler.onCompletion("DayQuality");
        }
    }

    /**
     * Text is set first; the rest only restyles. Every key starts from a default, and later steps
     * override it in a fixed order: screen size, then day state, then activity focus.
     */
    public void setDay(GDDatesModel.GDDateTimeObject dayObject) {
        this.dayObject = dayObject;
        setText();
        GDDayQuality.GDQualityType qualityType = dayObject.dateTime.dayQuality.qualityType();
        boolean isPos = (qualityType == GDDayQuality.GDQualityType.positive) ;
        String QUALITY_TEXT_COLOR = isPos ? "MonthViewDaysQualityPositiveText" : "MonthViewDaysQualityNegativeText";
        String QUALITY_BACKGROUND_COLOR = isPos ? "MonthViewDaysPosBK" : "MonthViewDaysNegBK";
        // Any "2" characters are removed from the screen size name, so two sizes that differ only
        // by that digit share the same MonthDay…_ font keys.
        String deviceType = sessionContext.screenSize().toString().replace("2","");
        String NUMBER_FONT = "MonthDayNumber_" + deviceType;
        String CLARITY_FONT = "MonthDayClarity_" + deviceType;
        String QUALITY_FONT = "MonthDayQuality_" + deviceType;


        String DAY_BACKGROUND_COLOR = "MonthViewDaysBK";

        String NUMBER_TEXT_COLOR =  "MonthViewDaysText";
        String CLARITY_TEXT_COLOR =  "MonthViewDaysClarityText";

        // On small screens the plain background already shows the positive or negative colour; the
        // day states below can still replace it.
        if (sessionContext.screenSize() == GDAndroidSessionContext.GDScreenSize.small)
            DAY_BACKGROUND_COLOR =  isPos ? "MonthViewSelectedPosBK" : "MonthViewSelectedNegBK";

        // Any state without a case here keeps the defaults set above.
        switch (dayObject.state) {

            case today:
                DAY_BACKGROUND_COLOR = "MonthViewTodayBK";
                QUALITY_BACKGROUND_COLOR = "%CLEAR%";
                break;

            case differentMonth:
                NUMBER_TEXT_COLOR =  "MonthViewDifMonthText";
                QUALITY_TEXT_COLOR =  "MonthViewDifMonthText";
                QUALITY_BACKGROUND_COLOR = isPos ? "MonthViewDifMonthPosBK" : "MonthViewDifMonthNegBK";
                break;

            case selected:
                DAY_BACKGROUND_COLOR = "MonthViewSelectedSmallBK";
                QUALITY_BACKGROUND_COLOR = "%CLEAR%";
                QUALITY_TEXT_COLOR = "MonthViewDaysSelectedText";
                NUMBER_TEXT_COLOR = "MonthViewDaysSelectedText";
                CLARITY_TEXT_COLOR = "MonthViewDaysSelectedText";
                // Unlike the other font keys, this one has no screen-size suffix.
                QUALITY_FONT = "MonthDayQualitySelected";
                break;
        }

        // Reset on every call, so a reused cell does not keep the previous day's focus.
        activityFocus = 0;
        if (sessionContext.activityFocusActive) {
            // The map may have no entry for the selected activity; that null is treated as 0.
            activityFocus = dayObject.dateTime.getActivityFocus(sessionContext.selectedActivityFocus).get(sessionContext.selectedActivityFocus.activity);
            if (activityFocus == null)
                activityFocus = 0;
        }

        if (activityFocus > 0) {
            activityView.set(activityFocus);
            activityView.setVisibility(VISIBLE);
            // With an activity marker shown, the selected/today highlight moves to the quality strip
            if (dayObject.state == GDDatesModel.GDDayState.selected || dayObject.state == GDDatesModel.GDDayState.today) {
                // Example: a selected day with focus 2 gets "MonthViewSelectedSmallBK" on the
                // quality strip and "MonthViewDaysBK" on the cell. Number and clarity go back to
                // their normal colours, while the quality text keeps "MonthViewDaysSelectedText".
                QUALITY_BACKGROUND_COLOR = DAY_BACKGROUND_COLOR;
                DAY_BACKGROUND_COLOR = "MonthViewDaysBK";
                NUMBER_TEXT_COLOR = "MonthViewDaysText";
                CLARITY_TEXT_COLOR = "MonthViewDaysClarityText";
            }

        }
        else
            activityView.setVisibility(GONE);

        int dm = sessionContext.convertDPtoP(4);
        float radius = sessionContext.convertDPtoP(6);
        // The cell background takes the resolved day colour key and a 6dp corner radius.
        this.setBackground(sessionContext.cornerRadiusBackground(DAY_BACKGROUND_COLOR,radius,"%CLEAR%",  dm));

        GDFont font = new GDFont(Typeface.DEFAULT, 14);
        theDayNumber.setGravity(configurations().getGravity());
        sessionContext.font(NUMBER_FONT, font).apply(theDayNumber);
        theDayNumber.setTextColor(sessionContext.color(NUMBER_TEXT_COLOR, Color.BLACK));

        sessionContext.font(CLARITY_FONT, font).apply(theDayClarity);
        theDayClarity.setTextColor(sessionContext.color(CLARITY_TEXT_COLOR, Color.BLACK));

        sessionContext.font(QUALITY_FONT, font).apply(theDayQuality);
        theDayQuality.setTextColor(sessionContext.color(QUALITY_TEXT_COLOR, Color.BLACK));
        // The eight radii are zero for the first two corner pairs and the full radius for the last
        // two. In Android's top-left, top-right, bottom-right, bottom-left order, that rounds only
        // the strip's bottom corners, which match the cell's rounded bottom.
        theDayQuality.setBackground(sessionContext.cornerRadiusBackground(QUALITY_BACKGROUND_COLOR, new float[]{0f, 0f, 0f, 0f, radius, radius, radius, radius}, null, 0));
    }

    /**
     * Needs `dayObject` with a non-null `dateTime`; otherwise it logs and changes nothing,
     * including the icon placement below.
     */
    public void setText() {
        if (dayObject == null || dayObject.dateTime == null) {
            sessionContext.LogError("Null date time value in GDDayInMonth set text");
            return;
        }
        if (theDayNumber != null) {
            int theDay = dayObject.dateTime.dateDay();
            // Day 7 shows as "7." normally and as ".7" in right-to-left mode.
            String theNumber = GDBaseActivity.shouldReverseToRTL(sessionContext)? "." + theDay : theDay + ".";
            theDayNumber.setText(theNumber);
        }
        if (dayObject.dateTime.monthChangeWithinDay) {
            sessionContext.datesModel.setAnimalImage(dayObject.dateTime.newMonthAnimal, imAnimal);
            imAnimal.setVisibility(VISIBLE);
        }
        else
            imAnimal.setVisibility(GONE);

        // The split form needs three things: the preference, a month change within the day, and a
        // known other month. The quality line then shows this month's quality and clarity followed
        // by "/", and the clarity line shows the other month's.
        if (((GDPreferences)sessionContext.getPreferences()).showQualityChangeInDay() && dayObject.dateTime.monthChangeWithinDay && dayObject.dateTime.getOtherMonthInDay() != null) {
            GDDateTime otherMonth = dayObject.dateTime.getOtherMonthInDay();
            if (theDayQuality != null) {
                String quality =  dayObject.dateTime.dayQuality.description() + " " + dayObject.dateTime.dayClarity.description(false) + "/";
                theDayQuality.setText(quality);
            }
            if (theDayClarity != null) {
                String clarity =  otherMonth.dayQuality.description() + " " + otherMonth.dayClarity.description(false);
                theDayClarity.setText(clarity);
            }

        }
        else {
            if (theDayQuality != null)
                theDayQuality.setText(dayObject.dateTime.dayQuality.description());
            if (theDayClarity != null)
                theDayClarity.setText(dayObject.dateTime.dayClarity.description(false));
        }

        // The same params object is reused on every call, so the unused side must be set to UNSET.
        // Leaving both left and right constrained would centre the icon instead of pinning it to a
        // corner.
        ConstraintLayout.LayoutParams l = (ConstraintLayout.LayoutParams) imAnimal.getLayoutParams();
        l.topToTop = this.getId();
        if (sessionContext.getConfigurations().isRTL() == true) {
            l.leftToLeft = this.getId();
            l.rightToRight = ConstraintLayout.LayoutParams.UNSET;
            l.leftMargin = sessionContext.convertDPtoP(2);
            l.rightMargin = 0;
        }
        else {
            l.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
            l.rightToRight = this.getId();
            l.leftMargin = 0;
            l.rightMargin = sessionContext.convertDPtoP(2);
        }

        imAnimal.setLayoutParams(l);

    }

    /**
     * Sum of the three line heights; -1 when the text views were never created, as with the
     * single-argument constructor.
     */
    public int heightNeeded() {

        try {
            return theDayNumber.getLineHeight() + theDayQuality.getLineHeight() + theDayClarity.getLineHeight();
        }
        catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * The cast needs the cell's current layout params to be `RelativeLayout` params. Passing 0 as
     * the rule value removes ALIGN_PARENT_BOTTOM.
     */
    public void setVisible(boolean align) {
        super.setVisibility(VISIBLE);
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) getLayoutParams();
        if (align == true) {
            parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        else
            parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
    }

}
