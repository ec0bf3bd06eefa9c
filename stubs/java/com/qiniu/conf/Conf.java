/*
 * Stand-in for the cloud store's Android client (settings). UP_HOST is where mkblk requests go:
 * the system property "cloudstore.up.host", read when this class loads; it is not final, so a run
 * that starts its server later may also assign it.
 */
package com.qiniu.conf;

public class Conf {
    public static String UP_HOST = System.getProperty("cloudstore.up.host", "http://127.0.0.1:8080");

    /** Bytes per chunk request (mkblk carries the first chunk of a block, bput the others). */
    public static final int CHUNK_SIZE = 1048576;

    /** Resends of a failed chunk request. */
    public static final int CHUNK_TRY_TIMES = 3;

    /** Message of the results that stand for a cancelled upload. */
    public static final String PROCESS_MSG = "upload cancelled";
}
