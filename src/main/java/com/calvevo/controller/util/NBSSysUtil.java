package com.calvevo.controller.util;

/**
 * OS_NAME is the lower-cased os.name system property, read once at class load.
 */
public class NBSSysUtil {

    // define some useful system parameters
    public final static String OS_NAME = System.getProperty("os.name").toLowerCase();
}
