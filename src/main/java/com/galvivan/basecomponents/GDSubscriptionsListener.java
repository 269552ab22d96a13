/*
 * A callback with one no-argument notification that subscriptions were updated.
 */
package com.galvivan.basecomponents;

public interface GDSubscriptionsListener {
    void onSubscriptionUpdated();
}
