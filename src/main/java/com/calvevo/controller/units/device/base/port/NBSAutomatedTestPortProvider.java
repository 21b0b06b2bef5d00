/*
 * Keeps two static port pools, one for Appium servers (4800–6000) and one for HTTP servers
 * (8880–8980), which init must build before any pull call. It also offers a helper that stops the
 * processes listening on a range of ports.
 */
package com.calvevo.controller.units.device.base.port;

import com.calvevo.controller.util.NBSNetUtil;

public class NBSAutomatedTestPortProvider {
    private static NBSPortProvider appiumPortProvider;
    private static NBSPortProvider httpServerPortProvider;


    public static void init() {
        appiumPortProvider = new NBSPortProvider(4800, 6000);
        httpServerPortProvider = new NBSPortProvider(8880,8980);
    }

    public static void killServers(int start, int end) {
        // The end port is included and port 5037 is always skipped; a pid of -1 means no process
        // was found for that port.
        for (int i = start; i < end + 1; i++) {
            if (5037 != i) {
                int pid = NBSNetUtil.getServerPid(i);
                if (-1 != pid) {
                    NBSNetUtil.stopProcess(pid);
                }
            }
        }
    }

    public static synchronized int pullAppiumPort() {
        return appiumPortProvider.pullPort();
    }

    public static int pullHttpServerPort() {
        return httpServerPortProvider.pullPort();
    }
}
