/*
 * The atomic counter starts at 1000 and never repeats a code across threads until it passes
 * Integer.MAX_VALUE and wraps.
 */
package com.zalnovik.rachid.androapp2020;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in their extras do not
 * replace each other.
 */
final class RequestCodes {
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return next.getAndIncrement();
    }
}
