/*
 * Runs GDTimer with real waits and a queue the callback feeds, checking how often it fires, on
 * which thread and after which wait. The first test shows the first wait used once and the
 * recurring wait on the next start. The second shows the retry limit ending restarts made from
 * inside the callback.
 */
package com.galvivan.basecomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GDTimerTest {
    private final GDSessionContext context = new GDSessionContext();

    @Test
    public void firesOncePerStartThenUsesTheRecurringInterval() throws Exception {
        LinkedBlockingQueue<Thread> fired = new LinkedBlockingQueue<>();
        // First wait 0, recurring wait 60: the first start fires at once and the second waits 60
        // s.
        GDTimer timer = GDTimer.timer(context, "FirstWait", 0, "RecurringWait", 60, t -> fired.add(Thread.currentThread()));

        assertTrue(timer.start());
        Thread firedOn = fired.poll(5, TimeUnit.SECONDS);
        // The callback runs on a thread other than the test's.
        assertNotSame(Thread.currentThread(), firedOn);
        // One start gives one firing: nothing more comes within 300 ms.
        assertEquals(null, fired.poll(300, TimeUnit.MILLISECONDS));

        // The second start waits the recurring 60 s instead of the first 0 s.
        assertTrue(timer.start());
        assertEquals(null, fired.poll(500, TimeUnit.MILLISECONDS));
        timer.stop();
        // Two starts leave retries at 2.
        assertEquals(2, timer.retries);
    }

    @Test
    public void startFailsOnceTheRetriesAreSpent() throws Exception {
        LinkedBlockingQueue<GDTimer> fired = new LinkedBlockingQueue<>();
        // Re-armed from inside its own callback until start() refuses.
        GDTimer timer = GDTimer.timer(context, 0, t -> { if (t.start()) fired.add(t); }).setRetries(3);

        assertTrue(timer.start());
        assertEquals(timer, fired.poll(5, TimeUnit.SECONDS));
        assertEquals(timer, fired.poll(5, TimeUnit.SECONDS));
        assertEquals(null, fired.poll(300, TimeUnit.MILLISECONDS));
        // Once the retries are spent, start keeps answering false.
        assertFalse(timer.start());
    }
}
