package com.calvevo.controller.entity;

/**
 * apk 的信息（来自 aapt dump badging）
 */
public class NBSApkInfo {
    // 启动 Activity，如 com.example.MainActivity；apk 没有启动 Activity 时为空字符串
    private final String launchableActivity;

    public NBSApkInfo(String launchableActivity) {
        this.launchableActivity = launchableActivity;
    }

    public String getLaunchableActivity() {
        return launchableActivity;
    }
}
