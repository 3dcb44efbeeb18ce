/*
 * Holds the server endpoints and timing values read elsewhere in the app.
 */
package com.solvator.location;

/**
 * Contains values used to connect to server
 */
public class AppConfig {

    public static final String URL_SERVICE = "http://tracker.example:8080/addlocation.php";
    /**
     * Unlike the other values, this field is not final and can be changed at runtime.
     */
    public static long interval = 5000;
    public static int DELAY_TIME = 5000;

    /**
     * The caller appends the ID after the trailing "id=".
     */
    public static final String URL_RESET = "http://tracker.example:8080/removeid.php?id=";
    public static final String URL_TAG = "http://tracker.example/*";
    public static final String URL_SHARE_LOC = "http://tracker.example/";
}
