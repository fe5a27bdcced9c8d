package com.cytario.actransit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: replies of the local server arrive on the main looper, so a test idles it until the screen shows them. */
public final class Waits {
    private Waits() {
    }

    /** Idles the main looper (advancing its clock by step ms a turn) until the condition holds; fails after 15 s. */
    public static void until(BooleanSupplier condition, long step) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void until(BooleanSupplier condition) {
        until(condition, 10);
    }
}
