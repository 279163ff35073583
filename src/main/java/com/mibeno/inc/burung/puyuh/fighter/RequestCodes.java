package com.mibeno.inc.burung.puyuh.fighter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call, so that two pending
 * intents of the app never share one.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // Atomic, so callers on different threads still get distinct codes; the first code is 1.
        return last.incrementAndGet();
    }
}
