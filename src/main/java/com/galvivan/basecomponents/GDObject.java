/*
 * Wraps an int held within an inclusive [minValue, maxValue] range, with a string form and a
 * description drawn from the language configuration. The range starts as [0,0], so setValueRange
 * must be called before setValue for any nonzero value; other values are logged and ignored.
 * create builds an instance through the session context and sets its value. clone copies the range
 * before the value so that the value passes the copied range check.
 */
package com.galvivan.basecomponents;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object to hold a value with constraints and string representation
 * This could hold a defined type value like gender or life style, or it can hold just an index to a value like in month index 1-12.
 */
public class GDObject {
    private int value;
    private boolean showGeneralValue = false;

    private int minValue = 0;
    private int maxValue = 0;

    protected final GDSessionContext sessionContext;
    protected GDConfigurations configurations() {
        return sessionContext.getConfigurations();
    }

    public GDObject(GDSessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    /**
     * Returns null without logging if instantiation fails; if the new instance's range excludes
     * value, the value keeps its initial value and an error is logged.
     */
    public static GDObject create(GDSessionContext sessionContext, Class<?> objectClass, int value) {
        try {
            GDObject object = (GDObject) sessionContext.createNewInstance(objectClass);
            object.setValue(value);
            return object;

        } catch (GDException e) {
            return null;
        }
    }

    public boolean isShowGeneralValue() { return showGeneralValue; }
    public void setShowGeneralValue(boolean showGeneralValue) { this.showGeneralValue = showGeneralValue; }

    /**
     * Both bounds are inclusive: with range 1..12, 12 is valid and 13 is not.
     */
    public boolean isValid() {
        return (value >= minValue && value <= maxValue);
    }
    public boolean isValid(int value) {
        return (value >= minValue && value <= maxValue);
    }

    public void setValue(int value) {
        if (value >= minValue && value <= maxValue) this.value = value;
        else sessionContext.LogError("New value " + value + " is illegal for object of type " + this.getClass().getName());
    }

    public int getValue() { return value; }

    public String getStringValue() { return String.valueOf(value);}

    /**
     * This overloads rather than overrides Object.equals, comparing only the value, so it applies
     * only when the argument's static type is GDObject.
     */
    public boolean equals(GDObject otherObject) {
        return (otherObject != null && this.value == otherObject.getValue());
    }

    public void setValueRange(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    /**
     * The range is set first so that setValue checks the value against the copied bounds rather
     * than the defaults.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            GDObject newObject = (GDObject)sessionContext.cloneObject(this);
            newObject.setValueRange(minValue, maxValue);
            newObject.setValue(value);
            return newObject;
        } catch (Exception e) {
            sessionContext.LogError("Failed clonning object of type " + this.getClass().getName() + ": error is " + e.getClass().getName() + " "+  e.getMessage());
            throw new CloneNotSupportedException("Failed clonning object of type " + this.getClass().getName() + ": error is " + e.getClass().getName() + " " + e.getMessage());
        }
    }
    public String toString() {
        return getStringValue();
    }
    /**
     * In this class description() returns null, and org.json's put with a null value removes the
     * key, so only "id" is written unless a subclass supplies a description.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", getValue());
            json.put("description", description());
            return json;
        } catch (JSONException e) {
            sessionContext.LogError(e);
        }
        return null;
    }
    /**
     * When showGeneralValue is on and a general item exists, language "X" and general "Y" give "X
     * [Y]", or just "Y" if the language lookup is an error; otherwise the language result is
     * returned as is.
     */
    public String description(String objectName, String tabName, String itemName) {
        String description = configurations().getLanguageItem(objectName, tabName, getStringValue(), itemName, true);
        String generalDescription = configurations().getGeneralItem(objectName, tabName, getStringValue(), itemName, false);
        if (!GDConfigurations.isError(generalDescription) && showGeneralValue) {
            if (GDConfigurations.isError(description)) { return generalDescription;
            } else { return description + " [" + generalDescription + "]"; }
        }
        return description;
    }
    /**
     * Returns null here; subclasses can override it to supply the text that toJson writes.
     */
    public String description() {
        return null;
    }
}
