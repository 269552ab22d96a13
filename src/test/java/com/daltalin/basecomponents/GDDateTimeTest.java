/*
 * Builds GDDateTime values through GDDateTime.dateTime on the shipped configurations, with only a
 * session context, its factory, the configurations and English set up. The day test recomputes the
 * expected day quality, clarity, hour sign and special days straight from the configuration tables
 * and compares them with what the dates report. The subscription test shows a date past the expiry
 * refused only when checking is asked for. The hour test pins the two-hour pillar borders and a
 * month-change case.
 */
package com.daltalin.basecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.VelleNo.daltalin.GDDaltaLinFactory;
import com.VelleNo.daltalin.GDDaltaLinSessionContext;
import com.galvivan.androidbase.GDBaseActivity;
import com.galvivan.basecomponents.GDBaseDateTime.GDDateTimeDescriptionEnum;
import com.galvivan.basecomponents.GDBaseDateTime.GDDateTimeResolutionEnum;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDDateTimeFactory;
import com.galvivan.basecomponents.GDException;
import com.galvivan.basecomponents.GDSubscription;

/**
 * Dates built through the factory on the shipped configurations (assets/Configurations.xml and its
 * English dataset): only a session context, its configurations and the language are set up.
 */
@RunWith(RobolectricTestRunner.class)
public class GDDateTimeTest {

    private GDDaltaLinSessionContext sc;
    private GDConfigurations conf;

    @Before
    public void setUp() throws Exception {
        // The activity only serves as the context for the session; nothing is shown.
        GDBaseActivity activity = Robolectric.buildActivity(GDBaseActivity.class).create().get();
        sc = new GDDaltaLinSessionContext(activity, "Good Days Selection");
        sc.setFactory(new GDDaltaLinFactory());
        conf = (GDConfigurations) sc.createNewInstance(GDConfigurations.class);
        // Configurations must load before the language is set; the result callbacks are ignored,
        // and isLanguageReady confirms the language afterwards.
        conf.loadConfigurations(true, result -> {});
        conf.setLanguage(conf.findLanguageByCode("en", false), true, true, result -> {});
        assertTrue(sc.isLanguageReady());
    }

    private String general(String group, String item, int id) {
        // Reads the %Content% of a general item whose key is the number as text; the tests split
        // the result on commas.
        return conf.getGeneralItem(group, item, String.valueOf(id), "%Content%", true);
    }

    @Test
    public void dayAndHourTakeTheirQualitiesFromTheTables() throws Exception {
        Calendar cal = conf.today();
        cal.set(2024, Calendar.JUNE, 21, 12, 0, 0);
        GDDateTime day = GDDateTime.dateTime(sc, cal, GDDateTimeResolutionEnum.Day, null, false, null);

        int monthAnimal = day.combinationMonth().getAnimal().getValue();
        int dayAnimal = day.combinationDay().getAnimal().getValue();
        // The quality is the day's animal counted forward from the month's, modulo 12: month
        // animal 5 and day animal 2 give (2 - 5 + 12) % 12 = 9.
        int quality = (dayAnimal - monthAnimal + 12) % 12;
        // The clarity row is chosen by the month animal shifted by 10: month animal 5 reads row (5
        // + 10) % 12 = 3, and the day's combination value then indexes that comma list.
        String[] clarities = general("DaysClaritysByMonths", "DaysClaritysByMonth", (monthAnimal + 10) % 12).split(",");
        int clarity = Integer.parseInt(clarities[day.combinationDay().getValue()]);
        assertEquals(quality, day.dayQuality.getValue());
        assertEquals(clarity, day.dayClarity.getValue());

        String dayFull = day.description(GDDateTimeDescriptionEnum.DayFull);
        assertTrue(dayFull, dayFull.contains(conf.getLanguageItem("DaysQualities", "DayQuality", String.valueOf(quality), "name", true)));
        assertTrue(dayFull, dayFull.contains(conf.getLanguageItem("DayClarities", "DayClarity", String.valueOf(clarity), "description", true)));
        assertEquals(day.combinationYear().description(), day.description(GDDateTimeDescriptionEnum.Year));

        // A cache hit is a clone, which must keep the qualities (the month cells read them).
        GDDateTime again = GDDateTime.dateTime(sc, cal, GDDateTimeResolutionEnum.Day, null, false, null);
        assertEquals(quality, again.dayQuality.getValue());
        assertEquals(clarity, again.dayClarity.getValue());

        // Hour row 3 as GDDatesModel builds it: start of day + 7 hours, block 3 from the first hour.
        Calendar rowCal = (Calendar) day.startOfDay().dateTime().clone();
        rowCal.add(Calendar.HOUR_OF_DAY, 7);
        GDDateTime hour = GDDateTime.dateTime(sc, rowCal, GDDateTimeResolutionEnum.Hour, null, false, null);
        // The first hour must be set on the hour quality before the description is read, as the
        // dates model does for its rows.
        hour.hourQuality.setFirstHour(hour.firstHourOfDay());
        // With the day starting at 23:00, start of day + 7 hours is 06:00, and (6 - 23 + 24) / 2 %
        // 12 = 3, so this is row 3.
        assertEquals(3, (hour.dateHour() - hour.firstHourOfDay() + 24) / 2 % 12);
        String code = general("HoursQualitiesByCombination", "CombinationHoursQualities", hour.combinationDay().getValue()).split(",")[3];
        // The sign is the count of G minus the count of B in the code: "GGB" gives 2 - 1 = 1 and a
        // ":) " prefix, while an even count gives no prefix.
        int sign = code.replaceAll("[^G]", "").length() - code.replaceAll("[^B]", "").length();
        // "---" is kept as it stands, with no space, in front of the hour's description.
        String signText = code.equals("---") ? code : sign > 0 ? ":) " : sign < 0 ? ":( " : "";
        assertEquals(signText + hour.combinationHour().description(), hour.description(GDDateTimeDescriptionEnum.HourFull));
        assertNotNull(hour.dayQuality);
        // Moving one day from an hour-resolution date at Day resolution yields a Day-resolution
        // date.
        assertEquals(GDDateTimeResolutionEnum.Day, hour.dateTimeWithDaysInterval(1, GDDateTimeResolutionEnum.Day, false).dateTimeResolution());

        // Special days come from the configured rules.
        day.buildSpecialDayTypes();
        int yearAnimal = day.combinationYear().getAnimal().getValue();
        // A year clash is expected exactly when the day's animal is six from the year's: a year
        // animal of 4 expects a day animal of 10.
        assertEquals(dayAnimal == (yearAnimal + 6) % 12, day.hasSpecialDay(GDDateTime.specialDayTypes.get("SD_YearClash")));
        assertEquals(day.monthChangeWithinDay, day.hasSpecialDay(GDDateTime.specialDayTypes.get("SD_MonthChange")));
    }

    @Test
    public void dateAfterTheSubscriptionIsRefusedOnlyWhenChecked() throws Exception {
        GDSubscription dates = new GDSubscription(sc);
        dates.setSubscription("Dates", GDSubscription.GDSubscriptionType.DateExpiration);
        Calendar expiry = conf.today();
        expiry.add(Calendar.DATE, 10);
        // The expiry is ten days from today, so "after" is fifteen days out.
        dates.setSubscriptionData(expiry, true, true);
        Calendar after = (Calendar) expiry.clone();
        after.add(Calendar.DATE, 5);

        try {
            // Passed a clone, so the unchecked call below starts from its own Calendar instance.
            GDDateTime.dateTime(sc, (Calendar) after.clone(), GDDateTimeResolutionEnum.Day, null, true, dates);
            fail("a date after the expiry was accepted");
        } catch (GDException e) {
            assertEquals(GDDateTimeFactory.DATE_OUT_OF_SUBSCRIPTION, e.errorCode);
        }
        // With checking off, the same date is built and keeps the subscription for later
        // validation.
        GDDateTime unchecked = GDDateTime.dateTime(sc, after, GDDateTimeResolutionEnum.Day, null, false, dates);
        assertSame(dates, unchecked.subscriptionToValidate);
        // a day's range at day resolution is the day itself: no search on to a refused date
        assertEquals(unchecked.toString(), unchecked.firstLastDate(GDDateTimeResolutionEnum.Day, false).toString());
    }

    private GDDateTime hour(int month, int day, int hour) throws GDException {
        Calendar cal = conf.today();
        // Minute 30 keeps each time inside its two-hour pillar; months are Calendar's zero-based
        // constants.
        cal.set(2024, month, day, hour, 30, 0);
        return GDDateTime.dateTime(sc, cal, GDDateTimeResolutionEnum.Hour, null, false, null);
    }

    @Test
    public void hourPillarsAndMonthChanges() throws Exception {
        // the two-hour pillars start at 23:00, as the day does: 23:30 is the next day's first, 01:30 its second
        assertEquals(hour(Calendar.JUNE, 22, 0).combinationHour().getValue(), hour(Calendar.JUNE, 21, 23).combinationHour().getValue());
        assertEquals(hour(Calendar.JUNE, 22, 2).combinationHour().getValue(), hour(Calendar.JUNE, 22, 1).combinationHour().getValue());
        // mid-March (solar longitude past 345) has no month change within the day
        assertNull(hour(Calendar.MARCH, 10, 12).getOtherMonthInDay());
    }
}
