/*
 * Schedules one delayed call of a listener per start, with a fresh daemon java.util.Timer each
 * time, and counts starts to pick the interval and apply the cap. The factory methods fill keys,
 * default seconds and listener; start reads the interval from the configurations each time, so a
 * changed definition takes effect on the next start. start, stop, set and setRetries are
 * synchronized, so calls from different threads do not interleave.
 */
package com.galvivan.basecomponents;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer: each start() calls the listener once, after the interval, on the timer's own
 * daemon thread (never on the caller's, even for 0 seconds). It does not start by itself, and it
 * can be started again, also from inside its own callback.
 * An interval key names a general definition whose number of seconds overrides the default. The
 * first start uses the first interval, later starts the recurring one.
 */
public class GDTimer extends GDBase {
    /**
     * Public and read without a lock; start increments it before scheduling, so a listener sees a
     * count that includes its own run.
     */
    public int retries = 0;            // number of starts so far
    /**
     * Negative means no cap; setRetries(0) makes every start return false.
     */
    private int maxRetries = -1;       // no limit
    private String intervalKey;
    private double seconds;
    private String recurringIntervalKey;
    private double recurringSeconds;
    private GDTimerListener listener;
    private Timer timer = null;

    protected GDTimer(GDSessionContext sessionContext) {
        super(sessionContext);
    }

    public static GDTimer timer(GDSessionContext sessionContext, double seconds, GDTimerListener listener) {
        // Without keys, both intervals are the given seconds, so every start waits the same time.
        return timer(sessionContext, null, seconds, null, seconds, listener);
    }

    public static GDTimer timer(GDSessionContext sessionContext, String intervalKey, double defaultSeconds, GDTimerListener listener) {
        // One key and one default serve the first and the recurring interval alike.
        return timer(sessionContext, intervalKey, defaultSeconds, intervalKey, defaultSeconds, listener);
    }

    public static GDTimer timer(GDSessionContext sessionContext, String intervalKey, double defaultSeconds,
                                String recurringIntervalKey, double recurringDefaultSeconds, GDTimerListener listener) {
        GDTimer timer = new GDTimer(sessionContext);
        timer.intervalKey = intervalKey;
        timer.seconds = defaultSeconds;
        timer.recurringIntervalKey = recurringIntervalKey;
        timer.recurringSeconds = recurringDefaultSeconds;
        timer.listener = listener;
        return timer;
    }

    /**
     * Replaces the interval (first and recurring) and the listener.
     */
    public synchronized GDTimer set(double seconds, GDTimerListener listener) {
        // With the keys cleared, interval returns the given seconds and ignores the
        // configurations.
        intervalKey = recurringIntervalKey = null;
        this.seconds = recurringSeconds = seconds;
        this.listener = listener;
        return this;
    }

    /**
     * Caps the number of starts.
     */
    public synchronized GDTimer setRetries(int retries) {
        maxRetries = retries;
        return this;
    }

    public boolean start() {
        return start(false);
    }

    /**
     * A pending run is dropped and the interval starts over. With restart the count of starts is
     * cleared too, so the timer runs as new. Returns false, without starting, once the retries are
     * spent.
     */
    public synchronized boolean start(boolean restart) {
        if (restart)
            retries = 0;
        // Example: after setRetries(3), the first three starts schedule runs and the fourth
        // returns false until start(true) clears the count.
        if (maxRetries >= 0 && retries >= maxRetries)
            return false;
        // retries is read before the increment, so only the first start since creation or restart
        // uses the first interval.
        double interval = (retries == 0) ? interval(intervalKey, seconds) : interval(recurringIntervalKey, recurringSeconds);
        retries++;
        // The previous timer is cancelled before the new one is stored, so at most one run is
        // pending.
        stop();
        final Timer runTimer = new Timer("GDTimer", true);
        // The listener is captured now, so a later set does not change the listener of a run
        // already scheduled.
        final GDTimerListener runListener = listener;
        timer = runTimer;
        // Seconds become milliseconds by truncation: 1.5 gives 1500 ms and 0.0004 gives 0; a
        // negative interval makes schedule throw IllegalArgumentException.
        runTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each run cancels its own timer so its daemon thread ends; it cancels runTimer,
                // not the field, so a newer timer started from the callback keeps running.
                runTimer.cancel();
                if (runListener != null)
                    runListener.onTimerFinished(GDTimer.this);
            }
        }, (long) (interval * 1000));
        return true;
    }

    public synchronized void stop() {
        // Cancelling drops a pending run; a run already in progress still finishes.
        if (timer != null)
            timer.cancel();
        timer = null;
    }

    private double interval(String key, double defaultSeconds) {
        // Without a key, a session or ready configurations, the default is used, so a timer works
        // before the configurations load.
        if (key == null || sessionContext == null || !sessionContext.isConfigurationsReady())
            return defaultSeconds;
        String value = configurations().getGeneralDefinition(key, false);
        // An error value from the configurations, or one that is not a number, also falls back to
        // the default.
        if (GDConfigurations.isError(value))
            return defaultSeconds;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultSeconds;
        }
    }
}
