/*
 * Maps the base preferences and subscription-manager types to this app's classes through setClass,
 * so the factory that GDDaltaLinSession installs hands out those implementations.
 */
package com.VelleNo.daltalin;

import com.galvivan.androidbase.GDAndroidFactory;
import com.galvivan.basecomponents.GDBasePreferences;
import com.galvivan.basecomponents.GDSubscriptionManager;

public class GDDaltaLinFactory extends GDAndroidFactory {

    public GDDaltaLinFactory() {
        setClass(GDBasePreferences.class, GDPreferences.class);
        setClass(GDSubscriptionManager.class, GDDaltaLinSubscriptionManager.class);
    }
}
