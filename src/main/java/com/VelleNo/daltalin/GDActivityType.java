/*
 * Carries an activity name with its display title and optional description, as built by
 * GDActivityFocus.getActivityType.
 */
package com.VelleNo.daltalin;

public class GDActivityType {
    String activity;
    String title;
    String description;

    public GDActivityType(String activity, String title, String description)
    {
        this.activity = activity;
        this.title = title;
        this.description = description;
    }
}
