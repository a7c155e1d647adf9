package com.wellelix.android.athena.mdmadmin;

/**
 *	Delay before initiating wipe flow
 *
 */
public class CleanupDelay
{
    /**
     * Milliseconds. Shared static, overwritten by CleanupReceiver on each start broadcast.
     */
    public static long cleanupDelay = 10000l;
}
