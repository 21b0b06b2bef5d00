/*
 * Keeps one class-wide, thread-safe map from string keys to screen touch managers.
 */
package com.calvevo.controller.map;

import com.calvevo.controller.units.device.minitouch.NBSScreenTouchManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NBSMapManager {

    private static Map<String, NBSScreenTouchManager> minitouchManagerMap = new ConcurrentHashMap<>();
}
