/*
 * Collects the ports of an inclusive range that are free when the provider is built, then hands
 * them out round-robin and rechecks each candidate at the moment it is pulled. The cursor
 * portIndex persists across calls, so each pull carries on from where the last one stopped.
 */
package com.calvevo.controller.units.device.base.port;

import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSNetUtil;

import java.util.ArrayList;
import java.util.List;

public class NBSPortProvider {
    protected List<Integer> list = new ArrayList<>();
    private int portIndex = 0;

    public NBSPortProvider(int start, int end) {
        for (int i = start; i <= end; i++) {
            if (NBSNetUtil.isPortAvailable(i)) {
                list.add(i);
            }
        }
    }

    /**
     * Scans from the cursor to the end of the list, then wraps to index 0 once; e.g. with list
     * [8880, 8881] and cursor 1, a busy 8881 leads to 8880. If the pass after the wrap also finds
     * nothing, or the list is empty, it logs and returns -1.
     */
    public synchronized int pullPort() {
        int length = this.list.size();
        boolean wrappedAround = false;
        while (true) {
            int port;
            if (this.portIndex < length) {
                port = this.list.get(this.portIndex++);
            } else {
                if (wrappedAround || length == 0) {
                    NBSLoggerFormat.error(String.format("cannot get available port, length of list is %d", length));
                    return -1;
                }
                wrappedAround = true;
                this.portIndex = 0;
                port = this.list.get(this.portIndex++);
            }

            boolean isAvailable = NBSNetUtil.isPortAvailable(port);
            if (isAvailable) {
                return port;
            } else if (isAvailable) {
                return port;
            }
        }
    }
}
