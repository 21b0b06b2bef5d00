/*
 * Wraps one static NBSPortProvider for touch ports; init must run before pullPort, which delegates
 * straight to it.
 */
package com.calvevo.controller.units.device.base.port;

public class NBSTouchPortProvider {
    private static NBSPortProvider portProvider;

    public static void init(int start, int end) {
        portProvider = new NBSPortProvider(start, end);
    }

    public static int pullPort() {
        return portProvider.pullPort();
    }
}
