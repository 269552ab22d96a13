/*
 * Holds one scored pairing of day quality names and integer clarity values copied from two JSON
 * arrays. If reading throws JSONException, the error is logged and the lists keep only what was
 * read before it. A failure in the quality array therefore leaves the clarity list empty.
 */
package com.VelleNo.daltalin;

import com.galvivan.basecomponents.GDSessionContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class GDQualityClarityCombination {
    ArrayList<String> dayQualities = new ArrayList<>();
    ArrayList<Integer> dayClarities = new ArrayList<>();
    /**
     * Set before parsing, so it is kept even when the arrays fail to parse.
     */
    int score;

    public GDQualityClarityCombination(GDSessionContext sc, JSONArray qualityArray, JSONArray clarityArray, int score) {
        this.score = score;

        try {
            for (int i=0; i < qualityArray.length(); i++) {
                this.dayQualities.add(qualityArray.getString(i));
            }
            for (int i=0; i < clarityArray.length(); i++) {
                this.dayClarities.add(clarityArray.getInt(i));
            }
        }
        catch (JSONException e) {
            sc.LogError("Failed parsing GDQualityClarityCombination", e);
        }
    }
}
