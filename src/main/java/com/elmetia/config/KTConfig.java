package com.elmetia.config;

/**
 * The framework's settings: the analytics ids the game was given (empty or null turns that
 * analytics off).
 */
public class KTConfig {

    public static String primaryAnalyticsId;
    public static String secondaryAnalyticsId;
}
