/*
 * Gives out distinct notification ids from any thread, starting at 1001.
 */
package com.galmerio.alviadut;

import java.util.concurrent.atomic.AtomicInteger;

final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return next.incrementAndGet();
    }
}
