package com.calvevo.controller.server.websocket.collection;

import com.calvevo.controller.units.device.minitouch.NBSScreenTouch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每台设备对应的 minitouch 连接
 */
public final class NBSSocketCollection {
    private static final Map<String, NBSScreenTouch> miniTouchMap = new ConcurrentHashMap<>();

    public static boolean hasMiniTouch(String serialNumber) {
        return miniTouchMap.containsKey(serialNumber);
    }

    public static boolean getTouchContainsKey(String serialNumber) {
        return hasMiniTouch(serialNumber);
    }

    public static void addMiniTouch(String serialNumber, NBSScreenTouch screenTouch) {
        miniTouchMap.put(serialNumber, screenTouch);
    }

    public static void removeMiniTouch(String serialNumber) {
        miniTouchMap.remove(serialNumber);
    }

    public static NBSScreenTouch getMiniTouch(String serialNumber) {
        return miniTouchMap.get(serialNumber);
    }
}
