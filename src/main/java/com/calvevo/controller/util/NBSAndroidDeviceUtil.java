/*
 * Drives Android devices through adb for testing: it launches an app, turns the screen on or off,
 * reads the screen size, checks installed apps and APK paths, and finds or kills processes. Some
 * methods send commands through the device object with NBSShellCommand.getShellCommandOutput.
 * Others build an adb -s serial command line and run it on the host, wrapped in cmd /c on Windows
 * or /bin/sh -c elsewhere, as chosen by NBSGlobals.OPERATING_SYSTEM. Package names are passed
 * through quoteShellArgument before they enter a device shell command. Failures are mostly logged
 * through NBSLoggerFormat and turned into fallback values such as -1, false or a zeroed array.
 */
package com.calvevo.controller.util;

import com.android.ddmlib.IDevice;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @description 安卓设备操作工具类
 */

public class NBSAndroidDeviceUtil {
    /**
     * 运行测试app
     *
     * @param device      设备对象
     * @param packageName app包名
     */
    public static void launchApp(IDevice device, String packageName) {
        String serialNumber = device.getSerialNumber();
        if (null != packageName) {
            // With -p, the LAUNCHER category and an event count of 1, monkey sends a single event
            // that opens the app's launcher activity, so no activity name is needed.
            String command = String.format("monkey -p %s -c android.intent.category.LAUNCHER 1", quoteShellArgument(packageName));
            NBSShellCommand.getShellCommandOutput(device, command);
        } else {
            //app 启动包名获取错误
            String message = "the package name of startup app is null";
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }
    }

    /**
     * 点亮屏幕
     *
     * @param device 安卓设备对象
     */
    public static void setDeviceScreenOn(IDevice device) {
        String serialNumber = device.getSerialNumber();
        // Both marker forms, state=OFF and mScreenOn=false, are accepted below, so either kind of
        // dumpsys output can trigger the key press.
        Object command = getScreenStateCommand(serialNumber);
        String commandOutput = NBSShellCommand.getCommandOutput(command);
        if (commandOutput.indexOf("state=OFF") > -1 || commandOutput.indexOf("mScreenOn=false") > -1) {
            // Keycode 26 is the power key and toggles the screen, so it is sent only when the
            // state reads off; sending it to a lit screen would turn it off.
            String commandScreenOn = String.format("adb -s %s shell input keyevent 26", serialNumber);
            NBSShellCommand.getCommandOutput(commandScreenOn);
        }
    }

    public static void lockScreen(IDevice device) {
        String serialNumber = device.getSerialNumber();
        Object command = getScreenStateCommand(serialNumber);
        String commandOutput = NBSShellCommand.getCommandOutput(command);
        // The blocker field is removed before matching, so only the remaining screen fields decide
        // the state.
        commandOutput = commandOutput.replace("mScreenOnBlockerAcquired=false", "");
        // 屏幕亮着时才发送电源键事件（熄屏时再按会点亮屏幕）
        if (commandOutput.indexOf("state=ON") > -1 || commandOutput.indexOf("mScreenOn=true") > -1) {
            String commandlockScreen = String.format("adb -s %s shell input keyevent 26", serialNumber);
            NBSShellCommand.getCommandOutput(commandlockScreen);
        }
    }

    /**
     * Builds a host argument array that runs dumpsys power on the device and keeps lines naming
     * mScreenOn or state. findstr treats space-separated words as alternatives, which matches the
     * pipe in grep -E.
     */
    private static Object getScreenStateCommand(String serialNumber) {
        Object cmd = null;
        String command = "";

        switch (NBSGlobals.OPERATING_SYSTEM) {
            case WINDOWS:
                command = String.format("adb -s %s shell dumpsys power | findstr \"mScreenOn state\"", serialNumber);
                cmd = new String[]{"cmd", "/c", command};
                break;
            case MAC:
            case LINUX:
                command = String.format("adb -s %s shell dumpsys power | grep -E \"mScreenOn|state\"", serialNumber);
                cmd = new String[]{"/bin/sh", "-c", command};
                break;
            case OTHER:
                command = String.format("adb -s %s shell dumpsys power | grep -E \"mScreenOn|state\"", serialNumber);
                cmd = new String[]{"/bin/sh", "-c", command};
                break;
            default:
                break;
        }
        return cmd;
    }

    /**
     * 获取屏幕大小
     */
    public static int[] getScreenSizeByCommand(String serialNumber) {
        // Returns {width, height}. It stays {0, 0} when the serial is null, the output has no
        // cur=, no space follows the value, or parsing fails.
        int[] size = new int[2];
        if (serialNumber == null) {
            return size;
        }
        String cmd = "";
        String output = "";

        switch (NBSGlobals.OPERATING_SYSTEM) {
            case WINDOWS:
                cmd = String.format("adb -s %s shell dumpsys window displays | findstr \"cur=\"", serialNumber);
                String[] command_win = {"cmd", "/c", cmd};
                output = NBSShellCommand.getCommandOutput(command_win);
                break;
            default:
                cmd = String.format("adb -s %s shell dumpsys window displays | grep \"cur=\"", serialNumber);
                String[] command = {"/bin/sh", "-c", cmd};
                output = NBSShellCommand.getCommandOutput(command);
                break;
        }

        if (output != null) {
            String tag = "cur=";
            int index = output.indexOf(tag);
            if (index != -1) {
                // Example: output containing cur=1080x2340 app=1080x2208 yields the text between
                // cur= and the next space, 1080x2340. That splits on x into width 1080 and height
                // 2340. Only the first cur= is read.
                int startIndex = index + tag.length();
                int spaceIndex = output.indexOf(' ', startIndex);
                if (spaceIndex > index) {
                    String string = output.substring(startIndex, spaceIndex);
                    try {
                        String[] screenSize = string.split("x");
                        int width = Integer.parseInt(screenSize[0]);//宽度
                        int height = Integer.parseInt(screenSize[1]);//高度
                        // Both parts are parsed before either slot is written, so a failure leaves
                        // the array at zero instead of half filled.
                        size[0] = width;
                        size[1] = height;
                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(serialNumber, output);
                        NBSLoggerFormat.deviceLogError(serialNumber, e);
                    }
                }
            }
        }
        return size;
    }


    /**
     * 获取apk的安装路径
     *
     * @param device      设备对象
     * @param packageName app包名
     */
    public static String getApkPath(IDevice device, String packageName) {
        //如果apk安装路径为：/data/app/com.whatsapp-1.apk
        String command = String.format("pm path %s", quoteShellArgument(packageName));
        String output = NBSShellCommand.getShellCommandOutput(device, command);
        //去掉 "package:"
        return output.replace("package:", "").trim();
    }


    /**
     * 判断cmd指令的结果是否包含特定字符串
     */
    public static boolean isContainingExpectedResult(String cmd, String expectedResult) {
        String output = "";
        // Runs cmd through the host OS shell so pipes and quoting inside it work. The result is
        // true only for non-empty output that contains expectedResult.
        switch (NBSGlobals.OPERATING_SYSTEM) {
            case WINDOWS:
                String[] command_win = {"cmd", "/c", cmd};
                output = NBSShellCommand.getCommandOutput(command_win);
                break;
            default:
                String[] command = {"/bin/sh", "-c", cmd};
                output = NBSShellCommand.getCommandOutput(command);
                break;
        }

        if (output == null) {
            return false;
        }

        if (output.length() < 1) {
            return false;
        }
        if(output.contains(expectedResult)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 杀死进行
     *
     * @param serialNumber 设备序列号
     * @param processName  进程的名称
     *                     进程的名称与包名并非完全对应，有些包名并非对应进程的名称。
     */
    public static void killProcess(String serialNumber, String processName) {
        try {
            // Looks up the pid first. A name that matches no process gives -1, and the overload
            // below then sends nothing.
            int pid = getProcessPid(serialNumber, processName);
            killProcess(serialNumber, pid);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    public static void killProcess(String serialNumber, int pid) {
        try {
            if (pid != -1) {
                // kill -9 sends SIGKILL, which the process cannot catch, so it ends at once
                // without running its own cleanup.
                String killCommand = String.format("adb -s %s shell kill -9 %d", serialNumber, pid);
                NBSShellCommand.getCommandOutput(killCommand);
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }


    /*finding the list of running processes  adb shell ps */
    public static int getProcessPid(String serialNumber, String processName) {
        try {
            //执行 "adb shell ps -A" 命令 在android 8.0(Android Oreo)上，使用"ps -A"指令列出所有的进程，而不需要额外的参数了。
            String cmd = "";
            boolean isOreoOrAbove = false;
            // The API level comes from the device container. A device not registered there falls
            // back to plain ps.
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                isOreoOrAbove = deviceEntity.getAndroidVersion().getApiLevel() >= 26;
            }
            cmd = String.format("adb -s %s shell ps", serialNumber);
            if (isOreoOrAbove) {
                cmd = String.format("adb -s %s shell ps -A", serialNumber);
            }
            // NBSShellCommand.getCommandWithPipe builds the host command array from the ps command
            // and processName.
            String[] command = NBSShellCommand.getCommandWithPipe(cmd, processName);
            String output = NBSShellCommand.getCommandOutput(command);
            String trimmedOutput = output.trim();
            //USER     PID    PPID   VSIZE   RSS     WCHAN    PC         NAME
            String regex = "^\\S+\\s+(\\d+)";
            // Without MULTILINE, ^ anchors only at the start of the trimmed output, so only its
            // first line can match. From u0_a12  4321  1 ..., the second column gives 4321. If the
            // ps header came first, PID is not digits and the result is -1.
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(trimmedOutput);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group(1));
                } catch (Exception e) {
                    NBSLoggerFormat.deviceLogError(serialNumber, e);
                }
            }
            // -1 covers no match, a pid too large for int, and any exception.
            return -1;
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        return -1;
    }

    /**
     * 判断进程是否存在
     *
     * @param serialNumber 设备序列号
     * @param processName  进程名称
     * @return 进程是否存在
     */
    public static boolean isProcessRunning(String serialNumber, String processName) {
        int pid = getProcessPid(serialNumber, processName);
        return pid != -1;
    }

    /**
     * 判断APP是否已安装
     *
     * @param device      设备对象
     * @param packageName 包名
     * @return 是否安装APP
     */
    public static boolean isAppInstalled(IDevice device, String packageName) {
        try {

            // pm list packages takes a filter and prints package:name lines. The result is true
            // when the output contains packageName anywhere, so an installed name that merely
            // contains it also counts.
            String command = String.format("pm list packages %s", quoteShellArgument(packageName));
            String output = NBSShellCommand.getShellCommandOutput(device, command);
            if (output == null) {
                return false;
            } else {
                return output.contains(packageName);
            }
        }catch (Exception e){
            NBSLoggerFormat.error(e);
            return false;
        }
    }

    /**
     * 将参数包装为设备 shell 的单引号字符串
     */
    public static String quoteShellArgument(String value) {
        // Closes the quote, adds an escaped quote and reopens it, so a'b becomes 'a'\''b' and the
        // shell sees one literal argument. A null value becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}
