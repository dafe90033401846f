/*
 * Hands out increasing int request codes from one counter for the whole process, starting at 1.
 */
package com.miritix.charlottedipanda;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new value, so two PendingIntents never
 * share a code.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // incrementAndGet gives concurrent callers distinct values.
        return lastId.incrementAndGet();
    }
}
