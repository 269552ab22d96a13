/*
 * Measures how far the second combination's animal lies from the first, counted forward modulo 12,
 * and stores that distance as a value in 0-11. qualityType splits the twelve distances into
 * positive and negative. The remaining methods fetch the name, Chinese text and explanations for
 * the current value from configuration.
 */
package com.daltalin.basecomponents;

import com.galvivan.basecomponents.GDCombination;
import com.galvivan.basecomponents.GDObject;
import com.galvivan.basecomponents.GDSessionContext;

public class GDDayQuality extends GDObject
    {
    static public GDDayQuality create(GDSessionContext sessionContext, GDCombination from, GDCombination to)
        {
        GDDayQuality dayQuality = (GDDayQuality) GDObject.create(sessionContext, GDDayQuality.class, 0);

        dayQuality.set(from, to);

        return dayQuality;
        }

    public GDDayQuality(GDSessionContext sessionContext)
        {
        super(sessionContext);

        setValueRange(0, 11);
        }

    public void set(GDCombination from, GDCombination to)
        {
        int fromAnimal = from.getAnimal().getValue();
        int toAnimal = to.getAnimal().getValue();

        // Adding 12 before the modulo keeps the result non-negative when the target animal comes
        // earlier, e.g. from 10 to 2 gives (2 + 12 - 10) % 12 = 4.
        setValue((toAnimal + 12 - fromAnimal) % 12);
        }

    public enum GDQualityType
        {
        positive,
        negative
        }

    public GDQualityType qualityType()
        {
        switch (getValue())
            {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                return GDQualityType.positive;

            // Only distances 1, 6 and 7 are negative; every other value, including any outside
            // 0-11, is positive.
            case 1:
            case 6:
            case 7:
                return GDQualityType.negative;

            default:
                return GDQualityType.positive;
            }
        }

    public String name()
        {
        return configurations().getGeneralItem("DaysQualities", "DayQuality", getStringValue(), "name", true);
        }

    @Override
    public String description()
       {
        // Passes the DaysQualities/DayQuality section and the name attribute to the inherited
        // description lookup.
        return description("DaysQualities", "DayQuality", "name");
       }

    public String chineseDescription()
        {
        return configurations().getGeneralItem("DaysQualities", "DayQuality", getStringValue(), "chinese", true);
        }

    public String dayQualityExplanation(String explanationId)
        {
        // The explanation id is wrapped in angle brackets to form the item key, and the text found
        // is trimmed.
        return configurations().getLanguageItem("DaysQualities", "DayQuality", getStringValue(), '<' + explanationId + '>', false).trim();
        }
    }
