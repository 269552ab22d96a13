/*
 * Turns a month index (0-11) and a day combination into a clarity value, held in the inherited
 * value whose range is set to 1-5 at construction. The factory builds the object through
 * GDObject.create and then calls setValue(month, combination). That call reads the month's
 * comma-separated clarity list from the general configuration and picks the entry at the
 * combination's value. description renders the value, adding a localized label and name when asked
 * for and when the name is found.
 */
package com.daltalin.basecomponents;

import com.galvivan.basecomponents.GDCombination;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDObject;
import com.galvivan.basecomponents.GDSessionContext;

public class GDDayClarity extends GDObject
    {
    static public GDDayClarity create(GDSessionContext sessionContext, int yearMonth /* 0-11 */, GDCombination dayCombination)
        {
        GDDayClarity dayClarity = (GDDayClarity) GDObject.create(sessionContext, GDDayClarity.class, 1);

        dayClarity.setValue(yearMonth, dayCombination);

        return dayClarity;
        }

    public GDDayClarity(GDSessionContext sessionContext)
        {
        super(sessionContext);

        setValueRange(1, 5);
        }

    public void setValue(int yearMonth /* 0-11 */, GDCombination dayCombination)
        {
        // An out-of-range month is logged and leaves the current value untouched; a null
        // combination also changes nothing.
        if (yearMonth < 0 || yearMonth > 11)
        	{
        	sessionContext.LogError("Day Clarity: illegal month - " + yearMonth);
        	return;
        	}

        if (dayCombination != null)
            {
            // Each month has one comma-separated list, and the combination's value indexes into
            // it, e.g. the list "3,1,5" with value 2 gives clarity 5.
            String clarities = configurations().getGeneralItem("DaysClaritysByMonths", "DaysClaritysByMonth", String.valueOf(yearMonth), "%Content%", true);

            int clarity;
            if (GDConfigurations.isError(clarities))
                {
                sessionContext.LogError("Failed getting the month " + yearMonth + " clarities");
                // On a failed lookup the value is still set, to -1, rather than left as it was.
                clarity = -1;
                }
            else
                {
                int combinationValue = dayCombination.getValue();

                String[] clarityArray = clarities.split(",");

                clarity = Integer.parseInt(clarityArray[combinationValue]);
                }

            setValue(clarity);
            }
        }

    public String description(boolean withDescription)
        {
        if (withDescription)
            {
            String clarityName = configurations().getLanguageItem("DayClarities", "DayClarity", getStringValue(), "description", true);
            if (!GDConfigurations.isError(clarityName))
                return configurations().getLanguageString("Clarity") + ": " + getStringValue() + " - " + clarityName;
            }
        return getStringValue();
        }
    }
