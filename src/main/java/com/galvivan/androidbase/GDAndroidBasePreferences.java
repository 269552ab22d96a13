/*
 * Keeps the base preference values in the activity's default SharedPreferences and adds one flag:
 * agreement to the privacy policy. The typed get and put methods wrap SharedPreferences calls.
 * getPreferencesFromDefaults loads the flag and clears firstRun once the flag has been stored.
 * setAgreePrivacyPolicy stores the flag together with all the base values.
 */
package com.galvivan.androidbase;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.galvivan.basecomponents.GDBasePreferences;
import com.galvivan.basecomponents.GDSessionContext;

public class GDAndroidBasePreferences extends GDBasePreferences {
    private static final String PREF_KEY_PRIVACYPOLICY = "agreePrivacyPolicy";
    private boolean agreePrivacyPolicy = false;
    private final SharedPreferences sharedPreferences;

    public GDAndroidBasePreferences(GDSessionContext headSessionContext) {
        super(headSessionContext);
        // Casts the session context, so it must be a GDAndroidSessionContext whose activity is
        // already available.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences((((GDAndroidSessionContext)headSessionContext).getActivity()));
    }

    // Synchronize variables that were actually set in this device
    @Override
    public void getPreferencesFromDefaults() {
        super.getPreferencesFromDefaults();
        // A stored flag means preferences were written on this device before, so firstRun is
        // cleared even when the stored value is false.
        if (contains(PREF_KEY_PRIVACYPOLICY)) {
            agreePrivacyPolicy = getBoolean(PREF_KEY_PRIVACYPOLICY, false);
            firstRun = false;
        }
    }

    public boolean agreePrivacyPolicy() {
        return agreePrivacyPolicy;
    }

    @Override
    public void setAgreePrivacyPolicy(boolean agreePrivacyPolicy) {
        this.agreePrivacyPolicy = agreePrivacyPolicy;
        // Writes every preference, not just the flag, through the override below.
        writePreferencesToDefaults();
    }

    @Override
    public void writePreferencesToDefaults() {
        // Base values are written first, then the flag.
        super.writePreferencesToDefaults();
        putBoolean(PREF_KEY_PRIVACYPOLICY, agreePrivacyPolicy);
    }

    @Override
    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, defaultValue);
        }
        // When there is no SharedPreferences, the getters return null, not the default.
        return null;
    }

    @Override
    public Boolean getBoolean(String key, boolean defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getBoolean(key, defaultValue);
        }
        return null;
    }

    @Override
    public Float getFloat(String key, float defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getFloat(key, defaultValue);
        }
        return null;
    }

    @Override
    public Long getLong(String key, long defaultValue) {
        if (sharedPreferences != null) {
            return sharedPreferences.getLong(key, defaultValue);
        }
        return null;
    }

    @Override
    public boolean putString(String key, String value) {
        // A null value is not stored and reports false. apply queues the disk write in the
        // background, so true means the edit was accepted in memory.
        if ((sharedPreferences != null) && (value != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean putBoolean(String key, Boolean value) {
        if ((sharedPreferences != null) && (value != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean putFloat(String key, Float value) {
        if ((sharedPreferences != null) && (value != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat(key, value);
            editor.apply();
            return true;
        }
        return false;
    }

    @Override
    public boolean putLong(String key, Long value) {
        if ((sharedPreferences != null) && (value != null)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            editor.apply();
            return true;
        }
        return false;
    }
}
