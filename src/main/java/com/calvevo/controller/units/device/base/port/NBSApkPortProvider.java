/*
 * Holds one static NBSPortProvider, which each init call replaces with a new provider over the
 * given inclusive port range.
 */
package com.calvevo.controller.units.device.base.port;

public class NBSApkPortProvider {
    private static NBSPortProvider portProvider;

    public static void init(int start, int end) {
        portProvider = new NBSPortProvider(start, end);
    }
}
