package com.calsalio.core;

/**
 * Settings the app sets before it starts the SDK: its key to the HTTP API and the addresses of the
 * cloud. The SDK names no cloud address of its own.
 */
public class AppInfo {
    public static String APPID;
    public static String APP_SECRET;
    /**
     * Base URL of the HTTP API, e.g. "https://api.example.com".
     */
    public static String host;
    /**
     * Base URL of the open HTTP API, used instead of host while isOpen is set.
     */
    public static String openhost;
    public static boolean isOpen = false;
    /**
     * UDP port the device listens on for discovery.
     */
    public static int udpPort = 18899;
    /**
     * Where discovery answers go: broadcast unless the app points them elsewhere.
     */
    public static String udpReplyHost = "255.255.255.255";
    public static int udpReplyPort = 18898;
}
