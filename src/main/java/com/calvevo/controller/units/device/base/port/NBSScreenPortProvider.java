/*
 * Wraps one static NBSPortProvider for screen ports; init must run before pullPort, which is
 * synchronized on the class.
 */
package com.calvevo.controller.units.device.base.port;

public class NBSScreenPortProvider {
    private static NBSPortProvider portProvider;

    public static void init(int start, int end) {
        portProvider = new NBSPortProvider(start, end);
    }

    public static synchronized int pullPort() {
        return portProvider.pullPort();
    }
}
