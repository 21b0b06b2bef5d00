package com.calvevo.controller.util;

import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSApkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 通过 aapt dump badging 读取 apk 信息
 */
public class NBSApkUtil {
    // package: name='com.example' versionCode='1' versionName='1.0'
    private static final Pattern PACKAGE_PATTERN = Pattern.compile("^package: name='([^']*)'", Pattern.MULTILINE);
    // launchable-activity: name='com.example.MainActivity'  label='' icon=''
    private static final Pattern LAUNCHABLE_ACTIVITY_PATTERN = Pattern.compile("^launchable-activity: name='([^']*)'", Pattern.MULTILINE);

    /**
     * 读取 apk 信息，失败时返回 null
     */
    public NBSApkInfo getApkInfo(String apkPath) {
        String[] command = {NBSGlobalConfig.AAPT_PATH, "dump", "badging", apkPath};
        String output = NBSShellCommand.getCommandOutput(command);

        Matcher packageMatcher = PACKAGE_PATTERN.matcher(output);
        if (!packageMatcher.find()) {
            // aapt 无法解析该文件
            String message = String.format("fail to dump apk: %s, output: %s", apkPath, output.trim());
            NBSLoggerFormat.error(message);
            return null;
        }

        String launchableActivity = "";
        Matcher activityMatcher = LAUNCHABLE_ACTIVITY_PATTERN.matcher(output);
        if (activityMatcher.find()) {
            launchableActivity = activityMatcher.group(1);
        } else {
            NBSLoggerFormat.error(String.format("no launchable activity in apk: %s", apkPath));
        }
        return new NBSApkInfo(launchableActivity);
    }
}
