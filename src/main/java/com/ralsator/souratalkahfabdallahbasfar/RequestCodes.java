/*
 * Codes start at 1 and rise by one per call on any thread; the counter lasts only as long as the
 * process.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so that one with new extras does not
 * match an earlier one with the same action.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
