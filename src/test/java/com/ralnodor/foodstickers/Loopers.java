/*
 * Pumps Robolectric's paused main looper in short steps while real background threads run, for
 * tests that wait on asynchronous work.
 */
package com.ralnodor.foodstickers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;

final class Loopers {
    private Loopers() {}

    /**
     * Runs the (paused) main looper until the condition holds; background threads do real work meanwhile.
     * The Robolectric clock is frozen: each round also advances it by 10 ms, otherwise delayed messages
     * (e.g. Picasso's 200 ms completion batch on its dispatcher HandlerThread) never become due.
     */
    static boolean idleMainUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline uses wall-clock time, because the Robolectric clock only moves when idleFor
        // advances it.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        // After the timeout, one last idle runs whatever is queued before the final check. Callers
        // that pass a condition that is always false use this as a fixed wait.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
