/*
 * Keeps named numeric scores in insertion order and merges score maps, replacing or adding per
 * key. getScore is the only read path, so a missing key acts as 0.0 both in reads and in
 * increments.
 */
package com.galvivan.basecomponents;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named scores. An absent score reads as 0.
 */
public class GDScoreMap extends GDBase {
    private final LinkedHashMap<String, Double> scores = new LinkedHashMap<>();

    public GDScoreMap(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    /**
     * With increment the value is added to the current score, otherwise it replaces it.
     */
    public void setScore(String key, Double value, boolean increment) {
        // An increment reads through getScore, so a new key starts from 0.0: adding 2.5 to an
        // absent key stores 2.5, and adding 1.0 again stores 3.5. Without increment a null value
        // is stored as is; with increment it is unboxed and throws NullPointerException.
        scores.put(key, increment ? getScore(key) + value : value);
    }

    public Double getScore(String key) {
        Double score = scores.get(key);
        return score == null ? 0.0 : score;
    }

    /**
     * Sets (or with increment adds) every score of the other map. False for a null map.
     */
    public boolean setScores(GDScoreMap other, boolean increment) {
        if (other == null)
            return false;
        // Keys new to this map are appended after its existing keys, in the other map's order.
        for (Map.Entry<String, Double> entry : other.scores.entrySet())
            setScore(entry.getKey(), entry.getValue(), increment);
        return true;
    }

    public boolean addScores(GDScoreMap other) {
        return setScores(other, true);
    }

    /**
     * The new instance comes from the factory and then receives a copy of the scores.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        GDScoreMap clone = (GDScoreMap) super.clone();
        clone.setScores(this, false);
        return clone;
    }
}
