package com.galvivan.basecomponents;

/**
 * Listener for GDTimer events.
 */
public interface GDTimerListener {
    /**
     * Called when the timer finishes running.
     * \param GDTimer - The timer that initiated this callback.
     */
    public void onTimerFinished( GDTimer tmr );
}
