/*
 * Extends the base calendar date time with day quality, day clarity and, at hour resolution, hour
 * quality objects, which setAdditionalData computes from the base's combination month, day and
 * hour values. The static factory methods pass GDDateTime.class to the session's date time
 * factory, so it builds this subclass. description and dateQualityDescription read the quality
 * objects, so they rely on setAdditionalData having run; hourQuality stays null unless the
 * resolution is Hour. The special day types form one static table shared by all instances, filled
 * by buildSpecialDayTypes and cleared by refresh.
 */
package com.daltalin.basecomponents;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import com.VelleNo.daltalin.GDActivityType;
import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.galvivan.basecomponents.GDBaseDateTime;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDLocation;
import com.galvivan.basecomponents.GDSessionContext;
import com.galvivan.basecomponents.GDSubscription;

/**
 * Adds the day and hour qualities, the descriptions and the special days to the calendar
 * calculation. Instances come only from the date time factory.
 */
public class GDDateTime extends GDBaseDateTime
    {
    /**
     * Built on first use from the General SpecialDayTypes group, keyed by id (e.g. SD_MonthChange).
     */
    public static HashMap<String, GDSpecialDayType> specialDayTypes = null;

    /**
     * Holds one configured rule string; hasSpecialDay knows only monthChange and yearClash, and
     * any other rule counts as not present.
     */
    public static class GDSpecialDayType
        {
        String rule;
        }

    /**
     * One item of the day quality page: the div and class where it goes, and either a text or an
     * image with its pixel size (0 x 0 for text items, 64 x 64 for the animal image).
     */
    public static class GDQualityDescriptionItem
        {
        public String div;
        public String cls;
        public String content;
        public String image;
        public int width;
        public int height;

        public GDQualityDescriptionItem(String div, String cls, String content, String image, int width, int height)
            {
            this.div = div;
            this.cls = cls;
            this.content = content;
            this.image = image;
            this.width = width;
            this.height = height;
            }
        }

    /**
     * Set by setAdditionalData; clone gives the copy these same objects instead of building new
     * ones.
     */
    public GDDayQuality dayQuality = null;
    public GDDayClarity dayClarity = null;
    /**
     * Filled only at Hour resolution and null otherwise, so the HourFull description needs an
     * hour-resolution instance.
     */
    public GDHourQuality hourQuality = null;

    public GDDateTime(GDSessionContext sessionContext)
        {
        super(sessionContext);
        }

    /**
     * The factory is given GDDateTime.class, so the object it returns is this subclass and the
     * cast holds.
     */
    static public GDDateTime dateTime(GDSessionContext sessionContext, Calendar calendar, GDDateTimeResolutionEnum resolution, GDLocation location, boolean checkSubscription, GDSubscription subscription) throws GDException
        {
        return (GDDateTime) sessionContext.datetimeFactory().dateTime(calendar, resolution, location, false, checkSubscription, subscription, true, GDDateTime.class);
        }

    /**
     * Same as above, but the date time is parsed from a string.
     */
    static public GDDateTime dateTime(GDSessionContext sessionContext, String dateTimeString, GDLocation location, GDSubscription subscription) throws GDException
        {
        return (GDDateTime) sessionContext.datetimeFactory().dateTime(dateTimeString, location, subscription, GDDateTime.class);
        }

    /**
     * Drops the static tables, so they are read again from the configurations.
     */
    static public void refresh()
        {
        specialDayTypes = null;
        }

    @Override
    protected void setAdditionalData() throws GDException
        {
        // Day quality comes from the combination month and day; description and
        // dateQualityDescription later read these objects.
        dayQuality = GDDayQuality.create(sessionContext, combinationMonth(), combinationDay());
        // The clarity month index counts from the Tiger month: animal 2 gives 0, animal 1 gives 11.
        dayClarity = GDDayClarity.create(sessionContext, (combinationMonth().getAnimal().getValue() + 10) % 12, combinationDay());
        // Hour quality needs the hour and the day's first hour, which firstHourOfDay finds by
        // adjusting the date time to day resolution.
        if (dateTimeResolution() == GDDateTimeResolutionEnum.Hour)
            hourQuality = GDHourQuality.create(sessionContext, dateHour(), firstHourOfDay(), combinationDay());
        }

    @Override
    public Object clone() throws CloneNotSupportedException
        {
        // The quality references are set explicitly on the copy, so it refers to the same quality
        // objects as the original.
        GDDateTime dateTime = (GDDateTime) super.clone();

        dateTime.dayQuality = dayQuality;
        dateTime.dayClarity = dayClarity;
        dateTime.hourQuality = hourQuality;
        return dateTime;
        }

    public int firstHourOfDay()
        {
        // Adjusting the current date time to day resolution gives the day's boundary point; its
        // hour of day is the hour at which days start, as hour quality uses it.
        return sessionContext.datetimeFactory().adjustDateTime(dateTime(), GDDateTimeResolutionEnum.Day).get(Calendar.HOUR_OF_DAY);
        }

    /**
     * A day object holds the point where the day ends, so its start is the same point a day
     * earlier.
     */
    public GDDateTime startOfDay()
        {
        try
            {
            // Steps back one day at day resolution; a GDException is logged and null returned, so
            // callers must handle null.
            return (GDDateTime) dateTimeWithDaysInterval(-1, GDDateTimeResolutionEnum.Day, false);
            }
        catch (GDException e)
            {
            sessionContext.LogError(e);
            return null;
            }
        }

    public GDDateTime getOtherMonthInDay()
        {
        // Lets the base class build the other-month object as a GDDateTime.
        return (GDDateTime) getOtherMonthInDay(GDDateTime.class);
        }

    public void buildSpecialDayTypes()
        {
        // The table is built in a local map and assigned only at the end, so a reader never sees a
        // half-filled table; a duplicate id keeps the last rule read.
        HashMap<String, GDSpecialDayType> types = new HashMap<>();
        for (String id : configurations().getIDsList(GDConfigurations.GDConfigurationRoot.General, "SpecialDayTypes", "SpecialDayType", true))
            {
            GDSpecialDayType specialDayType = new GDSpecialDayType();
            specialDayType.rule = configurations().getGeneralItem("SpecialDayTypes", "SpecialDayType", id, "rule", true);
            types.put(id, specialDayType);
            }
        specialDayTypes = types;
        }

    public boolean hasSpecialDay(GDSpecialDayType specialDayType)
        {
        // monthChange reports the base's monthChangeWithinDay flag; yearClash is true when the
        // day's animal is the rival of the year's animal.
        switch (specialDayType.rule)
            {
            case "monthChange":
                return monthChangeWithinDay;

            case "yearClash":
                return combinationDay().getAnimal().equals(combinationYear().getAnimal().rivalAnimal());

            default:
                return false;
            }
        }

    /**
     * Built on every call from the keyed texts, so a language change shows.
     */
    public String description(GDDateTimeDescriptionEnum descriptionType)
        {
        // Year and Month come straight from the combination objects; DayFull joins the day, day
        // quality and day clarity texts with line breaks; HourFull puts the quality sign alone
        // before the hour text; other types give an empty string.
        switch (descriptionType)
            {
            case Year:
                return combinationYear().description();

            case Month:
                return combinationMonth().description();

            case DayFull:
                return combinationDay().description() + "\n" + dayQuality.description() + "\n" + dayClarity.description(true);

            case HourFull:
                return hourQuality.description(GDHourQuality.GDHourQualityEnum.HQ_DESCRIPTION_QUALITYSIGNONLY) + combinationHour().description();

            default:
                return "";
            }
        }

    public HashMap<String, Integer> getActivityFocus(GDActivityType activityType)
        {
        // The activity focus lives on the GDDaltaLinSessionContext, so the session must be of that
        // type; a null map becomes an empty one, so callers can iterate without a null check.
        HashMap<String, Integer> activities = ((GDDaltaLinSessionContext) sessionContext).activityFocus.activitiesForDate(this, activityType).activities;
        return activities != null ? activities : new HashMap<>();
        }

    /**
     * Items of the day quality page. Images are paths relative to the page.
     */
    public ArrayList<GDQualityDescriptionItem> dateQualityDescription()
        {
        // Items are added in the order the page shows them: two title rows, the date, the animal
        // image, the clarity, meaning and advice texts, then the year, month and day descriptions.
        ArrayList<GDQualityDescriptionItem> items = new ArrayList<>();

        items.add(new GDQualityDescriptionItem("titleRow", "header", dayQuality.description(), null, 0, 0));
        items.add(new GDQualityDescriptionItem("titleRow", "header-small", dayQuality.chineseDescription(), null, 0, 0));
        items.add(new GDQualityDescriptionItem("dateDiv", "header-small", dateDescription(null, DateFormat.FULL), null, 0, 0));
        items.add(new GDQualityDescriptionItem("qualityDiv", "content", null, "animals/" + combinationDay().getAnimal().getImageName(), 64, 64));
        items.add(new GDQualityDescriptionItem("qualityDiv", "content-title", dayClarity.description(true), null, 0, 0));
        items.add(new GDQualityDescriptionItem("qualityDiv", "content", dayQuality.dayQualityExplanation("meaning"), null, 0, 0));
        items.add(new GDQualityDescriptionItem("qualityDiv", "content", dayQuality.dayQualityExplanation("advice"), null, 0, 0));
        // The day uses its combination text alone rather than DayFull, since the quality and
        // clarity texts already appear above.
        items.add(new GDQualityDescriptionItem("contentDiv", "content", description(GDDateTimeDescriptionEnum.Year) + "\n" + description(GDDateTimeDescriptionEnum.Month) + "\n" + combinationDay().description(), null, 0, 0));

        return items;
        }
    }
