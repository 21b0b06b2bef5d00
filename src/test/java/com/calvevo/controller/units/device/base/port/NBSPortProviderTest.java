package com.calvevo.controller.units.device.base.port;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class NBSPortProviderTest {

    @Test
    public void pullsFreePortsSkipsBusyOnesAndWrapsAround() throws Exception {
        int start = 47310;
        NBSPortProvider provider = new NBSPortProvider(start, start + 2);
        try (ServerSocket busy = new ServerSocket(start + 1)) {
            assertEquals(start, provider.pullPort());
            assertEquals(start + 2, provider.pullPort());
            assertEquals(start, provider.pullPort());
            try (ServerSocket first = new ServerSocket(start); ServerSocket last = new ServerSocket(start + 2)) {
                assertEquals(-1, provider.pullPort());
            }
        }
    }
}
