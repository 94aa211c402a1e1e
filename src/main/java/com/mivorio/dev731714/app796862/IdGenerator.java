package com.mivorio.dev731714.app796862;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. A PendingIntent with the same request code and an
 * equal intent resolves to the existing one, so each call returns a code not given out before in
 * this process.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
