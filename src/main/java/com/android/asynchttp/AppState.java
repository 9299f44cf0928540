package com.android.asynchttp;

/**
 * Mutable statics, so a change affects every later reader in the process.
 */
public class AppState {
    // Request timeout in milliseconds
    public static int TIMEOUT_MS = 5000;
    
    // Proxy settings for HTTP requests
    public static boolean useProxy = true;
    public static String proxyHost = "203.0.113.10";
    public static int proxyPort = 8888;
}
