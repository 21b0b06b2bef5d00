package com.calvevo.controller.units.device.base;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 主控持有的设备容器：设备对象、设备的节点管理器（与任务平台交互）以及设备服务的管理类
 */
public class NBSDeviceContainerHandler {
    private static final Map<String, NBSDeviceEntity> deviceMap = new ConcurrentHashMap<>();
    private static final Map<String, NBSDeviceNodeManager> nodeManagerMap = new ConcurrentHashMap<>();
    private static final Map<String, NBSDeviceConnectListenerManager> listenerManagerMap = new ConcurrentHashMap<>();

    public static NBSDeviceEntity getDevice(String serialNumber) {
        return serialNumber == null ? null : deviceMap.get(serialNumber);
    }

    public static Collection<NBSDeviceEntity> getDevices() {
        return deviceMap.values();
    }

    public static boolean hasDevice(String serialNumber) {
        return serialNumber != null && deviceMap.containsKey(serialNumber);
    }

    public static boolean addDevice(NBSDeviceEntity deviceEntity) {
        if (deviceEntity == null || deviceEntity.getSerialNumber() == null) {
            return false;
        }
        return deviceMap.putIfAbsent(deviceEntity.getSerialNumber(), deviceEntity) == null;
    }

    // 删除设备对象（其节点管理器在广播下线之后，由 synWithNodeManager 删除）
    public static void deleteDevice(String serialNumber) {
        deviceMap.remove(serialNumber);
    }

    public static int getDeviceCount() {
        return deviceMap.size();
    }

    // 每个定时周期驱动所持设备的节点管理器，删除已下线设备的节点管理器
    public static void synWithNodeManager() {
        for (Map.Entry<String, NBSDeviceNodeManager> entry : nodeManagerMap.entrySet()) {
            if (deviceMap.containsKey(entry.getKey())) {
                entry.getValue().run();
            } else {
                nodeManagerMap.remove(entry.getKey());
            }
        }
    }

    public static void addNodeManager(NBSDeviceEntity deviceEntity) {
        nodeManagerMap.put(deviceEntity.getSerialNumber(), new NBSDeviceNodeManager(deviceEntity));
    }

    public static NBSDeviceNodeManager getNodeManager(String serialNumber) {
        return nodeManagerMap.get(serialNumber);
    }

    public static void sendDeviceInfo(NBSDeviceEntity deviceEntity) {
        NBSDeviceNodeManager nodeManager = nodeManagerMap.get(deviceEntity.getSerialNumber());
        if (nodeManager != null) {
            nodeManager.sendDeviceInfo();
        } else {
            NBSLoggerFormat.deviceLogInfo(deviceEntity.getSerialNumber(), "no node manager to send device info");
        }
    }

    public static void addDeviceConnectListenerManager(String serialNumber, NBSDeviceConnectListenerManager manager) {
        listenerManagerMap.put(serialNumber, manager);
    }

    public static boolean hasDeviceConnectListenerManager(String serialNumber) {
        return listenerManagerMap.containsKey(serialNumber);
    }

    public static NBSDeviceConnectListenerManager getDeviceConnectListenerManager(String serialNumber) {
        return listenerManagerMap.get(serialNumber);
    }

    public static void addDeviceConnectListener(String serialNumber, INBSDeviceConnectListener listener) {
        NBSDeviceConnectListenerManager manager = listenerManagerMap.get(serialNumber);
        if (manager != null) {
            manager.addDeviceConnectListener(listener);
        } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "no device connect listener manager");
        }
    }

    public static void removeDeviceConnectListener(String serialNumber, INBSDeviceConnectListener listener) {
        NBSDeviceConnectListenerManager manager = listenerManagerMap.get(serialNumber);
        if (manager != null) {
            manager.removeDeviceConnectListener(listener);
        }
    }
}
