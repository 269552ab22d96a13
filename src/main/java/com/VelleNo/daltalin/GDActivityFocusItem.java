/*
 * Holds one parsed activity: its id, name, category, quality/clarity combinations and the special
 * day names that cancel it. The constructor copies the NotSpecialDay JSON strings into its own
 * list; on a parse error it logs and keeps the names it read before the failure.
 */
package com.VelleNo.daltalin;

import com.galvivan.basecomponents.GDSessionContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class GDActivityFocusItem {
    Integer id = 0;
    String activity;
    String category;
    ArrayList<String> notSpecialDay; // not allowed good/bad days
    ArrayList<GDQualityClarityCombination> qualityClarityCombinations;

    public GDActivityFocusItem(GDSessionContext sessionContext, Integer id, String activity, String category, ArrayList<GDQualityClarityCombination> qualityClarityCombinations, JSONArray notSpecialDay)
    {
        this.id = id;
        this.activity = activity;
        this.category = category;
        this.qualityClarityCombinations = qualityClarityCombinations;
        // Created even when the JSON array is absent, so activitiesForDate can iterate it without
        // a null check.
        this.notSpecialDay = new ArrayList<>();
        if (notSpecialDay != null)
        {
            try {
                for (int i=0; i<notSpecialDay.length(); i++)
                {
                    this.notSpecialDay.add(notSpecialDay.getString(i));
                }
            } catch (JSONException e) {
                sessionContext.LogError("Failed parsing GDActivityFocusItem",e);
            }
        }
    }
}
