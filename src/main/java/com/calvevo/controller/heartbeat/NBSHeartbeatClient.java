/*
 * Keeps one private instance that receives device occupy and release events and forwards each one
 * as an OCCUPIED or RELEASE status message through NBSDeviceStatus. A type 0 heartbeat JSON
 * carrying the MAC address is serialized once, together with a stop flag and a single-thread
 * scheduler.
 */
package com.calvevo.controller.heartbeat;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.entity.NBSDeviceStatus;
import com.calvevo.controller.units.device.base.INBSDeviceUsingStatusListener;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NBSHeartbeatClient implements INBSDeviceUsingStatusListener {

    private static final int INTERVAL = 1000;

    private static NBSHeartbeatClient client = new NBSHeartbeatClient();
    private static AtomicBoolean isStop = new AtomicBoolean(true);
    private static ScheduledExecutorService executors = Executors.newSingleThreadScheduledExecutor();
    private static String heartBeatString;
    static {
        // Runs once at class load, so the string keeps NBSGlobals.MAC_ADDRESS as it was then and
        // ignores later changes.
        JsonObject heartBeatJO = new JsonObject();
        heartBeatJO.add("type", new JsonPrimitive(0));
        heartBeatJO.add("macAddress", new JsonPrimitive(NBSGlobals.MAC_ADDRESS));
        heartBeatString = heartBeatJO.toString();
    }

    private NBSHeartbeatClient() {
    }


    /**
     * Sets the flag before shutting the shared static executor down. A shut-down executor cannot
     * accept tasks again.
     */
    public static void stopHeartbeat() {
        isStop.set(true);
        NBSSysUtils.shutDownExecutorServiceGracefully(executors);
    }

    @Override
    public void onDeviceOccupied(String serialNumber) {
        NBSDeviceStatus.sendDeviceStatusMessage(serialNumber, NBSDeviceStatus.OCCUPIED);
    }

    @Override
    public void onDeviceRelease(String serialNumber) {
        NBSDeviceStatus.sendDeviceStatusMessage(serialNumber, NBSDeviceStatus.RELEASE);
    }

}
