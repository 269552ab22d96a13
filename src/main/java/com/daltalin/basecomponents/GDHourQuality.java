/*
 * Describes a two-hour block of a day by its starting hour and a quality code read from
 * configuration for a day combination. set maps the hour, counted from the hour at which the day
 * begins, to one entry of a comma-separated list. It then stores the hour, firstHour and that code
 * together through setValues, and clone copies the same three fields. description formats the
 * block's hour span and, for the quality modes, has hourQualityMeaning split the stored code into
 * G/B segments, look each up as localized text and prefix signs from stateSign.
 */
package com.daltalin.basecomponents;

import com.galvivan.basecomponents.GDCombination;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDObject;
import com.galvivan.basecomponents.GDSessionContext;

public class GDHourQuality extends GDObject
    {
    public final static String HOUR_QUALITY_SIGN_GOOD = ":)";
    public final static String HOUR_QUALITY_SIGN_BAD = ":(";

    private int firstHour; //the day's hour where day begins
    /**
     * Raw quality code for the block, e.g. "G12B3" or "---"; it stays null until set finds a code
     * or setValues is called.
     */
    private String _hourQuality = null;

    //creates a new HourQuality associated with no DayCombination
    public GDHourQuality(GDSessionContext sessionContext)
        {
        super(sessionContext);

        setValueRange(0, 23); // hour
        }

    static public GDHourQuality create(GDSessionContext sessionContext, int hour, int firstHour, GDCombination hourDayCombination)
        {
        GDHourQuality hourQuality = (GDHourQuality) GDObject.create(sessionContext, GDHourQuality.class, 0);

        hourQuality.set(hour, firstHour, hourDayCombination);

        return hourQuality;
        }

    public GDHourQuality(GDSessionContext sessionContext, int hour, int firstHour, GDCombination hourDayCombination)
        {
        this(sessionContext);

        set(hour, firstHour, hourDayCombination);
        }

    @Override
    public Object clone() throws CloneNotSupportedException
        {
        GDHourQuality hourQuality = (GDHourQuality)super.clone();

        // setValues copies the hour, firstHour and quality code onto the clone explicitly.
        hourQuality.setValues(this.getValue(), firstHour, _hourQuality);
        return hourQuality;
        }

    public void set(int hour, int firstHour, GDCombination hourDayCombination)
        {
        if (hourDayCombination != null)
            {
            // The combination's string value selects one comma-separated list, with one code per
            // two-hour block.
            String hourQualities = configurations().getGeneralItem("HoursQualitiesByCombination", "CombinationHoursQualities", hourDayCombination.getStringValue(), "%Content%", true);
            if (GDConfigurations.isError(hourQualities))
                sessionContext.LogError("Error seting up Hour Quality. Day combination = " + hourDayCombination.getStringValue());
            else
                {
                String[] hourQualityArray = hourQualities.split(",");

                // Hours are counted from firstHour and paired into blocks, and +24 keeps the
                // difference non-negative when the hour is earlier than firstHour, e.g. hour 5
                // with firstHour 23 gives floor(6 / 2.0) % 12 = 3, and hour 0 gives floor(0.5) =
                // 0.
                int hourQualitiesIndex = (int)Math.floor((hour - firstHour + 24)/2.0) % 12;
                setValues(hour, firstHour, hourQualityArray[hourQualitiesIndex]);
                }
            }
        }

    protected void setValues(int hour, int inFirstHour, String hourQuality)
        {
        setValue(hour);
        firstHour = inFirstHour;
        _hourQuality = hourQuality;
        }

    public void setFirstHour(int inFirstHour)
        {
        firstHour = inFirstHour;
        }

    public enum GDHourQualityEnum
        {
        HQ_DESCRIPTION_FULL,
        HQ_DESCRIPTION_HOURSONLY,
        HQ_DESCRIPTION_QUALITYONLY,
        HQ_DESCRIPTION_QUALITYSIGNONLY
        };

    public String hourQualityMeaning(GDHourQualityEnum hourQualityDescriptionType)
        {
        StringBuilder hourQualityMeaningBuilder = new StringBuilder();
        String hourQualityString;
        String character;
        String positions;
        String previousLetter = "X"; // 'X' marks that no quality letter has been read yet
        int qualityIndex;
        int qualitySignSum = 0;

        // The "---" code is returned as is, with no signs or lookups, whatever mode is asked for.
        if (_hourQuality.equals("---"))
            return _hourQuality;

        // The trailing '/' acts as a final separator, so the last letter's segment is flushed
        // inside the loop.
        hourQualityString = _hourQuality + '/';
        positions = "";

        // Trace for "G12B3": 'G' only opens a segment, "12" is collected, 'B' closes "G-12" with a
        // good sign, "3" is collected, and the added '/' closes "B-3" with a bad sign, giving two
        // lines and a sign sum of 0.
        for (int i = 0; i < hourQualityString.length(); i++)
            {
            character = String.valueOf(hourQualityString.charAt(i));
            qualityIndex = "GB/".indexOf(character);
            if (qualityIndex != -1) // i.e. it is a quality letter or the closing '/'
                {
                // The sign belongs to the segment just closed, so it is taken from the previous
                // letter, not the current character.
                int qualitySign = (previousLetter.equals("B")) ? -1 : ((previousLetter.equals("G")) ? 1 : 0);
                qualitySignSum += qualitySign;
                if (!previousLetter.equals("X")) // a previous quality letter exists
                    {
                    // In hours-only mode nothing is appended, so the method returns an empty
                    // string; in sign-only mode only qualitySignSum matters.
                    if ((hourQualityDescriptionType != GDHourQualityEnum.HQ_DESCRIPTION_HOURSONLY)
                            && (hourQualityDescriptionType != GDHourQualityEnum.HQ_DESCRIPTION_QUALITYSIGNONLY))
                        {
                        String hourQualityDescription;
                        hourQualityDescription = previousLetter + '-' + positions; // e.g. B------
                        hourQualityDescription
                                = configurations()
                                        .getLanguageItem("HourQualityDescriptions", "HourQualityDescription", hourQualityDescription, "%Content%", true);
                        if (hourQualityMeaningBuilder.length() > 0)
                            hourQualityMeaningBuilder.append("\n ");
                        hourQualityMeaningBuilder.append(stateSign(qualitySign));
                        hourQualityMeaningBuilder.append(hourQualityDescription);
                        // positions is cleared only here; for hours-only and sign-only it just grows,
                        // as it is read only in this branch.
                        positions = "";
                       } // if (hourQualityDescriptionType)
                    } // if (!previousLetter.equals("X"))
                previousLetter = character;
                } // if qualityIndex
            else
                {
                // Any character other than G, B or '/' is treated as a position mark and collected
                // into the current segment's lookup key.
                positions += character;
                }
            } // for

        if (hourQualityDescriptionType == GDHourQualityEnum.HQ_DESCRIPTION_QUALITYSIGNONLY)
            {
            // Sign-only mode reports the net balance, so equal numbers of G and B segments yield
            // an empty string.
            return stateSign(qualitySignSum);
            }

        return hourQualityMeaningBuilder.toString();
        }

    public String description(GDHourQualityEnum hourQualityDescriptionType)
        {
        String str;
        String startHourText;
        String endHourText;
        int hourInt;
        int endHourInt; // to properly format output strings

        hourInt = this.getValue();
        // An hour at an odd offset from firstHour is moved back one hour so the span starts where
        // its block starts, e.g. hour 6 with firstHour 23 gives offset 7, so the span is 05-07.
        if ((hourInt - firstHour + 24) % 2 == 1)
            hourInt = hourInt - 1;

        // Forcing hourInt to be in the range 00- 23
        // to avoid incorrect output strings such as '35-36'
        hourInt = (hourInt + 24) % 24;

        startHourText = String.valueOf(hourInt);
        if (hourInt < 10)
            startHourText = "0" + startHourText;

        endHourInt = hourInt + 2;

        // The end hour wraps past midnight, so a block starting at 23 prints as 23-01.
        endHourInt = endHourInt % 24;

        endHourText = String.valueOf(endHourInt);
        if (endHourInt < 10)
            endHourText = "0" + endHourText;

        switch (hourQualityDescriptionType)
            {
            case HQ_DESCRIPTION_HOURSONLY:
                str = startHourText + '-' + endHourText;
                break;

            case HQ_DESCRIPTION_QUALITYONLY:
            case HQ_DESCRIPTION_QUALITYSIGNONLY:
                str = hourQualityMeaning(hourQualityDescriptionType);
                break;

            case HQ_DESCRIPTION_FULL:
                str = startHourText + '-' + endHourText + ' ' + hourQualityMeaning(hourQualityDescriptionType);
                break;

            default:
                str = "";
            }

        return str;
        }

    public String stateSign(int qualitySign)
        {
        // Non-zero signs get a trailing space so they can sit directly before the description
        // text.
        if (qualitySign > 0)
            return GDHourQuality.HOUR_QUALITY_SIGN_GOOD + ' ';
        else if (qualitySign < 0)
            return GDHourQuality.HOUR_QUALITY_SIGN_BAD + ' ';
        else
            return "";
        }
    }
