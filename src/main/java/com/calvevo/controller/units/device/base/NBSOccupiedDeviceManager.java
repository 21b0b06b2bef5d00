/*
 * Keeps a process-wide record of which device serial numbers are occupied, each with its
 * timestamp, and tells registered listeners when a device is occupied or released. Remote control
 * claims a device without waiting and fails if it is taken, while monitor tasks block until the
 * device is free. isAvailable combines the global in-use limit, the occupied map and the device's
 * online state. A release also wakes one thread that registered a lock object in
 * waitForOccupiedDevicesMap.
 */
package com.calvevo.controller.units.device.base;

import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSDeviceStatus;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 这个类实现了设备占用情况的记录功能，并通知监听者设备的占用和释放。
 */
public class NBSOccupiedDeviceManager {
    private static final Object availableLocker = new Object();
    /**
     * Maps serial number to the timestamp given when the device was occupied; its size is checked
     * against the global in-use limit.
     */
    private static Map<String, Long> occupiedDevicesMap =
            new ConcurrentHashMap<>();

    /**
     * Maps serial number to a lock object that a waiting thread registered; a release calls
     * notifyAll on it and removes the entry.
     */
    private static Map<String, Object> waitForOccupiedDevicesMap =
            new ConcurrentHashMap<String, Object>();

    private static List<INBSDeviceUsingStatusListener> deviceUsingStatusListeners =
            new CopyOnWriteArrayList<INBSDeviceUsingStatusListener>();

    /**
     * Non-blocking claim for remote control: returns false when the device is already occupied,
     * otherwise records it, notifies listeners and returns true.
     */
    public static boolean addToRemoteControlMap(Long timestamp, String serialNumber) {
        // putIfAbsent 使检查与占用成为一步，两个同时请求的线程只有一个能占用
        if (isConflicted(serialNumber) || occupiedDevicesMap.putIfAbsent(serialNumber, timestamp) != null) {
            removeFromRemoteControlMap(serialNumber, false);    // 冲突，从占用列表中移除
            return false;
        }
        notifyDeviceOccupied(serialNumber);   // 通知设备已占用

        String msg = String.format("device: %s is remote controlling", serialNumber);
        NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
        return true;
    }

    /**
     * Blocks until the serial number is free, then records it and sends a WAIT status message;
     * listeners are not notified here, so notifyMonitorTaskDeviceOccupied is the separate step for
     * that.
     */
    public static void addToMonitorTaskMap(Long timestamp, String serialNumber) {
        addToMap(timestamp, serialNumber);
        String msg = String.format("device: %s is running monitor task", serialNumber);
        NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
        msg = String.format("the size of runTaskDeviceMap is: " + occupiedDevicesMap.size());
        NBSLoggerFormat.deviceLogInfo(serialNumber, msg);

        // 发送消息，设备处于等待任务状态
        NBSDeviceStatus.sendDeviceStatusMessage(serialNumber, NBSDeviceStatus.WAIT);
    }

    /**
     * 通知设备已被监控任务占用
     * @param serialNumber
     */
    public static void notifyMonitorTaskDeviceOccupied(String serialNumber) {
        notifyDeviceOccupied(serialNumber);
    }

    /**
     * Static synchronized, so only one thread at a time polls here, every 1 ms, while others block
     * on the class lock. An interrupt is logged and the loop keeps waiting.
     */
    private static synchronized void addToMap(Long timestamp, String serialNumber) {
        // 等待设备被释放后再占用
        while (occupiedDevicesMap.containsKey(serialNumber)) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                NBSLoggerFormat.deviceLogError(serialNumber, "Thread sleep error");
            }

            NBSLoggerFormat.deviceLogInfo(serialNumber, "map already contain: " + timestamp);
        }

        occupiedDevicesMap.put(serialNumber, timestamp);
    }

    private static boolean isConflicted(String serialNumber) {
        boolean conflicted = false;
        if (occupiedDevicesMap.containsKey(serialNumber)) {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "is conflicted");
            conflicted = true;
        } else {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "is not conflicted");
        }

        return conflicted;
    }

    /**
     * Returns false when the occupied map is at the global limit, when this serial is occupied,
     * when the device is unknown to NBSDeviceContainerHandler or offline, or when any exception is
     * thrown.
     */
    public static boolean isAvailable(String serialNumber) {
        try {
            // Example: with a limit of 5 and five occupied devices, every serial number is
            // reported unavailable, including ones not in the map.
            if (occupiedDevicesMap.size() >= NBSGlobalConfig.MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME) {
                NBSLoggerFormat.error("the size of occupiedDevicesMap has exceeded the maximum limit");
                return false;
            }

            boolean available = true;
            synchronized (availableLocker) {
                Iterator<Map.Entry<String, Long>> iterator = occupiedDevicesMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Long> entry = iterator.next();
                    if (serialNumber.equals(entry.getKey())) {
                        available = false;
                        break;
                    }
                }

                if (available) {
                    NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                    if(deviceEntity != null && deviceEntity.isOnline()){
                        available = true;
                    }else{
                        available = false;
                    }
                }

                return available;
            }
        } catch (Exception e) {
            String msg = String.format("check device is available fail, exception: %s", e.getMessage());
            NBSLoggerFormat.deviceLogError(serialNumber, msg);
            return false;
        }
    }
    public static boolean hasOccupiedDevicesMapReachedMaximumLimit() {

        return (occupiedDevicesMap.size() >= NBSGlobalConfig.MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME);
    }

    public static void addTowaitForOccupiedDevicesMap(String serialNumber, Object locker) {
        waitForOccupiedDevicesMap.put(serialNumber, locker);
    }

    /**
     * 根据serialNumber，移除occupiedDevicesMap中的管理项
     */
    public static void removeFromRemoteControlMap(String serialNumber, boolean sendMessage) {
        occupiedDevicesMap.remove(serialNumber);
        if (sendMessage) {
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null && deviceEntity.isOnline()) {
                notifyDeviceRelease(serialNumber);
                String msg = String.format("release the remote controlling: %s", serialNumber);
                NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "the device is offline");
            }
        }
    }

    /**
     * Listeners are notified and a waiter woken unless the caller says the device went offline.
     */
    public static void removeFromMonitorTaskMap(String serialNumber, boolean isDeviceOffline) {
        try {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "the size of runTaskDeviceMap is: " + occupiedDevicesMap.size());
            occupiedDevicesMap.remove(serialNumber);
            if (!isDeviceOffline) {
                notifyDeviceRelease(serialNumber);
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    private static void notifyDeviceRelease(String serialNumber) {
        for (INBSDeviceUsingStatusListener listener : deviceUsingStatusListeners) {
            listener.onDeviceRelease(serialNumber);
        }

        // 唤醒一个等待占用设备的线程
        if (!waitForOccupiedDevicesMap.isEmpty()) {
            Iterator<Map.Entry<String, Object>> iter = waitForOccupiedDevicesMap.entrySet().iterator();
            Map.Entry<String, Object> entry = iter.next();
            Object locker = entry.getValue();
            synchronized (locker) {
                locker.notifyAll();
            }
            waitForOccupiedDevicesMap.remove(entry.getKey());
        }
    }

    private static void notifyDeviceOccupied(String serialNumber) {
        for (INBSDeviceUsingStatusListener listener : deviceUsingStatusListeners) {
            listener.onDeviceOccupied(serialNumber);
        }
    }


    /**
     * The contains check keeps the same listener from being added twice through this method.
     */
    public static void addDeviceUsingStatusListener(INBSDeviceUsingStatusListener listener) {
        if (!deviceUsingStatusListeners.contains(listener)) {
            deviceUsingStatusListeners.add(listener);
        }
    }

    public static void removeDeviceUsingStatusListener(INBSDeviceUsingStatusListener listener, String serialNumber) {
        boolean removed = deviceUsingStatusListeners.remove(listener);
        NBSLoggerFormat.deviceLogInfo(serialNumber, removed + "--remove device listener--" + listener);
    }

}
