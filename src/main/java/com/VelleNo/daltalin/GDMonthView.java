/*
 * Shows one month as a grid: a header row of seven weekday names above six week rows that reuse 42
 * day cells. The session context must be set first. loadViewContent then caches the dates model,
 * creates one touch listener and builds all views. onResume fills and orders the header by the
 * locale's first weekday and text direction, and showActiveDate binds the model's days to the
 * cells and lays them out. The same listener serves the grid and every cell, so swipes anywhere
 * move the dates model by a day or a month. The view also gives helper labels the screen rectangle
 * of the selected day.
 */
package com.VelleNo.daltalin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvivan.androidbase.GDAndroidConfigurations;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDHelperLabel;
import com.galvivan.basecomponents.GDOnCompletionHandler;

import java.util.ArrayList;

public class GDMonthView extends LinearLayout implements GDHelperLabel.GDHelperLabelInterface {
    /**
     * Extra room multiplied into heightNeeded on top of the cells' own height.
     */
    static final double HEIGHT_NEEDED_FACTOR = 1.3;

    /**
     * Must be set through setSessionContext before loadViewContent, which reads the dates model
     * and colors from it.
     */
    GDDaltaLinSessionContext sessionContext;

    private LinearLayout headerLayout;
    private ArrayList<TextView> dayHeaders;
    private ArrayList<LinearLayout> weeksLayout;
    private ArrayList<GDDayInMonthView> days;
    private GDDatesModel datesModel = null;
    /**
     * The last cell whose day came in with the selected state; used as the anchor for "ActiveDate"
     * labels.
     */
    private GDDayInMonthView selectedDay = null;

    public GDMonthView(Context context) {
        super(context);
    }

    public GDMonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GDAndroidConfigurations configurations() {
        return (GDAndroidConfigurations) sessionContext.getConfigurations();
    }

    public void setSessionContext(GDDaltaLinSessionContext sc) {
        this.sessionContext = sc;
    }

    /**
     * Created in loadViewContent before createHeaderAndDays runs, because each day cell is given
     * this same listener there.
     */
    protected OnTouchListener onTouchListener;

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void loadViewContent(GDOnCompletionHandler actionHandler) {
        // Cached here; onResume, showActiveDate, layoutDays and heightNeeded all read it, so they
        // need loadViewContent to have run first.
        this.datesModel = this.sessionContext.getDatesModel();

        this.setBackgroundColor(this.sessionContext.color("MainBK", Color.WHITE));

        this.onTouchListener = new GDSwipeTouchListener(this.getContext()) {
            @Override
            public void onClick(View v) {
                // Day cells handle their own taps; taps on any other view fall back to the swipe
                // listener's default handling.
                if (v instanceof GDDayInMonthView) {
                    ((GDDayInMonthView) v).onClick();
                }
                else
                    super.onClick(v);
            }

            @Override
            public void onDoubleClick(View v) {
                if (v instanceof GDDayInMonthView)
                    ((GDDayInMonthView) v).onDoubleClick();
                else
                    super.onDoubleClick(v);
            }

            @Override
            public void onSwipe(GDSwipeDirection direction) {
                // Vertical swipes move by month and horizontal swipes by day, each toward the
                // opposite side. For example, a swipe to the left moves the day right, and a swipe
                // up moves the month left.
                switch (direction) {
                    case up:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.MonthLeftMove);
                        break;
                    case left:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.DayRightMove);
                        break;
                    case down:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.MonthRightMove);
                        break;
                    case right:
                        datesModel.changeDay(GDDatesModel.GDChangeDateMoveTypeEnum.DayLeftMove);
                        break;
                }
            }
        };
        // The grid and every day cell share this listener, so a swipe that starts on a cell still
        // changes the date.
        this.setOnTouchListener(this.onTouchListener);
        this.createHeaderAndDays(actionHandler);
    }

    private void createHeaderAndDays(GDOnCompletionHandler actionHandler) {
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setOrientation(LinearLayout.VERTICAL);
        this.headerLayout = new LinearLayout(this.getContext());
        this.headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Weight 0 keeps the header out of the weighted split among week rows; layoutDays later
        // fixes its height to 30dp.
        LayoutParams lp =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0);
        this.headerLayout.setLayoutParams(lp);
        this.headerLayout.setVisibility(VISIBLE);
        this.addView(this.headerLayout);

        // Create Dates header
        this.dayHeaders = new ArrayList<>();
        // The header views are only created here, with their index as text and IDs 100 to 106;
        // onResume sets the names and adds them to the row.
        for (int i = 0; i < 7; i++) {
            TextView dayHeader = new TextView(this.getContext());
            dayHeader.setId(i + 100);
            dayHeader.setGravity(Gravity.CENTER);
            dayHeader.setText(String.valueOf(i));
            dayHeader.setVisibility(VISIBLE);
            LinearLayout.LayoutParams layoutP = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            dayHeader.setLayoutParams(layoutP);
            this.dayHeaders.add(dayHeader);
        }

        this.weeksLayout = new ArrayList<>();
        // Create layouts for weeks rows
        for (int i = 0; i < 6; i++) {
            LinearLayout weekLayout = new LinearLayout(this.getContext());
            weekLayout.setTag("Week " + i);
            weekLayout.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
            weekLayout.setLayoutParams(lp1);
            weekLayout.setVisibility(VISIBLE);
            this.weeksLayout.add(weekLayout);
            this.addView(weekLayout);
        }

        this.days = new ArrayList<>();
        // 42 cells make six full weeks, with IDs 10 to 51. They are not added to any row here;
        // layoutDays places them.
        for (int i = 0; i < 42; i++) {
            GDDayInMonthView dayView = new GDDayInMonthView(this.sessionContext, this.getContext(), i + 10);
            dayView.setVisibility(VISIBLE);
            dayView.setTag("Day " + i);
            dayView.actionHandler = actionHandler;
            dayView.setOnTouchListener(this.onTouchListener);
            this.days.add(dayView);
        }
    }

    public void onResume() {
        boolean rtl = GDBaseActivity.shouldReverseToRTL(this.sessionContext);
        // Views are detached before re-adding, because Android refuses to add a view that still
        // has a parent.
        this.headerLayout.removeAllViewsInLayout();

        // Remove all days to easy rebuild layout
        for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
            this.weeksLayout.get(weekIndex).removeAllViewsInLayout();
        }

        // The row starts at the locale's first weekday (1 = Sunday); the names count from 0.
        int firstDayOfWeek = this.datesModel.firstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // With firstDayOfWeek 2, slot 0 gets name 1 and slot 6 gets (6+2-1)%7 = 0. The row
            // then runs from the second name and wraps to name 0 at the end.
            int dayIndex = (i + firstDayOfWeek - 1) % 7;
            TextView thd = this.dayHeaders.get(i);
            String dayOfWeek = this.configurations().getLanguageItem("WeekDays", "WeekDay",
                    String.valueOf(dayIndex), "short_name", true);
            GDBaseActivity.setTextView(this.sessionContext, thd, dayOfWeek, "MonthDaysHeader", null,
                    "MonthViewDaysHeaderText");
            if (rtl) {
                // Inserting each header at index 0 reverses the order, so the week's first day
                // ends up last in the row.
                this.headerLayout.addView(thd, 0);
            }
            else {
                this.headerLayout.addView(thd);
            }
        }
    }

    public void showActiveDate(boolean redraw) {
        // Nothing is bound until the session reports the dates model ready.
        if (!this.sessionContext.isDatesModelReady())
            return;

        for (int i = 0; i < this.datesModel.days.size(); i++) {
            GDDayInMonthView ddv = null;
            // Guards against the model holding more days than the 42 cells; the first day without
            // a cell logs an error and stops before layout.
            if (i<this.days.size())
                ddv = this.days.get(i);
            if (ddv == null) {
                this.sessionContext.LogError("Found null GDDayInMonthView object (index=" + i +
                        ", active date=" + this.datesModel.activeGDDate.dateDescription());
                return;
            }
            GDDatesModel.GDDateTimeObject gdt = this.datesModel.days.get(i);
            ddv.setDay(gdt);
            // Only the selected day is brought forward and remembered as the label anchor.
            if (gdt.state == GDDatesModel.GDDayState.selected) {
                this.bringChildToFront(ddv);
                this.selectedDay = ddv;
            }
        }

        // Loop on created gdDateViews and position them in the screen
        this.layoutDays();
    }

    public void layoutDays() {
        // The header is fixed at 30dp on every layout pass; the week rows share the rest.
        int headerHeight = this.sessionContext.convertDPtoP(30);
        LayoutParams headerLP = (LayoutParams) this.headerLayout.getLayoutParams();
        headerLP.height = headerHeight;
        this.headerLayout.setLayoutParams(headerLP);
        boolean rtl = GDBaseActivity.shouldReverseToRTL(this.sessionContext);
        int dayIndex = 0;
        for (int weekIndex = 0; weekIndex < 6; weekIndex++) {
            LinearLayout layout = this.weeksLayout.get(weekIndex);
            layout.removeAllViews();
            // Only the first numberOfWeeks rows get cells, and dayIndex advances only in those
            // rows. With 5 weeks, cells 0 to 34 are placed and row 5 is set GONE so it takes no
            // space.
            if (weekIndex < this.datesModel.numberOfWeeks) {
                for (int day = 0; day < 7; day++) {
                    GDDayInMonthView gddv = this.days.get(dayIndex++);
                    if (gddv == null)
                        continue;
                    // In right-to-left, each cell is inserted at index 0, so the week's first cell
                    // ends up at the right edge.
                    if (rtl)
                        layout.addView(gddv, 0);
                    else
                        layout.addView(gddv);
                }
                layout.setVisibility(VISIBLE);
            }
            else
                layout.setVisibility(GONE);
        }
    }


    /**
     * Returns -1 before the cells exist. Otherwise it is one cell's height times the number of
     * weeks times 1.3; for example, 40px × 5 × 1.3 = 260.
     */
    public int heightNeeded() {
        if ((this.days == null) || this.days.isEmpty())
            return -1;
        double defaultHeight = this.days.get(0).heightNeeded()*this.datesModel.numberOfWeeks*HEIGHT_NEEDED_FACTOR;
        return (int)defaultHeight;
    }

    @Override
    public RectF referenceAnchorFrame(String labelType) {
        // Anchors only the "ActiveDate" label type, and only once a selected day exists;
        // everything else gets null.
        if ((labelType == null) || !labelType.equals("ActiveDate") ||
                (this.selectedDay == null))
            return null;
        int[] dateViewLocation = new int[2];
        // Uses screen coordinates, so the rectangle is in screen space rather than relative to
        // this view.
        this.selectedDay.getLocationOnScreen(dateViewLocation);
        return new RectF(dateViewLocation[0], dateViewLocation[1],
                dateViewLocation[0] + this.selectedDay.getWidth(),
                dateViewLocation[1] + this.selectedDay.getHeight());
    }
}
