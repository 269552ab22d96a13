/*
 * Package-private callback interface with one no-argument method, onConfigurationsLoaded.
 */
package com.galvivan.basecomponents;

interface GDConfigurationsListener {
    void onConfigurationsLoaded();
}
