/*
 * Builds paths under the working directory for bundled tools and picks the adb executable for the
 * current OS, falling back to a command lookup on other systems.
 */
package com.calvevo.controller.config;

import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.util.NBSSysUtil;

import java.io.File;
import java.text.MessageFormat;

/*
 *
 * 存放常用的路径常量，用于指明文件位置
 *
 */
public class NBSDirConfig {
    // 项目的根目录
    public static final String ROOT = System.getProperty("user.dir");
    /**
     * With ROOT /opt/app on a slash-separated system this gives /opt/app/vendor/adb/, trailing
     * separator included, so file names are appended directly.
     */
    public static final String VENDOR_DIR = MessageFormat.format("{0}{1}vendor{1}adb{1}", ROOT, File.separator);
    // adb 路径
    public static final String ADB_DIR = VENDOR_DIR;
    /**
     * Must stay declared before ADB_PATH: static fields initialise in order, and getAdbPath reads
     * MAC_ADB_DIR, which would still be null if declared later.
     */
    public static final String MAC_ADB_DIR = getMacAdbDir();
    public static final String ADB_PATH = getAdbPath();

    private static String getAdbPath() {
        String path = "";
        if (NBSSysUtil.OS_NAME.startsWith("win")) {
            // windows
            path = ADB_DIR + "adb.exe";
        } else if (NBSSysUtil.OS_NAME.startsWith("mac")) {
            // mac
            path = MAC_ADB_DIR + "adb";
        } else {
            path = NBSGlobals.getCommandPath("adb");
        }
        return path;
    }

    public static String getMacAdbDir() {
        return MessageFormat.format("{0}{1}vendor{1}monkeyrunner{1}", ROOT, File.separator);
    }

}
