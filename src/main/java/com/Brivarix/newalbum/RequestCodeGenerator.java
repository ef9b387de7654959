package com.Brivarix.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents built on equal intents stay apart.
 */
public final class RequestCodeGenerator
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
