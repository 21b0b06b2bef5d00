/*
 * Reads the version name of the controller agent APK by running aapt's badging dump through the
 * platform shell and parsing the versionName attribute out of the filtered text. It also holds
 * fixed package, action and service names for the on-device agents. The shell and filter command
 * depend on NBSGlobals.OPERATING_SYSTEM, and AAPT_PATH comes from NBSGlobalConfig, whose static
 * setup runs on first access.
 */
package com.calvevo.controller.config;

import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

public class NBSApkConfig {
	//apk配置
	public static final String AGENT_PKGNAME = "com.appcam.androidclient";

    public static final String SOCKET_ACTION_START = "START_SOCKET_SERVICE";
    public static final String SOCKET_SERVICE_NAME = "com.appcam.SocketService";


    // tool apk
	public final static String AGENT_MAINCLASS = "stf.Agent";
	public final static String STF_ACTION_START = "stf.ACTION_START";
	public final static String STF_SERVICE_NAME = "stf.Service";

    public static final String CHECK_APK_SHELL = " dumpsys package com.appcam.androidclient";

    public static String getControllerAgentApkVersionName() {
        String result = "";
        switch (NBSGlobals.OPERATING_SYSTEM) {
            case WINDOWS:
                String cmd_win = String.format("%s dump badging %s | findstr versionName", NBSGlobalConfig.AAPT_PATH, NBSGlobals.CONTROLLER_AGENT_APK);
                String[] command_win = new String[]{"cmd" ,"/c", cmd_win};
                String output_win = NBSShellCommand.getCommandOutput(command_win);
                if (output_win.length() > 0) {
                    // Splits on runs of tabs, spaces and newlines, then strips the prefix and
                    // quotes from the first token containing versionName=, so versionName='1.2.3'
                    // yields 1.2.3; with no matching token the method returns the empty string
                    // without logging.
                    String[] array = output_win.split("[\\t \\n]+");
                    for (int i = 0; i < array.length; ++i) {
                        if (array[i].contains("versionName=")) {
                            result = array[i].replace("versionName=", "").replace("'", "").trim();
                            return result;
                        }
                    }
                } else {
                    NBSLoggerFormat.error("output_win is: " + output_win);
                }
                break;
            default:
                String cmd = String.format("%s dump badging %s | grep versionName", NBSGlobalConfig.AAPT_PATH, NBSGlobals.CONTROLLER_AGENT_APK);
                String[] command = new String[]{"/bin/sh", "-c", cmd};
                String output = NBSShellCommand.getCommandOutput(command);
                // Takes text from versionName= up to the next space, or to the end when none
                // follows; output containing versionName='1.2.3' compileSdkVersion='28' gives
                // 1.2.3.
                int index = output.indexOf("versionName=");
                if (index != -1 ) {
                    // 找到了
                    int spaceIndex = output.indexOf(' ', index);
                    // indexOf gives -1 when no space follows and can't equal index, where the v of
                    // versionName sits, so greater-than means a space was found.
                    if (spaceIndex > index) {
                        // 找到了一个空格
                        result = output.substring(index, spaceIndex).replace("versionName=", "").replace("'", "").trim();
                    } else {
                        // 表示后面没有空格了
                        result = output.substring(index).replace("versionName=", "").replace("'", "").trim();
                    }
                } else {
                    NBSLoggerFormat.error("output is: " + output);
                }
                break;
        }
        return result;
    }
}
