/*
 * Parses a JSON map of activities into a list of focus items sorted by id, and scores one activity
 * for a given date. load must run before activityTypes or activitiesForDate return anything,
 * because both walk the activityFocusItems list that load rebuilds; isReady reports whether that
 * list has entries. activitiesForDate matches the date's quality name and clarity value against
 * each matching item's combinations and keeps the highest score. It then drops that score when the
 * date carries any special day named in the item's NotSpecialDay list, and records each outcome as
 * a debug line.
 */
package com.VelleNo.daltalin;

import com.galvivan.basecomponents.GDBase;
import com.galvivan.basecomponents.GDConfigurations;
import com.galvivan.basecomponents.GDSessionContext;
import com.daltalin.basecomponents.GDDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDActivityFocus extends GDBase {

   /**
    * Starts empty, so isReady is false and the scoring loops do nothing until load has run; load
    * replaces it with a fresh list on every call.
    */
   ArrayList<GDActivityFocusItem> activityFocusItems = new ArrayList<>();

    /**
     * Result pair from activitiesForDate: both fields are null when the date lacks quality or
     * clarity or no activity type is given; otherwise activities maps names to kept scores, and
     * debugDescription has one line per scored item, canceled ones included.
     */
    public class GDActivitiesForDate {
        public HashMap<String,Integer> activities;
        public ArrayList<String> debugDescription;

        public GDActivitiesForDate(HashMap<String,Integer> activities, ArrayList<String> debugDescription) {
            this.activities = activities;
            this.debugDescription = debugDescription;
        }
    }

    // region Main object methods

    public GDActivityFocus(GDSessionContext sessionContext)
    {
        super(sessionContext);
    }

    public Boolean isReady()
    {
        return (activityFocusItems != null) && !activityFocusItems.isEmpty();
    }

    // Load the Activity Focus into the global activityFocusItems
    public void load(JSONObject activities)
    {
        // Cleared before the null check, so loading null leaves no stale items and isReady becomes
        // false.
        this.activityFocusItems = new ArrayList<>();
        if (activities == null) return;

        try
        {
            Iterator<String> iter = activities.keys();
            while (iter.hasNext()) {
                String activityName = iter.next();
                JSONObject actObj = activities.getJSONObject(activityName);

                // Items without an "id" get 0 and so sort ahead of any positive id.
                Integer activityId = 0;
                if (actObj.has("id")) activityId = actObj.getInt("id");

                String category = null;
                if (actObj.has("category")) category = actObj.getString("category");

                ArrayList<GDQualityClarityCombination> qualityClarityCombinations = new ArrayList<>();

                // An activity with no "combinations" key is skipped entirely and never becomes an
                // item.
                if (!actObj.has("combinations")) continue;
                JSONArray combs = actObj.getJSONArray("combinations");

                for (int i = 0; i<combs.length(); i++)
                {
                    JSONObject comb = combs.getJSONObject(i);
                    if (!comb.has("DayQuality") || !comb.has("DayClarity") || !comb.has("Score"))
                    {
                        sessionContext.LogError("Bad activity focus combination: %s", comb);
                        // This is a return, not a continue: a combination missing any of the three
                        // keys stops the whole load, keeping the items already added but skipping
                        // the sort.
                        return;
                    }

                    JSONArray qualities =  comb.getJSONArray("DayQuality");
                    JSONArray clarities =  comb.getJSONArray("DayClarity");
                    int score = comb.getInt("Score");

                    GDQualityClarityCombination qualityClarityCombination = new GDQualityClarityCombination(sessionContext, qualities, clarities, score);
                    qualityClarityCombinations.add(qualityClarityCombination);
                }

                JSONArray notSpecialDay = null;
                if (actObj.has("NotSpecialDay")) notSpecialDay = actObj.getJSONArray("NotSpecialDay");
                GDActivityFocusItem activityFocusItem = new GDActivityFocusItem(sessionContext, activityId, activityName, category, qualityClarityCombinations, notSpecialDay);
                activityFocusItems.add(activityFocusItem);
            }

            // sort by id
            Collections.sort(activityFocusItems, (o1, o2) -> o1.id.compareTo(o2.id));
        }
        catch (JSONException e)
        {
            // A JSONException, such as an activity entry that is not an object, ends parsing here;
            // items added so far are kept, unsorted.
            this.sessionContext.LogError("Failed parsing activities", e);

        }
    }

    // Returns the list of all the activities in the Activity focus
    public ArrayList<GDActivityType> activityTypes()
    {
        // One entry per loaded item, in the id order left by load.
        ArrayList<GDActivityType> result = new ArrayList<>();
        for (GDActivityFocusItem item : activityFocusItems)
        {
            GDActivityType activityType = getActivityType(item.activity);
            result.add(activityType);
        }
        return result;
    }

    // Get activity data from activity name
    public GDActivityType getActivityType(String activityName)
    {
        if (activityName == null) return null;

        // Language keys are built by prefixing the name, so activity "Walk" is looked up as
        // "Activity_Walk" for both its title and its content.
        String nameKey = "Activity_" + activityName;

        //get the activity display name
        String activityDisplayName = this.sessionContext.getConfigurations().getLanguageItem("Strings","String",nameKey,"title",false);
        // An unknown key falls back to the raw activity name so the title is never the error
        // value; a missing description becomes null instead.
        if (GDConfigurations.isError(activityDisplayName)) activityDisplayName = activityName;

        //get the activity description
        String description = this.sessionContext.getConfigurations().getLanguageItem("Strings","String",nameKey,"%Content%",false);
        if (GDConfigurations.isError(description)) description = null;

        return new GDActivityType(activityName, activityDisplayName, description);
    }

    // Return the list of recommended activities for a date/time
    // The returned dictionary contains activity names and their scores in that day
    public GDActivitiesForDate activitiesForDate(GDDateTime gdDateTime, GDActivityType activityType)
    {
        // Returns a pair of nulls rather than an empty map, so callers must null-check activities.
        if ((gdDateTime.dayQuality == null) || (gdDateTime.dayClarity == null) || (activityType == null))
        {
            return new GDActivitiesForDate(null, null);
        }
        // Quality is compared as its enum name and clarity as its int value against each
        // combination's lists.
        String dayQuality = gdDateTime.dayQuality.name();
        int dayClarity = gdDateTime.dayClarity.getValue();

        HashMap<String, GDDateTime.GDSpecialDayType> specialDayTypes = GDDateTime.specialDayTypes;
        // The special day table is a shared static; the first call that finds it null builds it
        // through this date, and later calls reuse it.
        if (specialDayTypes == null)
        {
            gdDateTime.buildSpecialDayTypes();
            specialDayTypes = GDDateTime.specialDayTypes;
        }

        HashMap<String, Integer> activities = new HashMap<String, Integer>();
        ArrayList<String> debugDescription = new ArrayList<String>();

        // for each activity in the activity focus
        for (GDActivityFocusItem activityFocusItem : activityFocusItems) {
            // Only items whose name equals the requested activity are scored.
            if (!activityFocusItem.activity.equals(activityType.activity)) continue;

            Integer result = null;
            // for each activity focus item, check the Combinations settings
            for (GDQualityClarityCombination qualityClarities : activityFocusItem.qualityClarityCombinations) {
                // When several combinations match, the highest score wins: matches scoring 2 and 5
                // give 5. With no match, result stays null and the item adds nothing, not even a
                // debug line.
                if (qualityClarities.dayQualities.contains(dayQuality) && qualityClarities.dayClarities.contains(dayClarity)) {
                    if ((result == null) || (result < qualityClarities.score))
                        result = qualityClarities.score;
                }
            }

            // Check if the date can be included based on the NotSpecialDay
            if (result != null) {
                //Build the debugging info
                StringBuilder itemDebug = new StringBuilder(activityFocusItem.activity);
                itemDebug.append("/");
                itemDebug.append(result);
                ArrayList<String> canceledByList = new ArrayList<String>();
                // Names are looked up with an "SD_" prefix. Unknown names are logged and removed
                // from the item's own list through the iterator, so each bad name is reported once
                // rather than on every call.
                Iterator<String> notSpecialDayIter = activityFocusItem.notSpecialDay.iterator();
                while (notSpecialDayIter.hasNext()) {
                    String canceledBy = notSpecialDayIter.next();
                    GDDateTime.GDSpecialDayType specialDayType = specialDayTypes.get("SD_" + canceledBy);

                    if (specialDayType == null)
                   {
                        sessionContext.LogError("Bad special day type: SD_" + canceledBy);
                        notSpecialDayIter.remove();
                        continue;
                    }

                    // The loop keeps going after a hit and collects every matching special day, so
                    // the debug text can name all of them, e.g. "Walk/5(canceled by A,B)".
                    if (gdDateTime.hasSpecialDay(specialDayType)) {
                        //mark the day as Good but cancelled
                        canceledByList.add(canceledBy);
                        result = null;
                    }
                }

                if (result != null) {
                    // Only uncanceled scores enter the map; canceled items show up only in the
                    // debug list.
                    activities.put(activityFocusItem.activity, result);
                }
                else {
                    // Joins the canceling names with commas, adding a separator only before the
                    // second and later names.
                    StringBuilder canceledDescription = new StringBuilder();
                    for (String item : canceledByList) {
                        if (canceledDescription.length() > 0) canceledDescription.append(",");
                        canceledDescription.append(item);
                    }

                    this.sessionContext.LogDebug("date " + gdDateTime.dateDescription() + " notSpecialDay " + canceledDescription);

                    itemDebug.append("(canceled by ");
                    itemDebug.append(canceledDescription);
                    itemDebug.append(")");
                }
                debugDescription.add(itemDebug.toString());
            }
        }

        return new GDActivitiesForDate(activities, debugDescription);
    }

    // endregion Main object methods
}
