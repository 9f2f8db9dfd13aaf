/*
 * Holds two shared string constants that name login and screen categories.
 */
package com.cyrotia.utils;

public class AnalyticsUtils {

    public static final String LoginCategory = "Login";
    public static final String ScreensCategory = "Screens";

}
