/*
 * Hands out ids from one static atomic counter: the first call returns 1, each later call the next
 * integer.
 */
package com.miritix.hlengiwemhlaba;

import java.util.concurrent.atomic.AtomicInteger;

/** Fresh ids, for PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // incrementAndGet gives distinct ids across threads; after Integer.MAX_VALUE it wraps to
        // Integer.MIN_VALUE.
        return lastId.incrementAndGet();
    }
}
