package com.selratia.abdellah_mani3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no earlier call handed out in this process. */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next()
    {
        // The first id is 1; concurrent callers never get the same id.
        return lastId.incrementAndGet();
    }
}
