/*
 * Turns a Gregorian Calendar into Chinese year, month, day and hour pillar combinations by
 * computing an approximate apparent solar longitude and a Julian day. From these it derives the
 * season, an instant within the day where the month pillar changes, and helpers for navigation,
 * comparison and formatting. setDateTime is the entry point: it may check the subscription through
 * the session's date-time factory, clears the combinations and stores the factory-adjusted
 * Calendar. It then runs calculateCombinations and, unless calculateOnlyCombinations is set,
 * calculateMonthChange and then the setAdditionalData hook. calculateMonthChange reads the L_value
 * and month combination left by calculateCombinations, so that order must hold. Related dates are
 * built as new instances through the same factory, carrying over location, subscription and
 * calculation mode.
 */
package com.galvivan.basecomponents;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chinese calendar calculation
 */
public class GDBaseDateTime extends GDObject {

    /**
     * Seconds in one day, 1440 minutes times 60 = 86400.
     */
    static double DaySeconds = 1440. * 60;
    /**
     * Divisor that turns the longitude gaps from getL_Index into the same seconds scale as
     * ctSeconds in calculateMonthChange.
     */
    static double SecondDistance = 1.11529e-05;

    /**
     * Holds the solar longitude from the last calculateCombinations, or -1 before the first one.
     */
    public double getL_value() {
        return L_value;
    }

    /**
     * 1, 2 or 3 after calculateCombinations: the position of the month within its season.
     */
    private int _seasonPower = 0;

    public GDBaseDateTime(GDSessionContext context) {
        super(context);
    }


    /**
     * Combinations
     */


    private GDCombination _combinationYear = null;
    /**
     * These pillar fields are cleared by setDateTime and refilled only by calculateCombinations.
     */
    private GDCombination _combinationMonth = null;
    private GDCombination _combinationDay = null;
    private GDCombination _combinationHour = null;
    private GDSeasonEnum _season = null;

    public GDCombination combinationYear() {
        return _combinationYear;
    }

    public GDCombination combinationMonth() {
        return _combinationMonth;
    }

    public GDCombination combinationDay() {
        return _combinationDay;
    }

    public GDCombination combinationHour() {
        return _combinationHour;
    }

    public GDSeasonEnum season() {
        return _season;
    }

    public int seasonPower() {
        return _seasonPower;
    }


    /**
     * Options
     */

    public GDSubscription subscriptionToValidate;

    /**
     * Used only when setDateTime is called with checkSubscription true, and passed on to every
     * date this object derives through the factory.
     */
    public void setSubscription(GDSubscription subscriptionToValidate) {

        this.subscriptionToValidate = subscriptionToValidate;
    }

    /**
     * Apparent solar longitude in degrees, folded into 0 to 360 by remainder.
     */
    protected double L_value = -1;

    /**
     * Timezone
     */

    public void setTimeZone(TimeZone timeZone) {
        // Needs setDateTime to have run, since _dateTime is null before it. Changing the zone does
        // not recompute the combinations.
        _dateTime.setTimeZone(timeZone);
    }


    /**
     * Reads the zone from the stored Calendar, so it also needs setDateTime to have run first.
     */
    public TimeZone getTimeZone() {
        return _dateTime.getTimeZone();
    }

    /**
     * Date time
     */

    private Calendar _dateTime = null;

    public Calendar dateTime() {
        // Returns the stored Calendar itself. Mutating it changes this object without recomputing
        // any pillar.
        return _dateTime;
    }

    GDDateTimeResolutionEnum _dateTimeResolution;

    public GDDateTimeResolutionEnum dateTimeResolution() {
        return _dateTimeResolution;
    }

    public ArrayList<GDCombination> combinations() {
        // Hour is added only at Hour resolution, so the list has three or four entries in the
        // order year, month, day, hour.
        ArrayList<GDCombination> list = new ArrayList<GDCombination>();
        list.add(combinationYear());
        list.add(combinationMonth());
        list.add(combinationDay());
        if (dateTimeResolution() == GDDateTimeResolutionEnum.Hour) {
            list.add(combinationHour());
        }
        return list;
    }

    public void setDateTime(Calendar dt, GDDateTimeResolutionEnum dateTimeResolution,
                                 GDLocation location, boolean checkSubscription) throws GDException {

        // Checked before any field changes, so a null input leaves the object as it was.
        if (dt == null) {
            throw new GDException(sessionContext, "null date time");
        }

        GDDateTimeFactory dateTimeFactory = sessionContext.datetimeFactory();

        // Runs before the fields are reset. If the factory throws here, the previous combinations
        // remain in place.
        if (checkSubscription && subscriptionToValidate != null) {
            dateTimeFactory.checkSubscription(subscriptionToValidate, dt);
        }

        // otherMonthInDayDT is reset with the combinations so no boundary from an earlier date
        // survives into the new one.
        _combinationHour = null;
        _combinationDay = null;
        _combinationMonth = null;
        _combinationYear = null;
        otherMonthInDayDT = null;

        // The factory's adjusted Calendar, not dt itself, becomes the stored date. Every later
        // step reads from it.
        this._dateTime = dateTimeFactory.adjustDateTime(dt, dateTimeResolution);

        this._dateTimeResolution = dateTimeResolution;
        this.location = location;

        calculateCombinations();

        // In combinations-only mode the month-change flags and setAdditionalData are skipped.
        if (calculateOnlyCombinations) {
            return;
        }

        calculateMonthChange();

        setAdditionalData();
    }

    public boolean monthChangeWithinDay = false;
    public boolean monthChangeFromPreviousHour = false;

    public boolean lastDayOfMonth;

    public GDAnimal newMonthAnimal = null;
    public GDAnimal newYearAnimal = null;

    /**
     * The instant within the day where the month pillar changes, or null if there is none.
     * getOtherMonthInDay builds an object from it.
     */
    private Calendar otherMonthInDayDT = null;

    private void calculateMonthChange() {
        monthChangeWithinDay = false;
        monthChangeFromPreviousHour = false;
        lastDayOfMonth = false;
        newMonthAnimal = null;
        newYearAnimal = null;

        // Seconds after midnight at which the next day begins, as the factory defines it.
        double dayStartSeconds = this.sessionContext.datetimeFactory().startNextDayAtHour().time();

        // Seconds since midnight of the current time. Example: 10:15:20 gives (10 + 0.25) * 3600 +
        // 20 = 36920.
        double ctSeconds = ((double)dateHour() + (double)dateMinute() / 60) * 60;
        ctSeconds *= 60;

        ctSeconds += dateSecond();

        // With a day start at 82800 and now at 36000, ctPrevSeconds is 46800 and ctNextSeconds is
        // 39600.
        double ctNextSeconds = ctSeconds + DaySeconds - dayStartSeconds;
        double ctPrevSeconds = dayStartSeconds - ctSeconds;
        Double seconds = null;

        GDBaseDateTime.GDLIndex lnext =  this.getL_Index(this.L_value);

        // distanceBackward is the gap since the current segment began and distanceForward the gap
        // to its end. Both are scaled here into seconds.
        double nextDistance = lnext.distanceBackward / SecondDistance;
        double prevDistance = lnext.distanceForward / SecondDistance;

        // A positive ctPrevSeconds means now is before the day-start point: a segment end reached
        // before it gives a positive offset. Otherwise a segment start passed within ctNextSeconds
        // gives a negative offset.
        if (ctPrevSeconds  > 0) {
            if (prevDistance <= ctPrevSeconds) {
                seconds = prevDistance;
            }
        }
        else
            if (nextDistance < ctNextSeconds) {
                seconds = -nextDistance;
            }

        if (seconds != null) {
            // Copies the current Calendar and moves it by the signed offset to the boundary
            // instant.
            otherMonthInDayDT = (Calendar)dateTime().clone();

            long numSecs = Math.round(seconds);
            otherMonthInDayDT.add(Calendar.SECOND, (int) numSecs);

            // The boundary passed less than two hours ago. Example: -3600 sets the flag, while
            // -7200 and any positive offset do not.
            if (seconds > -7200 && (seconds < 0)) {
                monthChangeFromPreviousHour = true;
            }
        }
        else {
            // The last-day test runs only for days 2 to 8 of the Gregorian month and is true when
            // the next boundary comes before the following day's start point.
            int dayOfMonth = dateDay();
            if (dayOfMonth >= 2 && dayOfMonth <= 8) {
                lastDayOfMonth = prevDistance < ctPrevSeconds + DaySeconds;
            }
        }

        TimeZone timeZone = getTimeZone();
        Calendar calendar = this._dateTime;
        boolean dst = timeZone.inDaylightTime(calendar.getTime());
        long ms = timeZone.getOffset(calendar.getTimeInMillis());
        // The offset is truncated toward zero to whole hours: +5:30 gives 5 and -3:30 gives -3.
        // dstHours below is 1 only during daylight time.
        int gmt = (int)(ms / 3600.0 / 1000.0);
        double dstHours = dst ? 1 : 0;

        // Splits the time from the day-start point to midnight into h/m/s. Example: a start at
        // 82800 leaves 3600, so hours 1, minutes 0 and seconds 0.
        double secondsLeft = 24. * 60 * 60 - dayStartSeconds;

        double hours = Math.floor(secondsLeft / 3600.0);
        secondsLeft -= hours * 3600;
        double minutes = Math.floor(secondsLeft / 60.0);
        secondsLeft -= minutes * 60;

        int year = dateYear();
        int month = dateMonth();
        int day = dateDay();

        // The negated parts make the converter work at midnight minus that span, which is the
        // day-start point before this date. Its month pillar is compared with the one at the
        // current time.
        GDChineseCombinations afterCombinations = convertGregorianToChinese(year, month, day,
                -hours, -minutes, -secondsLeft, gmt, dstHours);

        GDCombination afterCombinationMonth = afterCombinations.combinationMonth;
        this.monthChangeWithinDay = afterCombinationMonth != null &&
                !afterCombinationMonth.equals(this._combinationMonth);

        // On a change the animals come from the current pillars. The year animal is set only when
        // the Gregorian month is February.
        if (monthChangeWithinDay) {
            this.newMonthAnimal = combinationMonth().getAnimal();

            if (dateMonth() == 2) {
                this.newYearAnimal = combinationYear().getAnimal();
            }
        }
    }

    /**
     * Builds a full Hour-resolution object at the boundary without a subscription check. It
     * returns null when there is no boundary or when the factory throws.
     */
    public GDBaseDateTime getOtherMonthInDay(Class<?> theClass) {
        try {
            return otherMonthInDayDT != null ?sessionContext.datetimeFactory().dateTime(otherMonthInDayDT, GDDateTimeResolutionEnum.Hour,
                    location, false, false, subscriptionToValidate, true, theClass) : null;
        }
        catch (GDException e) {
            return null;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {

        GDBaseDateTime clone = (GDBaseDateTime)super.clone();

        // The clone gets its own Calendar, so a setTimeZone on either object leaves the other as it is.
        clone._dateTime = (Calendar) dateTime().clone();
        clone._dateTimeResolution = dateTimeResolution();

        clone.L_value = getL_value();
        // Each pillar is cloned, so these must be non-null, which holds after setDateTime. The
        // animals, subscription and season are shared by reference.
        clone._combinationYear = (GDCombination)combinationYear().clone();
        clone._combinationMonth = (GDCombination) combinationMonth().clone();
        clone._combinationDay = (GDCombination) combinationDay().clone();
        clone._combinationHour = (GDCombination) combinationHour().clone();
        clone.monthChangeWithinDay = this.monthChangeWithinDay;
        clone.newMonthAnimal = this.newMonthAnimal;
        clone.newYearAnimal = this.newYearAnimal;
        clone.monthChangeFromPreviousHour = this.monthChangeFromPreviousHour;
        clone.lastDayOfMonth = this.lastDayOfMonth;
        if (otherMonthInDayDT != null)
            clone.otherMonthInDayDT = (Calendar) otherMonthInDayDT.clone();
        clone._season = _season;
        clone._seasonPower = _seasonPower;
        clone.isCalculated = isCalculated;
        clone.calculateOnlyCombinations = calculateOnlyCombinations;
        if (location != null)
            clone.location = (GDLocation)location.clone();
        if (_dateElementValues != null)
            clone._dateElementValues = (GDCombinationElements)_dateElementValues.clone();
        clone.subscriptionToValidate = subscriptionToValidate;
        return clone;
    }

    private void calculateCombinations() {

        // Fields are read in the Calendar's own zone, so the converter receives local clock time
        // plus the zone offset.
        int year = this._dateTime.get(Calendar.YEAR);
        int month = this._dateTime.get(Calendar.MONTH) + 1;
        int day = this._dateTime.get(Calendar.DAY_OF_MONTH);
        double hours = dateHour();
        double minutes = dateMinute();
        double seconds = dateSecond();

        TimeZone timeZone = getTimeZone();
        Calendar calendar = this._dateTime;
        boolean dst = timeZone.inDaylightTime(calendar.getTime());
        long ms = timeZone.getOffset(calendar.getTimeInMillis());
        // Same whole-hour truncation as in calculateMonthChange. getOffset already includes
        // daylight time.
        int gmt = (int)(ms / 3600.0 / 1000.0);
        double dstHours = dst ? 1 : 0;

        GDChineseCombinations combinations = convertGregorianToChinese(year, month,
                day, hours, minutes, seconds, gmt, dstHours);

        this._combinationYear = combinations.combinationYear;
        this._combinationMonth = combinations.combinationMonth;
        this._combinationDay = combinations.combinationDay;
        this._combinationHour = combinations.combinationHour;

        this.L_value = combinations.l_value;


        // Month branch values are rotated so that 2 maps to 0. Example: 2 gives Spring with power
        // 1, 4 gives Spring 3, 5 gives Summer 1 and 1 gives shift 11, Winter 3.
        int seasonShift = (this._combinationMonth.getAnimal().getValue() -2 + 12) % 12;

        this._season = GDSeasonEnum.values()[seasonShift/3];
        this._seasonPower = seasonShift % 3 + 1;
        this.isCalculated = true;
    }

    /**
     * Result holder for one conversion: four pillars and the longitude they were based on.
     */
    private static class GDChineseCombinations {

        public GDCombination combinationYear;
        public GDCombination combinationMonth;
        public GDCombination combinationDay;
        public GDCombination combinationHour;
        public double l_value;
    }

    private GDChineseCombinations convertGregorianToChinese(int year, int month,
                                                            int day, double hours, double m, double s, int gmt, double dst) {
        // Local clock time in fractional hours. Example: 13:30:00 gives 13.5.
        double hours_utc = hours + m / 60. + s / 3600.;
        // the Gregorian correction applies only after 1585
        double gregorian = year <= 1585 ? 0.0 : 1.0;
        int monthShift = month - 9;
        double monthSign = monthShift < 0 ? -1.0 : 1.0;
        double yearTerm = -Math.floor((Math.floor((month + 9) / 12.0) + year) * 7.0 / 4.0);
        double centuryTerm = -Math.floor((Math.floor(Math.floor(monthSign * Math.floor(Math.abs(monthShift) / 7.0) + year) / 100.0) + 1.0) * 0.75);
        // Julian day at 0h for the date. Example: 2000-01-01 gives -3500 + (30 + 1 - 15) +
        // 2455028.5 = 2451544.5.
        double julian = yearTerm + (Math.floor(275 * month / 9.0) + day + centuryTerm * gregorian) + (gregorian * 2.0 + 1721027.0 + year * 367.0 - 0.5);
        // Local time moved back one hour in daylight time. Only the day pillar uses it.
        double l_julian_value = (hours_utc - dst) / 24.0 + julian;
        // Julian centuries from J2000 after converting local hours to UT with the whole-hour
        // offset. Example: 2000-01-01 12:00 at offset 0 gives 0.
        double julian_centuries = (julian + (hours_utc - gmt) / 24.0 - 2451545.0) / 36525.0;
        double sun_mean_anomaly = 357.52910 + 35999.05030* julian_centuries - 0.0001559 * julian_centuries * julian_centuries - 0.00000048 * julian_centuries * julian_centuries * julian_centuries;
        double sun_mean_longitude = 280.46645 + 36000.76983 * julian_centuries + 0.0003032 * julian_centuries * julian_centuries;
        // sine arguments are the anomaly, its double and its triple, in radians
        double sun_equation_of_center = (1.914600 - 0.004817 * julian_centuries - 0.000014 * julian_centuries * julian_centuries) * Math.sin(0.017453292519943295 * sun_mean_anomaly)
                + ((0.019993 - 0.000101 * julian_centuries) * Math.sin(0.03490658503988659 * sun_mean_anomaly) + 0.000290 * Math.sin(0.05235987755982989 * sun_mean_anomaly));
        double sun_apparent_longitude = sun_mean_longitude + sun_equation_of_center;
        double l_value = remainder(sun_apparent_longitude, 360.0);
        // In January or February, before longitude 315, the previous year still applies. Example:
        // 2024-01-10 uses 2019, and March 2024 uses 2020.
        int chinazodiacyear = year - (l_value<315 && (1==month || 2==month) ? 5 : 4);
        // Stem index is the year mod 10 and branch index the year mod 12. Example: 2020 gives 0
        // and 4.
        int chinazodiacyearidx0 = chinazodiacyear % 10;
        int chinazodiacyearidx1 = chinazodiacyear % 12;
        // Stem of the year's first month. Example: year stem 0 gives 2, and stem 4 gives (4 + 1) *
        // 2 % 10 = 0.
        int sunterm_chinazodiacmonth = ((chinazodiacyearidx0 % 5) + 1) * 2 % 10;
        GDBaseDateTime.GDLIndex l_idx_values = getL_Index(l_value);
        // The first segment, 315 to 345, gets branch 2. Month stems advance one per segment from
        // the year's first-month stem.
        int chinazodiacmonthidx1 = (l_idx_values.idx + 2) % 12;
        int chinazodiacmonthidx0 = (sunterm_chinazodiacmonth + l_idx_values.idx) % 10;
        // Day stem and branch come straight from the Julian value. Example: 2451544.5 gives stem
        // 2451554 % 10 = 4 and branch floor(4.5 + 0.5) + 1 = 6.
        int chinazodiacjulianidx0 = (((int)(Math.floor(l_julian_value + 9.5)) ) % 10);
        int chinazodiacjulianidx1 = (int)(Math.floor(l_julian_value - Math.floor((l_julian_value + 0.5) / 12.0) * 12.0 + 0.5) + 1.0) % 12;
        int chinazodiachouridx0 = (chinazodiacjulianidx0 % 5) * 2 % 10;
        // From 23:00 the hour stem is shifted by 2, the start value for the next day's stem.
        if (hours_utc >= 23.0) {
            chinazodiachouridx0 += 2;
        }

        // Two-hour branches from 23:00: 23:00 to 00:59 gives 0, 01:00 gives 1, and 22:30 gives 11.
        // remainder also folds the negative hours passed from calculateMonthChange into 0..24.
        int chinazodiachouridx1 = (int)(remainder(hours_utc + 1, 24.0) / 2.0) % 12;
        // The hour stem advances one per branch from the day's base stem. Example: base 2 at
        // branch 7 gives 9.
        int chinazodiachouridx0mod = ((chinazodiachouridx0 + chinazodiachouridx1) % 10);

        GDChineseCombinations combinations = new GDChineseCombinations();

        combinations.combinationHour = GDCombination.create(sessionContext, chinazodiachouridx0mod, chinazodiachouridx1, GDDateTimeResolutionEnum.Hour);

        combinations.combinationDay = GDCombination.create(sessionContext, chinazodiacjulianidx0, chinazodiacjulianidx1, GDDateTimeResolutionEnum.Day);
        combinations.combinationMonth = GDCombination.create(sessionContext, chinazodiacmonthidx0, chinazodiacmonthidx1, GDDateTimeResolutionEnum.Month);
        combinations.combinationYear = GDCombination.create(sessionContext, chinazodiacyearidx0, chinazodiacyearidx1, GDDateTimeResolutionEnum.Year);

        combinations.l_value = l_value;
        return combinations;
    }

    /**
     * Folds into 0 to divisor with both ends kept. Example: -30 becomes 330, 725 becomes 5, and
     * 360 stays 360. Loops run once per multiple of divisor.
     */
    double remainder(double dividend, double divisor) {
        while (dividend < 0.0) {
            dividend += divisor;
        }

        while (dividend > divisor) {
            dividend -= divisor;
        }

        return dividend;
    }

    /**
     * idx is the 30-degree segment, 0 to 11, or -1 when no range matched. The two distances are
     * degrees to the segment's start and end.
     */
    public static class GDLIndex {

        public int idx;
        public double distanceBackward;
        public double distanceForward;
    }

    /**
     * Twelve segments of 30 degrees start at 315, and segment 1 wraps through 0. Every value from
     * 0 to 360 lands in exactly one of them.
     */
    public GDBaseDateTime.GDLIndex getL_Index(double l_value) {
        double limit = 0.0D;
        double dist = 0.0D;
        GDBaseDateTime.GDLIndex l_idx_values = new GDBaseDateTime.GDLIndex();
        l_idx_values.idx = -1;
        if (l_value >= 315.0D && l_value < 345.0D) {
            l_idx_values.idx = 0;
            limit = 345.0D;
            dist = 315.0D;
        }

        if (l_value >= 345.0D || l_value < 15.0D) {
            l_idx_values.idx = 1;
            limit = 15.0D;
            dist = 345.0D;
        }

        if (l_value >= 15.0D && l_value < 45.0D) {
            l_idx_values.idx = 2;
            limit = 45.0D;
            dist = 15.0D;
        }

        if (l_value >= 45.0D && l_value < 75.0D) {
            l_idx_values.idx = 3;
            limit = 75.0D;
            dist = 45.0D;
        }

        if (l_value >= 75.0D && l_value < 105.0D) {
            l_idx_values.idx = 4;
            limit = 105.0D;
            dist = 75.0D;
        }

        if (l_value >= 105.0D && l_value < 135.0D) {
            l_idx_values.idx = 5;
            limit = 135.0D;
            dist = 105.0D;
        }

        if (l_value >= 135.0D && l_value < 165.0D) {
            l_idx_values.idx = 6;
            limit = 165.0D;
            dist = 135.0D;
        }

        if (l_value >= 165.0D && l_value < 195.0D) {
            l_idx_values.idx = 7;
            limit = 195.0D;
            dist = 165.0D;
        }

        if (l_value >= 195.0D && l_value < 225.0D) {
            l_idx_values.idx = 8;
            limit = 225.0D;
            dist = 195.0D;
        }

        if (l_value >= 225.0D && l_value < 255.0D) {
            l_idx_values.idx = 9;
            limit = 255.0D;
            dist = 225.0D;
        }

        if (l_value >= 255.0D && l_value < 285.0D) {
            l_idx_values.idx = 10;
            limit = 285.0D;
            dist = 255.0D;
        }

        if (l_value >= 285.0D && l_value < 315.0D) {
            l_idx_values.idx = 11;
            limit = 315.0D;
            dist = 285.0D;
        }

        // The 1e-7 keeps a distance above zero on a boundary. Example: l_value 15 gives backward
        // 1e-7.
        l_idx_values.distanceBackward = l_value - dist + 0.0000001;

        // Only segment 1 below 15 degrees goes negative here. Example: 10 - 345 = -335, plus 360 =
        // 25.
        if (l_idx_values.distanceBackward < 0) {
            l_idx_values.distanceBackward += 360.;
        }

        l_idx_values.distanceForward = limit - l_value + 0.0000001;

        // Only segment 1 from 345 degrees on can go negative here. Example: 15 - 350 = -335, plus
        // 360 = 25.
        if (l_idx_values.distanceForward < 0) {
            l_idx_values.distanceForward += 360.;
        }

        return l_idx_values;
    }

    /**
     * Location
     */

    public GDLocation location = null;

    @Override
    public void setShowGeneralValue(boolean showGeneralValue) {

        // Passed on to each pillar that exists, so before any calculation only the base object is
        // updated.
        super.setShowGeneralValue(showGeneralValue);

        if (_combinationYear != null) {
            _combinationYear.setShowGeneralValue(showGeneralValue);
        }
        if (_combinationMonth != null) {
            _combinationMonth.setShowGeneralValue(showGeneralValue);
        }
        if (_combinationDay != null) {
            _combinationDay.setShowGeneralValue(showGeneralValue);
        }
        if (_combinationHour != null) {
            _combinationHour.setShowGeneralValue(showGeneralValue);
        }
    }

    public GDBaseDateTime dateTimeWithDaysInterval(int daysAddition, GDDateTimeResolutionEnum resolution,
                                                      boolean checkSubscription) throws GDException {

        // Works on a copy. Calendar.DATE rolls across month and year ends and keeps the clock
        // time.
        Calendar dt = (Calendar)_dateTime.clone();
        dt.add(Calendar.DATE, daysAddition);

        // The new object keeps this one's location, subscription and combinations-only mode. Only
        // the subscription check is left to the caller.
        GDBaseDateTime dateTime = sessionContext.datetimeFactory().dateTime(dt, resolution, this.location,
                this.calculateOnlyCombinations, checkSubscription, this.subscriptionToValidate, true, this.getClass());

        return dateTime;
    }

    public boolean isEqualToDate(Calendar calendar) {

        if (calendar == null) {
            sessionContext.LogError("isEqualToDate: compared date is null");
            return false;
        }

        String datePattern = "";
        // Day compares year, month and day, and Hour adds the hour of day. Both sides go through
        // the same formatter.
        switch (_dateTimeResolution) {
            case Year:
                break;
            case Month:
                break;
            case Day:
                datePattern = "yyyy/MM/dd";
                break;
            case Hour:
                datePattern = "yyyy/MM/dd HH";
                break;
        }

        String otherElement = configurations().stringFromDate(_dateTime, datePattern);
        String otherCompareToElement = configurations().stringFromDate(calendar, datePattern);

        return otherElement.equals(otherCompareToElement);
    }

    public boolean isEqualToNow() {
        // Compares with the configuration's current date at this object's resolution.
        Calendar now = configurations().today();
        return isEqualToDate(now);
    }

    /**
     * Called last in setDateTime and skipped in combinations-only mode. Subclasses override it to
     * fill extra data.
     */
    protected void setAdditionalData() throws GDException {

    }

    public int dateYear() {
        return _dateTime.get(Calendar.YEAR);
    }

    public int dateMonth() {
        // Calendar months are 0-based, so 1 is added. All these getters read in the Calendar's
        // zone.
        return _dateTime.get(Calendar.MONTH) + 1;
    }

    public int dateDay() {
        return _dateTime.get(Calendar.DAY_OF_MONTH);
    }

    public int dateHour() {
        return _dateTime.get(Calendar.HOUR_OF_DAY);
    }

    public int dateMinute() {
        return _dateTime.get(Calendar.MINUTE);
    }

    public int dateSecond() {
        return _dateTime.get(Calendar.SECOND);
    }

    public int dateDayofWeek() {
        return _dateTime.get(Calendar.DAY_OF_WEEK);
    }

    public String dateDescription(String dateFormatString, int dateStyle, int timeStyle) {

        // Passes the Calendar's zone so the text matches the fields used for the pillars.
        return configurations().stringFromDate(_dateTime, dateFormatString, dateStyle, timeStyle, getTimeZone());
    }

    public String dateDescription(String dateFormatString, int dateStyle) {

        return dateDescription(dateFormatString, dateStyle, -1);
    }

    public String dateDescription() {

        String description;

        // Only Day and Hour have formats. Year and Month return a text naming the resolution
        // instead of throwing.
        switch (dateTimeResolution()) {
            case Day:
                description = dateDescription("DAY", -1, -1);
                break;
            case Hour:
                description = dateDescription("FULL", -1, -1);
                break;
            default:
                description = "Bad resolution " + dateTimeResolution();
                break;

        }

        return description;
    }

    public enum GDChangeDateTypeEnum {

        NextYear,
        PrevYear,
        NextMonth,
        PrevMonth,
        NextDay,
        PrevDay,
        NextHour,
        PrevHour
    }

    public Calendar calcChangedDateTime(GDChangeDateTypeEnum dateType) {

        // Works on a copy. Calendar.add clamps the day, so January 31 plus one month gives the
        // last day of February.
        Calendar dt = (Calendar)_dateTime.clone();

        switch (dateType) {
            case NextYear:
                dt.add(Calendar.YEAR, 1);
                break;
            case PrevYear:
                dt.add(Calendar.YEAR, -1);
                break;
            case NextMonth:
                dt.add(Calendar.MONTH, 1);
                break;
            case PrevMonth:
                dt.add(Calendar.MONTH, -1);
                break;
            case NextDay:
                dt.add(Calendar.DATE, 1);
                break;
            case PrevDay:
                dt.add(Calendar.DATE, -1);
                break;
            case NextHour:
                dt.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case PrevHour:
                dt.add(Calendar.HOUR_OF_DAY, -1);
                break;
            // Every constant has a case, so this is reached only if a constant is added without a
            // matching case. It returns null.
            default:
                dt = null;
                break;
        }

        return dt;
    }

    public GDBaseDateTime changeDateTime(GDChangeDateTypeEnum dateType) throws GDException {

        Calendar dt = calcChangedDateTime(dateType);

        // Always asks the factory for a subscription check. Resolution, location and mode carry
        // over.
        GDBaseDateTime calendarDate = (GDBaseDateTime)
                this.sessionContext.datetimeFactory().dateTime(
                        dt,
                        _dateTimeResolution,
                        location,
                        calculateOnlyCombinations,
                        true,
                        subscriptionToValidate, true, getClass());

        return calendarDate;
    }

    @Override
    public boolean isValid() {

        if (_combinationYear == null || !_combinationYear.isValid() ||
                _combinationMonth == null || !_combinationMonth.isValid() ||
                _combinationDay == null || !_combinationDay.isValid()) {
            return false;
        }
        // The hour pillar counts only at Hour resolution and only when present, so a null hour
        // there does not fail the check.
        if (_dateTimeResolution == GDDateTimeResolutionEnum.Hour && _combinationHour != null) {
            return _combinationHour.isValid();
        }

        return true;
    }


    /**
     * Set at the end of calculateCombinations and copied by clone.
     */
    private boolean isCalculated = false;

    /**
     * When true, setDateTime stops after the combinations. The value is passed on to each date
     * built by dateTimeWithDaysInterval and changeDateTime.
     */
    boolean calculateOnlyCombinations = false;

    GDCombinationElements _dateElementValues = null;

    public GDCombinationElements dateElementValues() {
        // Computed on the first call and reused afterwards.
        if (_dateElementValues == null) {
            _dateElementValues = getCombinationElementSummary();
        }
        return _dateElementValues;
    }
    
    public GDCombinationElements getCombinationElementSummary() {

        // add value for combination element
        GDCombinationElements elementValues = this.combinationYear().getCombinationElementSummary();

        elementValues.setValues(this.combinationMonth().getCombinationElementSummary(), true);
        elementValues.setValues(this.combinationDay().getCombinationElementSummary(), true);

        if (this._dateTimeResolution == GDDateTimeResolutionEnum.Hour) {
            elementValues.setValues(this.combinationHour().getCombinationElementSummary(), true);
        }

        return elementValues;
    }

    public GDCombinationElements getCombinationElementWeight(Double[] values) {

        // add value for combination element
        GDCombinationElements elementValues = this.combinationYear().getCombinationElementWeight(1, values);
        elementValues.addValues(this.combinationMonth().getCombinationElementWeight(2, values));
        elementValues.addValues(this.combinationDay().getCombinationElementWeight(1, values));

        if (this._dateTimeResolution == GDDateTimeResolutionEnum.Hour) {
            elementValues.addValues(this.combinationHour().getCombinationElementWeight(1, values));
        }

        return elementValues;
    }

    @Override
    public String toString() {

        String string = "";
        // Year and Month give an empty string. Day and Hour give epoch milliseconds, a tag and the
        // description.
        switch (_dateTimeResolution) {
            case Year:
                break;
            case Month:
                break;
            case Day:
                string = _dateTime.getTimeInMillis() + "/DAY/" + dateDescription();
                break;
            case Hour:
                string = _dateTime.getTimeInMillis() + "/HOUR/" + dateDescription();
                break;
        }

        return string;
    }

    /**
     * Steps one day at a time while the year or month pillar value still equals this one's, and
     * returns the last matching date. At day or hour resolution that is this date itself. Each
     * step goes through the factory with a subscription check and may throw.
     */
    public GDBaseDateTime firstLastDate(GDDateTimeResolutionEnum resolution, boolean first) throws GDException {

        try {
            GDBaseDateTime dateTime = (GDBaseDateTime) this.clone();
            GDBaseDateTime newDateTime = (GDBaseDateTime) this.clone();
            // Each step asks changeDateTime for the neighbouring day. dateTime keeps the last
            // clone whose pillar value still matched.
            while (newDateTime != null) {

                if (resolution == GDDateTimeResolutionEnum.Year) {
                    if (newDateTime.combinationYear() == null || newDateTime.combinationYear().getValue() != combinationYear().getValue())
                        break;
                }
                else if (resolution == GDDateTimeResolutionEnum.Month) {
                    if (newDateTime.combinationMonth() == null || newDateTime.combinationMonth().getValue() != combinationMonth().getValue())
                        break;
                }
                else
                    break;

                dateTime = (GDBaseDateTime) newDateTime.clone();
                if (first) {
                    newDateTime = newDateTime.changeDateTime(GDChangeDateTypeEnum.PrevDay);
                } else {
                    newDateTime = newDateTime.changeDateTime(GDChangeDateTypeEnum.NextDay);
                }
            }

            // For Day and Hour the loop exits at once, so this checks this object's own clone.
            if (newDateTime == null || newDateTime.combinationYear() == null || newDateTime.combinationMonth() == null) {
                sessionContext.LogError("firstLastDate: newDate is null. this = " + this.dateDescription());
                throw new GDException(this.sessionContext, "newDate is null");
            }

            return dateTime;
        }
        catch ( CloneNotSupportedException e) {
            throw new GDException(this.sessionContext, e.getLocalizedMessage());
        }
    }

    public String dateRange(GDDateTimeResolutionEnum resolution, String format) {

        String range = format;

        try {

            GDBaseDateTime firstDate= this.firstLastDate(resolution, true);
            GDBaseDateTime lastDate = this.firstLastDate(resolution, false);

            // The midpoint picks the Gregorian label for a Chinese period. Example: 22 January to
            // 19 February gives 5 February, hence February.
            long meanTime = (firstDate.dateTime().getTimeInMillis() + lastDate.dateTime().getTimeInMillis()) / 2;
            Calendar calendar = (Calendar)this.dateTime().clone();
            calendar.setTimeInMillis(meanTime);

            switch (resolution) {
                case Year:
                    range = range.replace("%DATE%", configurations().stringFromDate(calendar, "yyyy", 0));
                    break;
                case Month:
                    range = range.replace("%DATE%", configurations().stringFromDate(calendar, "MMMM yyyy", 0));
                    break;
                case Day:
                    break;
                default:
                    break;
            }

            // %FIRSTDATE% and %LASTDATE% are filled at every resolution. Any GDException turns the
            // whole result into "ERROR".
            range = range.replace("%FIRSTDATE%", firstDate.dateDescription(null, 3, -1));
            range = range.replace("%LASTDATE%", lastDate.dateDescription(null, 3, -1));
        } catch (GDException e) {
            this.sessionContext.LogError(e);
            return "ERROR";
        }

        return range;
    }

    @Override
    public JSONObject toJson() {

        JSONObject object = null;

        try {
            object = new JSONObject();

            object.put("date", this.dateDescription());
            object.put("resolution", this.dateTimeResolution());
            object.put("timeZone", this.getTimeZone().getID());

            // Each pillar is stored under its resolution name, for example Year or Hour, next to
            // the date, resolution and zone ID.
            for (GDCombination combination : this.combinations()) {
                JSONObject combinationObject = combination.toJson();
                object.put(combination.getResolution().toString(), combinationObject);
            }

            GDCombinationElements elements = this.getCombinationElementSummary();

            JSONArray singleElements = elements.toJson();

            object.put("combinationElements", singleElements);

            if (this.location != null) {

                JSONObject locationObject = this.location.toJson();
                object.put("location", locationObject);
            }

        } catch (JSONException e) {

            this.sessionContext.LogError(e);
            // A JSON error is logged and yields null rather than a partial object.
            return null;
        }

        return object;
    }

    public enum GDDateTimeDescriptionEnum {
        Year,
        Month,
        DayFull,
        DayShort,
        Day,
        Hour,
        HourFull,
    }

    public enum GDDateTimeResolutionEnum {

        Year,
        Month,
        Day,
        Hour,
        Total;

        @Override
        public String toString() {

            return name();
        }

        public String toCode() {

            // First letter of the name, giving Y, M, D, H and T, all distinct.
            return name().substring(0, 1);
        }
    }

    public enum GDSeasonEnum {

        /**
         * Order matters: calculateCombinations indexes these by seasonShift / 3.
         */
        Spring,
        Summer,
        Autumn,
        Winter
    }

}
