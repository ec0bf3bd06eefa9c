package com.ZaldaTo.rec;

import java.nio.charset.Charset;

/**
 * The SDK's server addresses and shared constants. The hosts are settings: the system properties
 * recplay.api.host and recplay.share.host, or an assignment before the SDK talks to the server.
 */
public class Constants {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /** the API server: users, upload info, chunks, white list, switches, error logs */
    public static String API_HOST = System.getProperty("recplay.api.host", "http://127.0.0.1:8080");

    /** the site whose /video/play/ pages are the share links */
    public static String SHARE_HOST = System.getProperty("recplay.share.host", API_HOST);
}
