/*
 * Build constants: a build type label, the log file name, cache keys, and the API path, which
 * holds no scheme or host.
 */
package com.calsatra.gapps.core;

public class Define {
    public static final String BUILD_TYPE   = "LIVE";
    public static final String LOG_FILENAME = "log.txt";

    public static final String CACHE_KEY_UUID = "uuid";
    public static final String CACHE_KEY_AGREE_TERMS = "agreeterms";

    // API HOST URL
    public static final String HOST_URL = "/index.aspx";
}
