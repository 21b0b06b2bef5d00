package com.calvevo.controller.config;

/**
 * 产品授权配置。未授权（没有授权文件）时：只允许连接一台手机，主控下线时通知客户端。
 */
public class NBSAuthConfig {
    // 未授权时的设备上限：已连接的设备数大于该值时拒绝新设备
    private static final int UNLICENSED_DEVICE_LIMIT = 0;

    public static int getDeviceLimit() {
        return UNLICENSED_DEVICE_LIMIT;
    }

    // 授权的主控在退出时保持锁定，未授权的主控退出时通知客户端已下线
    public static boolean isContinueLockMain() {
        return false;
    }
}
