/*
 * Adds three app-specific settings to the base preferences: the double-click action on a day and
 * two display flags. getPreferencesFromDefaults reads each one only if its key is stored, and
 * finding any of them clears firstRun. writePreferencesToDefaults always writes all three. The two
 * flag getters also require a tag to be active.
 */
package com.VelleNo.daltalin;

import com.galvivan.androidbase.GDAndroidBasePreferences;
import com.galvivan.basecomponents.GDSessionContext;

public class GDPreferences extends GDAndroidBasePreferences {

    public static final String PERSONAL_QUALITY_TAG = "PERSONAL_QUALITY";
    private static final String PREF_KEY_DOUBLECLICK_ON_DAY = "doubleClickOnDay";
    private static final String PREF_KEY_QUALITYCHANGE = "showQualityChangeInDay";
    private static final String PREF_KEY_SHOWPERSONAL = "showPersonalQuality";

    private boolean showQualityChangeInDay = false;
    private boolean showPersonalQuality = false;

    public GDPreferences(GDSessionContext sc) {
        super(sc);
    }

    public enum GDDoubleClickOnDayActionEnum {
        showHoursQuality, showDayQuality
    }

    /**
     * Defaults to showDayQuality until a stored value is read.
     */
    public GDDoubleClickOnDayActionEnum doubleClickOnDayAction = GDDoubleClickOnDayActionEnum.showDayQuality;

    @Override
    public void getPreferencesFromDefaults() {
        super.getPreferencesFromDefaults();
        // doubleClickOnDayAction
        if (this.contains(PREF_KEY_DOUBLECLICK_ON_DAY)) {
            String doubleClickOnDayActionStr = this.getString(PREF_KEY_DOUBLECLICK_ON_DAY, null);
            try {
                // The enum is stored by name. An unknown stored name throws
                // IllegalArgumentException, which is ignored so the current value stays.
                this.doubleClickOnDayAction = GDDoubleClickOnDayActionEnum.valueOf(doubleClickOnDayActionStr);
            }
            catch (IllegalArgumentException ill) {
            }
            this.firstRun = false;
        }

        if (this.contains(PREF_KEY_QUALITYCHANGE)) {
            this.showQualityChangeInDay = this.getBoolean(PREF_KEY_QUALITYCHANGE, false);
            this.firstRun = false;
        }
        if (this.contains(PREF_KEY_SHOWPERSONAL)) {
            this.showPersonalQuality = this.getBoolean(PREF_KEY_SHOWPERSONAL, false);
            this.firstRun = false;
        }
    }

    public boolean showQualityChangeInDay() {
        // True only when the DEBUG tag is active and the stored flag is set; either one alone
        // gives false.
        return this.isTagActive("DEBUG") && this.showQualityChangeInDay;
    }

    public boolean showPersonalQuality() {
        // Same gate as above, using the PERSONAL_QUALITY tag.
        return this.isTagActive(PERSONAL_QUALITY_TAG) && this.showPersonalQuality;
    }

    @Override
    public void writePreferencesToDefaults() {
        super.writePreferencesToDefaults();
        // toString writes the constant's name, which valueOf reads back on load.
        this.putString(PREF_KEY_DOUBLECLICK_ON_DAY, this.doubleClickOnDayAction.toString());
        this.putBoolean(PREF_KEY_QUALITYCHANGE, this.showQualityChangeInDay);
        this.putBoolean(PREF_KEY_SHOWPERSONAL, this.showPersonalQuality);
    }

}
