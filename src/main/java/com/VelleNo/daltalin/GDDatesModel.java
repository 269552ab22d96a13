/*
 * Keeps the calendar state behind the date screens: one active day, a month grid of day cells
 * around it and twelve two-hour slots of that day, with one slot selected. setActiveDate is the
 * central path: it checks the new date against the subscription, rebuilds the month grid through
 * calculateMonth, rebuilds the hour slots and selects the current one through setSelectedHour.
 * Navigation methods compute a neighbouring date and pass it back into setActiveDate. Registered
 * listeners are told of each change through a GDTimer started with zero delay, keyed by
 * "setActiveDate" or "setSelectedHour".
 */
package com.VelleNo.daltalin;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.galvivan.basecomponents.GDAnimal;
import com.galvivan.basecomponents.GDBase;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDDateTimeFactory;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDOnCompletionHandler;
import com.galvivan.basecomponents.GDSubscription;
import com.galvivan.basecomponents.GDTimer;
import com.daltalin.basecomponents.GDDateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GDDatesModel extends GDBase {

    /**
     * The day every view is built around; null until setActiveDate succeeds, so the constructor
     * leaves it null while configurations are not ready.
     */
    public GDDateTime activeGDDate = null;
    public GDDateTime activeGDHour = null;
    /**
     * Rows in the month grid, recomputed by calculateMonth from the cells it adds.
     */
    public int numberOfWeeks = 5;
    public int numberOfHours = 12;
    public boolean monthViewDayDescriptionEmphasized = false;
    public enum GDDayState {
        selected, today, regular, differentMonth
    }
    /**
     * One grid cell or hour slot: a date paired with the state it is drawn in.
     */
    public class GDDateTimeObject {
        GDDateTime dateTime;
        GDDayState state;
    }

    /**
     * Index into hours of the selected slot; setSelectedHour resets the slot at this index before
     * moving it.
     */
    public int selectedHourIndex = 0;
    public int currentHourIndex = 0;

    /**
     * The real date, not the active date, at the last successful setActiveDate; reactivate uses it
     * to reset only once per calendar day.
     */
    public Calendar lastActivatedDate = null;
    private int currentMonthValue = -1;
    /**
     * Position of activeGDDate inside days, set by calculateMonth.
     */
    private int selectedDayIndex = 0;

    /**
     * Keyed so that registering again under the same key replaces the earlier listener.
     */
    protected HashMap<String, GDOnCompletionHandler> listeners = new HashMap<>();

    public ArrayList<GDDateTimeObject> days = new ArrayList<>();
    public ArrayList<GDDateTimeObject> hours = new ArrayList<>();

    /**
     * Sets today as the active date when configurations are already ready; otherwise the model
     * stays empty until a later reactivate.
     */
    public GDDatesModel(GDDaltaLinSessionContext aSessionContext) {
        super(aSessionContext);

        reactivate(null);
    }

    public GDDaltaLinSessionContext gdSessionContext() { return (GDDaltaLinSessionContext)sessionContext; }
    public GDSubscription mainAppSubscription() { return gdSessionContext().mainAppSubscription; }

    public void setListener(String key, GDOnCompletionHandler listener)
    {
        listeners.put(key, listener);
    }

    public void clearListener(String key)
    {
        listeners.remove(key);
    }

    /**
     * Does nothing unless configurations are ready and no date was activated today; the handler is
     * only called when the reset to today actually ran.
     */
    public void reactivate(GDOnCompletionHandler completionHandler)
    {
        if (sessionContext.isConfigurationsReady() && !isLastActivatedDateToday())
        {
            // Set current time. Need to do this only once in a day.
            setActiveDate(null);
            if (completionHandler != null)
                completionHandler.onCompletion(null);
        }
    }

    private boolean isLastActivatedDateToday()
    {
        // Compares the two dates as "DAY" strings, so times within the same day count as equal.
        if (lastActivatedDate != null)
            return configurations().stringFromDate(lastActivatedDate, "DAY").equals(configurations().stringFromDate(configurations().today(), "DAY"));
        else
            return false;
    }

    public int firstDayOfWeek()
    {
        return configurations().today().getFirstDayOfWeek();
    }

    /**
     * Forces the month grid to be rebuilt, so even the same date is processed again in full.
     */
    public void setActiveDate(GDDateTime newActiveGDDate) {

        setActiveDate(newActiveGDDate, true);
    }

    public void setActiveDate(GDDateTime newActiveGDDate, Boolean forceCalculateMonth) {

        // Only the two-argument call with false skips a date equal to the current one.
        if (activeGDDate != null && newActiveGDDate != null && newActiveGDDate.isEqualToDate(activeGDDate.dateTime()) && forceCalculateMonth == false)
            return;


        // A null date means today, clamped to the subscription's expiration date when today is
        // past it; a GDException leaves it null for the check below.
        if (newActiveGDDate == null) {
            try {
                Calendar calDateToSet = sessionContext.getConfigurations().today();
                if (mainAppSubscription() != null && calDateToSet.after(mainAppSubscription().subscriptionExpirationDate()))
                    calDateToSet = mainAppSubscription().subscriptionExpirationDate();
                newActiveGDDate = GDDateTime.dateTime(gdSessionContext(), calDateToSet, GDBaseDateTime.GDDateTimeResolutionEnum.Day, null, false, mainAppSubscription());

            } catch (GDException e) {
            }
        }
        else if (newActiveGDDate.subscriptionToValidate == null)
        {
            // A given date must carry the subscription it is checked against; without one the
            // state stays unchanged.
            gdSessionContext().LogError("New ActiveGDDate is no subscription");
            return;
        }
        else
        {
            try
            {
                // A GDException here means the date is outside the subscription; it returns
                // silently and keeps the old state.
                sessionContext.datetimeFactory().checkSubscription(newActiveGDDate.subscriptionToValidate, newActiveGDDate.dateTime());
            } catch (GDException e)
            {
                return;
            }
        }

        if (newActiveGDDate == null)
        {
            gdSessionContext().LogError("Failed setting an active date");
            gdSessionContext().showMessage("Failed setting an active date", "Bad active date");
            return;
        }

        // Saved before calculateMonth overwrites selectedDayIndex, so the old cell's state can be
        // restored.
        int oldSelectedDayIndex = selectedDayIndex;

        // The grid is rebuilt on the first date, on a change of year or month, or when forced.
        boolean newMonth = (activeGDDate == null || activeGDDate.dateYear() != newActiveGDDate.dateYear() || activeGDDate.dateMonth() != newActiveGDDate.dateMonth() || forceCalculateMonth);

        activeGDDate = newActiveGDDate;
        lastActivatedDate = configurations().today();

        // With newMonth false calculateMonth keeps the existing cells and only recomputes
        // selectedDayIndex.
        calculateMonth(newMonth);

        if (!newMonth) {
            // activeGDDate is already the new date, so dayState no longer returns selected for the
            // old cell and gives it today, regular or differentMonth instead.
            days.get(oldSelectedDayIndex).state = dayState(days.get(oldSelectedDayIndex).dateTime);
            days.get(selectedDayIndex).state = GDDayState.selected;
        }

        int newMonthValue = activeGDDate.combinationMonth().getValue();
        if (newMonth || (newMonthValue != currentMonthValue)) {
            currentMonthValue = newMonthValue;
        }

        // Each slot is placed by hour() at an offset of 2i+1 hours from the start of the day, so
        // the twelve slots cover 24 hours.
        Calendar calTemp = activeGDDate.startOfDay().dateTime();
        hours = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            GDDateTime gdTemp = hour(calTemp, i);

            GDDateTimeObject newDate = new GDDateTimeObject();
            newDate.dateTime = gdTemp;
            newDate.state = GDDayState.regular;
            hours.add(newDate);
        }

        // Hours elapsed since the start of the day, wrapped into 0..23 and halved into a slot.
        // Example: now 14, day starting at 23 gives (14-23+24)%24 = 15, slot 7.
        currentHourIndex = ((configurations().today().get(Calendar.HOUR_OF_DAY) - activeGDDate.startOfDay().dateHour() + 24) % 24) / 2;

        setSelectedHour(currentHourIndex);

        // Listeners are notified from a timer started with delay 0 rather than called directly,
        // and the event is logged with the date context.
        GDTimer.timer(sessionContext, 0, (gdTimer) -> {
            gdSessionContext().logEvent("ShowDate", context());

            for (GDOnCompletionHandler listener: listeners.values()) {
                listener.onCompletion("setActiveDate");
            }
        }).start();
    }

    public void refresh() {

        // Goes through the one-argument overload, so the grid is rebuilt; a null active date
        // becomes today.
        setActiveDate(activeGDDate);
    }

    public enum GDChangeDateMoveTypeEnum {
        HourLeftMove, HourRightMove, DayLeftMove, DayRightMove, MonthLeftMove, MonthRightMove, YearLeftMove, YearRightMove
    }

    public void changeDay(GDChangeDateMoveTypeEnum changeDateMoveType) {

        // Left and right are on-screen directions: under "LTR" left means earlier, under any other
        // direction the mapping is reversed.
        String textDirection = configurations().getTextDirection();
        GDBaseDateTime.GDChangeDateTypeEnum changeDateType;
        switch (changeDateMoveType) {
            case DayLeftMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevDay;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextDay;
                break;
            case DayRightMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextDay;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevDay;
                break;
            case MonthLeftMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevMonth;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextMonth;
                break;
            case MonthRightMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextMonth;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevMonth;
                break;
            case YearLeftMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevYear;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextYear;
                break;
            case YearRightMove:
                if (textDirection.equals("LTR"))
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.NextYear;
                else
                    changeDateType = GDBaseDateTime.GDChangeDateTypeEnum.PrevYear;
                break;
            default:
                // Hour moves fall through here and change nothing.
                return;
        }

        changeActiveDate(changeDateType);
    }

    /**
     * Moves the active date by one step; a step outside the subscription fails quietly, other
     * errors are logged, and the old date is kept in both cases.
     */
    public void changeActiveDate(GDBaseDateTime.GDChangeDateTypeEnum changeDateType) {

        if (activeGDDate == null) {
            gdSessionContext().LogError("Can't change empty date");
            return;
        }

        try {
            GDDateTime tempDate = (GDDateTime) activeGDDate.changeDateTime(changeDateType);
            setActiveDate(tempDate);
        } catch (GDException e) {
            // The active date stays unchanged on any error; only a date out of subscription skips
            // the log.
            if (e.errorCode != GDDateTimeFactory.DATE_OUT_OF_SUBSCRIPTION)
                gdSessionContext().LogError("Failed changing date. Type: " + changeDateType + ". Error: " + e.getMessage());
        }
    }

    public void setSelectedHour(int idx) {

        // An index outside the current slots is ignored and the selection is left as it was.
        if (idx < 0 || idx >= hours.size()) {
            return;
        }

        if (selectedHourIndex < hours.size())
            hours.get(selectedHourIndex).state = GDDayState.regular;

        GDDateTimeObject objTemp = hours.get(idx);

        objTemp.state = GDDayState.selected;

        activeGDHour = objTemp.dateTime;
        selectedHourIndex = idx;

        GDTimer.timer(sessionContext, 0, (gdTimer) -> {
            for (GDOnCompletionHandler listener: listeners.values()) {
                listener.onCompletion("setSelectedHour");
            }
        }).start();
    }

    /**
     * Builds the hour-resolution date for a slot at 2*hour+1 hours after calDate, e.g. slot 3 is 7
     * hours later; returns null on a GDException.
     */
    protected GDDateTime hour(Calendar calDate, int hour) {

        int hourToAdd = (hour * 2) + 1;

        try {
            // Cloned so the caller's start-of-day calendar is not moved.
            Calendar calTemp = (Calendar) calDate.clone();
            calTemp.add(Calendar.HOUR_OF_DAY, hourToAdd);

            GDDateTime dateTemp = GDDateTime.dateTime(sessionContext, calTemp, GDBaseDateTime.GDDateTimeResolutionEnum.Hour, null, false, null);
            // The slot's hour quality is given the day's first hour from the same date.
            if (dateTemp != null && dateTemp.hourQuality != null)
                dateTemp.hourQuality.setFirstHour(dateTemp.firstHourOfDay());
            return dateTemp;
        } catch (GDException e) {
        }

        return null;
    }

    /**
     * Recomputes selectedDayIndex every time, and rebuilds days only for a new month, starting on
     * the configured first day of the week.
     */
    protected void calculateMonth(Boolean newMonth) {

        if (activeGDDate == null)
            return;

        int monthIndex = activeGDDate.dateMonth();
        int dayIndex = activeGDDate.dateDay();

        int daysInWeek = 7;
        // Weekday offset of the first day of the active month
        int daysBefore = (activeGDDate.dateDayofWeek() - 1 - (dayIndex-1) + 7*5) % 7;

        // Turns getFirstDayOfWeek's 1..7 into an offset 0..6.
        int firstDayOfWeekDiff = firstDayOfWeek() - 1;

        if (newMonth) {
            try {

                        days = new ArrayList<GDDateTimeObject>();

                        // Steps back to day 1 and then over the leading cells from the previous
                        // month. Example: day 10, daysBefore 0, weeks starting on value 2:
                        // (0-1+7)%7 = 6 leading cells, interval -(10+6-1) = -15.
                        GDDateTime dateTemp = (GDDateTime)activeGDDate.dateTimeWithDaysInterval(-(dayIndex+(daysBefore-firstDayOfWeekDiff+7)%7-1), GDBaseDateTime.GDDateTimeResolutionEnum.Day, false);

                        int firstIndex = -1;
                        int lastIndex = -1;
                        // At most six weeks; after the month has started, the loop stops on the
                        // first row that starts outside it, so the grid always ends on a complete
                        // week.
                        for (int i=0; i < daysInWeek*6; i++) {

                            int tempMonth = dateTemp.dateMonth();

                            if (firstIndex == -1 && tempMonth == monthIndex) {
                                firstIndex = i;
                            }

                            if (firstIndex > -1 && tempMonth != monthIndex && i % daysInWeek == 0)
                                break;

                            GDDateTimeObject objTemp = new GDDateTimeObject();

                            objTemp.dateTime = dateTemp;
                            objTemp.state = dayState(dateTemp);

                            days.add(objTemp);

                            dateTemp = (GDDateTime) dateTemp.dateTimeWithDaysInterval(1, GDBaseDateTime.GDDateTimeResolutionEnum.Day, false);

                            lastIndex = i;
                        }

                // Row count from the last cell index: 35 cells end at 34, giving 33/7+1 = 5; 42
                // cells give 6. A GDException leaves the grid partly built and this value
                // unchanged.
                numberOfWeeks = (((lastIndex-1)/daysInWeek)+1);
            } catch (GDException e) {
            }
        }

        // Leading cells plus the day's offset in its month; in the example above 6+10-1 = 15.
        selectedDayIndex = (daysBefore-firstDayOfWeekDiff+7)%7+dayIndex-1;
    }

    /**
     * Precedence is selected, then today, then differentMonth, otherwise regular; a null date is
     * regular.
     */
    protected GDDayState dayState(GDDateTime dateTime) {

        GDDayState returnValue = GDDayState.regular;

        if (dateTime != null)
        {
            if (dateTime.isEqualToDate(activeGDDate.dateTime()))
                returnValue = GDDayState.selected;
            else if (dateTime.isEqualToNow())
                returnValue = GDDayState.today;
            else if (dateTime.dateMonth() != activeGDDate.dateMonth())
                returnValue = GDDayState.differentMonth;
        }

        return returnValue;
    }

    /**
     * Moves the active date by one step; any GDException or null result leaves the date unchanged
     * without logging.
     */
    public void changeActiveDateTime(GDBaseDateTime.GDChangeDateTypeEnum changeDateType) {

        GDDateTime tempDate = null;
        try {
            tempDate = (GDDateTime) activeGDDate.changeDateTime(changeDateType);
            if (tempDate != null)
                setActiveDate(tempDate);

        } catch (GDException e) {
        }
    }

    protected String calcDateStr(Calendar calDate)
    {
        return configurations().stringFromDate(calDate, "DAY");
    }

    /**
     * JSON attached to the "ShowDate" log event.
     */
    protected String context() {
        JSONObject json = new JSONObject();

        try {
            if (activeGDDate != null)
                json.put("Date", activeGDDate.dateDescription(null, 3));
            else
                json.put("Date", "No date selected");

        } catch (JSONException e) { }

        return json.toString();
    }

    /**
     * Returns "Error" while configurations are not ready, otherwise a localized valid or expired
     * label followed by the expiration date.
     */
    public String subscriptionStatus() {

        if (!sessionContext.isConfigurationsReady())
            return "Error";

        String strExpiry = sessionContext.getConfigurations().stringFromDate(mainAppSubscription().subscriptionExpirationDate());
        if (mainAppSubscription().isSubscriptionValid())
            return sessionContext.getLanguageString("SubscriptionExpiration") + " " + strExpiry;
        else
            return sessionContext.getLanguageString("SubscriptionExpired") + " " + strExpiry;
    }

    /**
     * A null date falls back to the active date; a resolution with no matching case leaves animal
     * null, so the call returns false.
     */
    public boolean setAnimalImage(GDDateTime gdDateTime, GDBaseDateTime.GDDateTimeResolutionEnum resolution, ImageView im) {

        if (gdDateTime == null)
            gdDateTime = activeGDDate;
        GDAnimal animal = null;
        switch (resolution) {
            case Year:
                animal = gdDateTime.combinationYear().getAnimal();
                break;
            case Month:
                animal = gdDateTime.combinationMonth().getAnimal();
                break;
            case Day:
                animal = gdDateTime.combinationDay().getAnimal();
                break;
            case Hour:
                animal = gdDateTime.combinationHour().getAnimal();
                break;
        }

        return setAnimalImage(animal, im);
    }

    /**
     * Loads the animal's image from the "animals/" asset folder; returns false for no animal, an
     * error name or a missing asset, and true once the image is set.
     */
    public boolean setAnimalImage(GDAnimal animal, ImageView im) {

        if (animal == null)
            return false;

        String strAnimalName = animal.getImageName();

        if (GDConfigurations.isError(strAnimalName))
            return false;

        try {
            AssetManager assetManager = im.getContext().getAssets();

            InputStream istr;

            istr = assetManager.open("animals/" + strAnimalName);
            Drawable d = Drawable.createFromStream(istr, null);
            istr.close();

            im.setImageDrawable(d);

            return true;
        } catch (IOException e) {
            gdSessionContext().LogError("Image " + strAnimalName + " wasn't found.");
            return false;
        }
    }
}
