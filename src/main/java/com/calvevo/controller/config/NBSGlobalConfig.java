/*
 * Loads config/config.properties once, in a static initializer that runs on first use of the
 * class, and exposes the results as public static fields: data and protocol server addresses,
 * login URL, processor count, a device-use limit and the ffmpeg and aapt paths. The initializer
 * exits the JVM if the file can't be read. A bad or missing value instead stops the remaining
 * reads, logs the error and leaves checkConfig false with defaults in place. The tool-path getters
 * fall back from the configured path to a PATH lookup to a binary bundled under the project root,
 * and the URL getters format from the server fields at each call.
 */
package com.calvevo.controller.config;

import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

public class NBSGlobalConfig {
    // 这里的路径是相对于项目主目录的路径，java程序执行时的默认路径也是项目主目录
    private static final String filePath = "config/config.properties";

    /**
     * Default only; the static block replaces it with the processor count.
     */
    public static int cpuNumber = 4;

    public static String DATA_SERVER_IP = "";

    public static int DATA_SERVER_PORT = 0;

    public static String FFMPEG_PATH = "";

    public static String AAPT_PATH = "";

    /**
     * Stays 4 when parsing stops early; a configured 0, a missing key or non-numeric text also end
     * up as 4.
     */
    public static int MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME = 4;

    public static String LOGIN_URL = "";

    public static String PROTOCOL_SERVER_IP = "";

    public static int PROTOCOL_SERVER_PORT = 0;

    /**
     * True only when every read in the static block's second try completes; false means later
     * fields may still hold their defaults.
     */
    public static boolean checkConfig = false;

    private static Properties properties = new Properties();

    private static int screenHeight;
    static {
        boolean isPropertiesLoaded = false;
        // The stream is closed by try-with-resources; a read failure exits the JVM, so the steps
        // below only run with loaded properties.
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            properties.load(inputStream);
            isPropertiesLoaded = true;
        } catch (IOException e) {
            NBSLoggerFormat.error("读取全局配置文件出错" + e);
            isPropertiesLoaded = false;
            // 直接退出
            System.exit(1);
        }

        try {
            String tempString = properties.getProperty("device.screenHeight");
            if (tempString != null) {
                // A non-numeric value throws here and skips every assignment after it in this
                // block, including cpuNumber.
                screenHeight = new Integer(tempString);
            }

            // Clamped to at least 1 so later code never sees a zero or negative count from this
            // source.
            cpuNumber = Runtime.getRuntime().availableProcessors();
            if (cpuNumber < 1) {
                cpuNumber = 1;
            }
            DATA_SERVER_IP = properties.getProperty("dataServer.ip");
            // parseInt throws NumberFormatException on a missing key (null) or non-numeric text,
            // and the catch below then leaves LOGIN_URL, the protocol server fields and both tool
            // paths at their defaults.
            DATA_SERVER_PORT = Integer.parseInt(properties.getProperty("dataServer.port"));
            LOGIN_URL = properties.getProperty("login.url");
            PROTOCOL_SERVER_IP = properties.getProperty("protocolServer.ip");
            PROTOCOL_SERVER_PORT = Integer.parseInt(properties.getProperty("protocolServer.port"));
            // isPropertiesLoaded is always true here, since a load failure exits above.
            FFMPEG_PATH = getFfmpegPath(isPropertiesLoaded);
            AAPT_PATH = getAaptPath(isPropertiesLoaded);
            MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME = getMaxCountOfDevicesInUseAtTheSameTime(isPropertiesLoaded);
            // The getter returns 0 for unloaded, missing or unparsable values; negatives are kept
            // unchanged.
            if (MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME == 0) { // 表示可能遇到了某种错误
                MAX_COUNT_OF_DEVICES_IN_USE_AT_THE_SAME_TIME = 4;
            }
            checkConfig = true;
        } catch (Exception e) {
            String message = String.format("fail to read the properties file, exception: %s", e.getMessage());
            NBSLoggerFormat.error(message);
            NBSLoggerFormat.error(e);
            NBSLoggerFormat.error(e);
            checkConfig = false;
        }

        // Logged whether or not reading succeeded, so defaults are visible after a failure.
        String message = String.format("config info: cpuNumber: %d, data server ip: %s, data server port: %d," +
                        "ffmpeg path: %s, aapt path: %s",
                cpuNumber, DATA_SERVER_IP, DATA_SERVER_PORT,
                FFMPEG_PATH, AAPT_PATH);
        NBSLoggerFormat.info(message);
    }

    // 返回操作系统内核数的一半
    public static int getHalfCpuNumber() {
        // cpuNumber is public and writable, so this guards values set after static setup; 8 gives
        // 4, 3 gives 1 by integer division, 1 gives 1.
        if (cpuNumber < 1) {
            String message = String.format("cpu number is %d", cpuNumber);
            NBSLoggerFormat.error(message);
            return 1;
        }
        if (cpuNumber == 1) {
            return 1;
        } else {
            return cpuNumber / 2;
        }
    }

    /*
    ************* data server related urls ************
     */
    public static String getDataServerSdkConnectUrl() {
        return String.format("http://%s:%d/sdk/connect", DATA_SERVER_IP, DATA_SERVER_PORT);
    }

    public static String getDataServerTaskItemUrl() {
        return String.format("http://%s:%d/taskitem", DATA_SERVER_IP, DATA_SERVER_PORT);
    }

    public static String getDataServerManualTestDoneUrl() {
        return String.format("http://%s:%d/manual_test_done", DATA_SERVER_IP, DATA_SERVER_PORT);
    }

    public static String getDataServerManualTestUrl() {
        return String.format("http://%s:%d/manual_test", DATA_SERVER_IP, DATA_SERVER_PORT);
    }

    /*
    ************* end of data server related urls ************
     */

    /*
     ************* ffmpeg related methods ***************
     */

    public static String getFfmpegPath(boolean isPropertiesLoaded) {
        String result = "";

        // Returns empty rather than reading from an unloaded Properties object.
        if (!isPropertiesLoaded) {
            NBSLoggerFormat.error("the properties is not loaded");
            return result;
        }

        result = properties.getProperty("ffmpeg.path");

        // A missing key is turned into the empty string so new File below gets a non-null
        // argument.
        if (result == null) {
            result = "";
        }
        // Resolution order is configured path, then NBSGlobals.getCommandPath, then the bundled
        // binary under ROOT/vendor/os; the bundled path is returned without an existence check.
        File ffmpegFile = new File(result);
        if (ffmpegFile.exists() == false) {
            // 如果给出的ffmpeg路径不存在，再检查环境变量中是否有 ffmpeg
            result = NBSGlobals.getCommandPath("ffmpeg");
            File file = new File(result);
            if (file.exists() == false) {
                // 环境变量中也没有，使用项目自带的 ffmpeg
                switch (NBSGlobals.OPERATING_SYSTEM) {
                    case MAC:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}mac{1}ffmpeg{1}3.4{1}bin{1}ffmpeg", NBSDirConfig.ROOT, File.separator);
                        break;
                    case WINDOWS:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}windows{1}ffmpeg{1}bin{1}ffmpeg.exe", NBSDirConfig.ROOT, File.separator);
                        break;
                    case LINUX:
                        // Any arch string containing 86 selects the ffmpeg-32 build; every other
                        // arch gets ffmpeg-64.
                        if (NBSGlobals.OS_ARCH.contains("86")) {
                            // is 32
                            result = MessageFormat.format("{0}{1}vendor{1}os{1}linux{1}ffmpeg{1}ffmpeg-32{1}ffmpeg", NBSDirConfig.ROOT, File.separator);
                        } else {
                            // is 64
                            result = MessageFormat.format("{0}{1}vendor{1}os{1}linux{1}ffmpeg{1}ffmpeg-64{1}ffmpeg", NBSDirConfig.ROOT, File.separator);
                        }
                        break;
                    // OTHER reuses the bundled mac build.
                    case OTHER:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}mac{1}ffmpeg{1}3.4{1}bin{1}ffmpeg", NBSDirConfig.ROOT, File.separator);
                        break;
                    default:
                        result = "";
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Same three-step resolution as getFfmpegPath using the aapt.path key and vendor/os/<os>/aapt,
     * with no 32/64-bit split on Linux; OTHER again uses the mac binary.
     */
    public static String getAaptPath(boolean isPropertiesLoaded) {
        String result = "";
        if (!isPropertiesLoaded) {
            NBSLoggerFormat.error("the properties is not loaded");
            return result;
        }
        result = properties.getProperty("aapt.path");
        if (result == null) {
            result = "";
        }
        File aaptFile = new File(result);
        if (aaptFile.exists() == false) {
            // 如果给出的aapt路径不存在，再检查环境变量中是否有 aapt
            result = NBSGlobals.getCommandPath("aapt");
            File file = new File(result);
            if (file.exists() == false) {
                // 环境变量中也没有，使用项目自带的 aapt
                switch (NBSGlobals.OPERATING_SYSTEM) {
                    case MAC:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}mac{1}aapt{1}aapt", NBSDirConfig.ROOT, File.separator);
                        break;
                    case WINDOWS:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}windows{1}aapt{1}aapt.exe", NBSDirConfig.ROOT, File.separator);
                        break;
                    case LINUX:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}linux{1}aapt{1}aapt", NBSDirConfig.ROOT, File.separator);
                        break;
                    case OTHER:
                        result = MessageFormat.format("{0}{1}vendor{1}os{1}mac{1}aapt{1}aapt", NBSDirConfig.ROOT, File.separator);
                        break;
                    default:
                        result = "";
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 as a sentinel for unloaded properties, a missing key or unparsable text; the
     * static block maps 0 to 4, and any other integer is returned as is.
     */
    public static int getMaxCountOfDevicesInUseAtTheSameTime(boolean isPropertiesLoaded) {
        if (!isPropertiesLoaded) {
            NBSLoggerFormat.error("the properties is not loaded");
            return 0;
        }
        String value = properties.getProperty("maxCountOfDevicesInUseAtTheSameTime");
        if (value == null) {
            NBSLoggerFormat.error("Fail to get the maxCountOfDevicesInUseAtTheSameTime property");
            return 0;
        }
        // 尝试将 value 解析为整数
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            NBSLoggerFormat.error("the value is not an integer: " + value);
        }
        return 0;
    }
}
