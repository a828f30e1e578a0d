package com.mivorio.dev666623.app682680;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one new in this process.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // The first call returns 1; the counter is shared across threads and never reset.
        return lastId.incrementAndGet();
    }
}
