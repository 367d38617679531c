/*
 * Holds the name of the private folder where image parts are stored.
 */
package com.daltatra.CaloriesTimeline;

public class Utils {

    public static String tempPath = "caloriestimeline";
}
