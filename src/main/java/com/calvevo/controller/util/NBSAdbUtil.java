package com.calvevo.controller.util;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.calvevo.controller.config.NBSDirConfig;

/**
 * @description adb 工具类，所有调用者共用一个 AndroidDebugBridge
 */
public class NBSAdbUtil {
    // 等待连接 adb server 的最长时间
    private static final long CONNECT_TIMEOUT_MS = 15000L;
    // 等待初始设备列表的最长时间
    private static final long DEVICE_LIST_TIMEOUT_MS = 5000L;
    private static final long WAIT_INTERVAL_MS = 100L;

    private static AndroidDebugBridge bridge = null;

    /**
     * 获取 AndroidDebugBridge 实例，无法启动时返回 null
     */
    public static synchronized AndroidDebugBridge getADBInstance() {
        if (bridge != null) {
            return bridge;
        }
        try {
            String adbPath = NBSDirConfig.ADB_PATH;
            if (adbPath == null || adbPath.trim().isEmpty()) {
                adbPath = "adb";
            }
            AndroidDebugBridge.initIfNeeded(false);
            AndroidDebugBridge adb = AndroidDebugBridge.createBridge(adbPath.trim(), false);
            if (adb == null) {
                NBSLoggerFormat.error(String.format("fail to create adb bridge, adb path: %s", adbPath));
                return null;
            }

            // 等待连接上 adb server
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (!adb.isConnected() && System.currentTimeMillis() < deadline) {
                Thread.sleep(WAIT_INTERVAL_MS);
            }
            if (!adb.isConnected()) {
                NBSLoggerFormat.error(String.format("adb bridge is not connected after %d ms, adb path: %s", CONNECT_TIMEOUT_MS, adbPath));
                return null;
            }

            // 等待初始设备列表
            deadline = System.currentTimeMillis() + DEVICE_LIST_TIMEOUT_MS;
            while (!adb.hasInitialDeviceList() && System.currentTimeMillis() < deadline) {
                Thread.sleep(WAIT_INTERVAL_MS);
            }
            if (!adb.hasInitialDeviceList()) {
                NBSLoggerFormat.error("adb bridge has no initial device list yet");
            }
            NBSLoggerFormat.info(String.format("adb bridge connected, adb path: %s", adbPath));
            bridge = adb;
            return bridge;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            NBSLoggerFormat.error("interrupted while waiting for adb bridge");
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
        return null;
    }

    /**
     * 设备是否为 online 状态
     */
    public static boolean deviceIsOnline(IDevice device) {
        return device != null && device.isOnline();
    }
}
