/*
 * Shows one day hour by hour, with a day description, an hour description and a swipeable list of
 * two-hour slots, all fed by the shared dates model. onCreate wires the model listener, the
 * adapter and the swipe handlers. onResume refreshes the title and list and selects the slot
 * holding the current clock hour. Hour changes reported by the adapter update both descriptions
 * through onHourChange. Toolbar buttons either open the date picker or close the screen, returning
 * the chosen action as the result intent's action.
 */
package com.VelleNo.daltalin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvivan.androidbase.GDAndroidSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.androidbase.GDHelperLabel;
import com.galvivan.androidbase.GDToolbarButton;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;

import java.util.ArrayList;
import java.util.Calendar;

public class GDDailyViewActivity extends GDBaseActivity implements GDHoursSequenceAdapter.OnHourChangedListener {

    private GDDatesModel datesModel = null;
    private ListView hoursQualityList;
    int startOfDayHour = 0;

    private GDDayDescriptionView dayDescription;
    private GDDayDescriptionView hourDescription;

    private GDHoursSequenceAdapter hoursSequenceAdapter = null;

    GDDaltaLinSessionContext gdSessionContext() {
        return (GDDaltaLinSessionContext)sessionContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_view);
        // A GDException from setting the background is ignored so the rest of the screen still
        // builds.
        try {
            this.setBackground(true);
        }
        catch(GDException e)
        {
        }

        // Returning here leaves datesModel and the adapter null, which is why onDestroy checks
        // datesModel.
        if (gdSessionContext() == null)
        {
           GDConfigurations.staticLogError(null, "GDDailyViewActivity onCreate - session context is null");
           return;
        }

        this.datesModel = gdSessionContext().getDatesModel();

        // Register a callback.
        this.datesModel.setListener("DailyView", (Object oid) -> {

            this.runOnUiThread(()-> {
                String message = (String)oid;

                if (message.equals("setActiveDate"))
                    onResume();

            });
        });

        // Captured once at creation; showActiveDate treats this hour as the start of slot zero.
        startOfDayHour = datesModel.activeGDDate.startOfDay().dateHour();

        dayDescription = findViewById(R.id.dayDescriptionView);
        hourDescription = findViewById(R.id.hourDescriptionView);

        dayDescription.set(gdSessionContext(), GDBaseDateTime.GDDateTimeResolutionEnum.Day, "DateDescription", "DayDescriptionBK", "DayDescriptionText", true);
        hourDescription.set(gdSessionContext(), GDBaseDateTime.GDDateTimeResolutionEnum.Hour, "DateDescription", "DayDescriptionBK", "DayDescriptionText", true);

        // hours Quality list
        hoursQualityList = findViewById(R.id.hoursQualityList);
        hoursSequenceAdapter = new GDHoursSequenceAdapter(gdSessionContext(), this, hoursQualityList);
        hoursSequenceAdapter.setOnHourChangedListener(this);  // Notify when hour is clicked

        // Swipe right moves to the earlier hour and swipe left to the later one. A tap on a text
        // label is passed up to its parent, so the GDSequenceItem row receives the click.
        hoursSequenceAdapter.setOnTouchListener(new GDSwipeTouchListener(this) {
            @Override
            public void onSwipe(GDSwipeDirection direction) {
                switch (direction) {
                    case right:
                        hoursSequenceAdapter.changeHour(GDDatesModel.GDChangeDateMoveTypeEnum.HourLeftMove);
                        break;
                        case left:
                            hoursSequenceAdapter.changeHour(GDDatesModel.GDChangeDateMoveTypeEnum.HourRightMove);
                            break;
                }
            }

            @Override
            public void onClick(View v) {
                if (v instanceof TextView) v = (View)v.getParent();
                if (v instanceof GDSequenceItem) {
                    GDSequenceItem itemView = (GDSequenceItem) v;
                    hoursSequenceAdapter.onItemClick(itemView.itemPosition);
                }
            }
        });

        // Change the background color (MonthViewDaysBK)
        LinearLayout mainLayout = findViewById(R.id.dailyViewMainLayout);
        mainLayout.setBackgroundColor(configurations().getColorElement("MonthViewDaysBK"));

        // Swipe right to go back
        mainLayout.setOnTouchListener(new GDSwipeTouchListener(this) {
            @Override
            public void onSwipe(GDSwipeDirection direction) {
                if (direction == GDSwipeDirection.right)
                    onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the "DailyView" callback so the model no longer calls into this finished
        // activity. The model is null when onCreate returned early.
        if (datesModel != null)
            datesModel.clearListener("DailyView");
    }

    @Override
    protected void onResume() {
        super.onResume();

        GDAndroidSessionContext androidSessionContext = sessionContext();

        if (androidSessionContext == null)
            return;

        // Row height is 45dp scaled by the font scale and converted to pixels on every resume, so
        // font changes take effect.
        hoursSequenceAdapter.setRowHeight(androidSessionContext.convertDPtoP(this.adjustByFontScale(45)));

        setTitle(datesModel.activeGDDate.dateDescription(null, 0));

        this.showActiveDate(true);

        //Check if we need to show a helper view
        GDPreferences preferences = (GDPreferences)androidSessionContext.getPreferences();
        // The helper appears after half a second when the preferences' "dailyView" check passes;
        // otherwise any helper highlight is turned off.
        if (preferences.checkActivityTag("dailyView"))
            showHelperDelayed("dailyView", null, 0.5);
        else
            highlightHelper(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only runs when the session has a ready dates model; the callback passed to reactivate
        // sends the user Home.
        if (gdSessionContext() != null && gdSessionContext().isDatesModelReady())
        {
            gdSessionContext().datesModel.reactivate(view -> { performAction("Home");});
        }
    }

    private void showActiveDate(boolean setHour) {
        hoursSequenceAdapter.notifyDataSetChanged();

        if (setHour) {
            Calendar localCalendar = Calendar.getInstance(this.configurations().getLocale());
            int currentHour = localCalendar.get(Calendar.HOUR_OF_DAY);
            // Shifts the clock hour to an offset from the start of day, wrapping past midnight,
            // then halves it to get the two-hour slot: start 6 and clock 3 give (3-6+24)%24 = 21,
            // slot 10.
            currentHour = (currentHour - startOfDayHour + 24) % 24;
            currentHour /= 2;

            // Selects the slot as if it had been tapped.
            hoursSequenceAdapter.onItemClick(currentHour);
        }
    }

    @Override
    public void onHourChange()
    {
        // Both views get the active hour, but onCreate set the day view to Day resolution and the
        // hour view to Hour resolution, so they describe different spans.
        dayDescription.showDate(datesModel.activeGDHour);
        dayDescription.setDescriptionHeight(3.0, 4.0, null, 1.1); // Make the day description big (1.1 = 110%)

        hourDescription.showDate(datesModel.activeGDHour);
        hourDescription.setDescriptionHeight(3.0, 4.0, null, 1.17);

        GDHoursSequenceAdapter.setSmiledText(sessionContext(), hourDescription.tvDescription);

        hoursQualityList.invalidate();
    }


    @SuppressWarnings("SwitchStatementWithoutDefaultBranch")
    protected void performAction(String actionKey)
    {
        // Unknown keys fall through with no action.
        switch (actionKey)
        {
            case "Helper":
                showHelper();
                break;

            case "DayQuality":
            case "Home":
            case "GuidingVideos":
                // The key becomes the result intent's action, so the caller can tell which button
                // closed this screen.
                setResult(Activity.RESULT_OK, new Intent(actionKey));
                this.finish();
                break;
            case "SelectDate":
                GDSelectDateDialogFragment dialogFragment = new GDSelectDateDialogFragment();
                dialogFragment.setSessionContext(gdSessionContext());
                // The picker is shown only if it reports ready once it has the session.
                if (dialogFragment.isReady())
                    dialogFragment.show(this.getSupportFragmentManager(), "selectDate");
                break;
        }
    }


    @Override
    protected ArrayList<GDToolbarButton> populateToolbar() {
        ArrayList<GDToolbarButton> toolbar = super.populateToolbar();

        tbBottom.backgroundColor = "MainToolbarBK";

        // Four buttons are appended after the base toolbar's own, each routed through
        // performAction with its key.
        toolbar.add(new GDToolbarButton(sessionContext(), "GuidingVideos", "%GuidingVideos%", R.drawable.videos, view -> performAction("GuidingVideos")));
        toolbar.add(new GDToolbarButton(sessionContext(), "DayQuality", "%Day%", R.drawable.light4_collections_view_as_list, view -> performAction("DayQuality")));
        toolbar.add(new GDToolbarButton(sessionContext(), "Home", "%Home%", R.drawable.home, view -> performAction("Home")));
        toolbar.add(new GDToolbarButton(sessionContext(), "SelectDate", "%Date%", R.drawable.light4_collections_go_to_today, view -> performAction("SelectDate")));

        return toolbar;
    }

    @Override
    protected ArrayList<GDHelperLabel> buildHelperLabels(String helperName) {
        ArrayList<GDHelperLabel> views = super.buildHelperLabels(helperName);

        // Each helper label anchors a configured text to one of the three main views, with
        // placement given as "key : value" strings.
        views.add(new GDHelperLabel(sessionContext(), dayDescription, "HelperForDayDescription", new String[]{"direction : match", "location : bottomEnd", "anchorTo : border", "horizontalDistance : -300", "verticalDistance : 60"}));
        views.add(new GDHelperLabel(sessionContext(), hourDescription, "HelperForHourDescription", new String[]{"direction : match", "location : topCenter", "anchorTo : border", "horizontalDistance : 0", "verticalDistance : 260"}));
        views.add(new GDHelperLabel(sessionContext(), hoursQualityList, "HelperForHoursQuality", new String[]{"direction : match", "location : topStart", "anchorTo : center", "horizontalDistance : -400", "verticalDistance : 100"}));

        return views;
    }
}
