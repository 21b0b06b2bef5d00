package com.calvevo.controller.common;

import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSStringUtil;
import com.calvevo.controller.util.NBSSysUtil;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Global values, such as system dependent settings and configuration.
 */
public class NBSGlobals {
    public static final String LOCAL_HOST = "127.0.0.1";
    public static final int LOCAL_PORT = 8080;
    public static final String LOCAL_URL = String.format("%s:%d", LOCAL_HOST, LOCAL_PORT);

    /**
     * Static fields are set in textual order when the class loads, so the OS and arch are detected
     * and logged at that point.
     */
    public static final NBSOperatingSystem OPERATING_SYSTEM = getOperatingSystem();
    public static final String OS_ARCH = getOsArch();
    public static final String LINE_SEPARATOR = System.lineSeparator();

    public static final String CONTROLLER_AGENT_APK = getControllerAgentApkPath();
    public static final String APPIUM = getAppiumDirectory();
    public static final String APPIUM_ANDROID_BOOTSTRAP_CLASSES = getAppiumAndroidBootstrapClassesPath();
    public static final String APPIUM_PYTHON = getAppiumPythonDirectory();
    public static final String APPIUM_NODE = getAppiumNodeDirectory();
    /**
     * The node apk, test-case and log directories sit under ROOT/vendor/script/appium_node.
     */
    public static final String NODE_APK_DIRECTORY = getNodeApkDirectory();
    public static final String NODE_TEST_CASE_DIRECTORY = getNodeTestCaseDirectory();
    public static final String NODE_LOG_DIRECTORY = getNodeLogDirectory();
    /**
     * The script paths and PYTHON_TEST_LOG_DIRECTORY read APPIUM_PYTHON, so they must stay below
     * it. Moved above it, they would read null and MessageFormat would build a path starting with
     * "null".
     */
    public static final String START_HTTP_SERVER_SCRIPT = getStartHttpServerScript();
    public static final String AUTOTEST_MODE_SCRIPT = getAutotestModeScript();
    public static final String MONKEY_MODE_SCRIPT = getMonkeyModeScript();
    public static final String PYTHON_TEST_LOG_DIRECTORY = getPythonTestLogDirectory();

    /**
     * A port bound on loopback serves as a one-instance-per-machine lock.
     */
    private static final int PROVIDER_INSTANCE_PORT = 9751;
    private static final int DAYS_OF_OLD_FILE = 5;
    /**
     * For output such as java version "1.8.0_292" this matches 1.8.0_292: a digit run, then any
     * characters other than dot, whitespace or quote, then more dot-led segments.
     */
    private static final String VERSION_REGEX = "([0-9]+[^\\.\\s\"]*(\\.[0-9]+[^\\.\\s\"]*)*)";

    public static InetAddress LOCAL_INET_ADDRESS;
    public static String MAC_ADDRESS;
    /**
     * Kept in a static field and never closed here, so the port stays bound while the process runs
     * and a second instance gets a BindException.
     */
    private static ServerSocket PROVIDER_INSTANCE_SOCKET;

    /**
     * Return the operating system.
     * @return the operating system.
     */
    public static NBSOperatingSystem getOperatingSystem() {
        String message = String.format("current operating system is %s", NBSSysUtil.OS_NAME);
        NBSLoggerFormat.info(message);

        // Only these lowercase prefixes are recognised. Any other name maps to OTHER.
        if (NBSSysUtil.OS_NAME.startsWith("win")) {
            return NBSOperatingSystem.WINDOWS;
        } else if (NBSSysUtil.OS_NAME.startsWith("mac")) {
            return NBSOperatingSystem.MAC;
        } else if (NBSSysUtil.OS_NAME.startsWith("linux")) {
            return NBSOperatingSystem.LINUX;
        }
        return NBSOperatingSystem.OTHER;
    }

    /**
     * Return the arch of the operating system.
     * @return the operating system arch.
     */
    public static String getOsArch() {
        String osArch = System.getProperty("os.arch");
        String message = String.format("current os arch is %s", osArch);
        NBSLoggerFormat.info(message);
        return osArch;
    }

    /**
     * Check whether the system running environment is OK.
     * @return true if the running environment is OK, otherwise return false.
     */
    public static boolean checkEnvironment(){
        boolean status;
        if (!NBSGlobalConfig.checkConfig) {
            NBSLoggerFormat.error("some error in the config file");
            return false;
        }

        // The command checks run only when the files exist, because they mark ffmpeg and aapt
        // executable and fail on a missing path.
        boolean checkCommand = false;
        try {
            // This runs first and binds the lock port even if a later check fails.
            boolean checkServer = checkServerAndPort();
            boolean checkFile = NBSGlobals.checkFileExistence();

            if (checkFile){
                checkCommand = checkCommandLineEnvironment();
            }

            status = checkServer && checkFile && checkCommand;
        } catch (Exception e) {
            String message = String.format("fail to check the running environment, exception: %s", e.getMessage());
            NBSLoggerFormat.error(message);
            status = false;
        }

        if (!status) {
            String message = "fail to check the running environment";
            NBSLoggerFormat.error(message);
        }
        return status;
    }

    /**
     * Check if the host and port are available.
     * @return true if the host and port are available, otherwise return false.
     */
    public static boolean checkServerAndPort() {
        boolean result = false;
        try {
            // True means the lock port was free and is now held by this process.
            result = !checkIfProviderRunning();
        } catch (Exception e) {
            NBSLoggerFormat.error(e.getMessage());
        }
        return result;
    }

    /**
     * Check if the controller was running.
     */
    private static boolean checkIfProviderRunning() {
        try {
            // Backlog 0 leaves the queue length at the platform default.
            PROVIDER_INSTANCE_SOCKET = new ServerSocket(PROVIDER_INSTANCE_PORT, 0,
                    InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        } catch (BindException e) {
            // controller instance already running.
            String message = "Provider already running, a machine can only runs one controller";
            System.err.println(message);
            NBSLoggerFormat.error(message);
            return true;
        } catch (Exception e) {
            String message = "fail to check if controller running";
            System.err.println(message);
            NBSLoggerFormat.error(message);
            return true;
        }
        return false;
    }

    /**
     * Check if files are existing.
     * @return true if the files are existing, otherwise return false.
     */
    public static boolean checkFileExistence() {
        boolean status;
        try {
            // All three existence checks run before any logging, so every missing file is
            // reported, not only the first.
            File controllerAgent = new File(CONTROLLER_AGENT_APK);
            boolean checkControllerAgentApk = controllerAgent.exists();
            File aapt = new File(NBSGlobalConfig.AAPT_PATH);
            boolean checkAaptPath = aapt.exists();
            File ffmpeg = new File(NBSGlobalConfig.FFMPEG_PATH);
            boolean checkFfmpeg = ffmpeg.exists();

            if (!checkControllerAgentApk) {
                logInvalidFile("Controller agent apk", NBSGlobals.CONTROLLER_AGENT_APK);
            }

            if (!checkAaptPath){
                logInvalidFile("aapt path", NBSGlobalConfig.AAPT_PATH);
            }

            if (!checkFfmpeg){
                logInvalidFile("ffmpeg path", NBSGlobalConfig.FFMPEG_PATH);
            }

            status = checkControllerAgentApk && checkAaptPath && checkFfmpeg;
        } catch (Exception e) {
            String message = String.format("check file existence fail, exception: %s", e.getMessage());
            NBSLoggerFormat.error(message);
            status = false;
        }

        if (!status) {
            String message = "some files do not exist";
            NBSLoggerFormat.error(message);
        }
        return status;
    }

    /**
     * Check directory and clean old file.
     */
    public static void checkTestDirectory(){
        // Old files are cleared first, then the apk directory is ensured to exist.
        deleteOldFile(DAYS_OF_OLD_FILE);
        createTestDirectory();
    }

    /**
     * Create directory for testing.
     */
    public static void createTestDirectory(){
        NBSFileUtil.createDirectoryIfNotExists(NODE_APK_DIRECTORY);
    }

    /**
     * Check whether the command-line running environment is OK.
     * @return true if the running environment is OK, otherwise return false.
     */
    public static boolean checkCommandLineEnvironment() {
        // All three checks are evaluated without short-circuiting, so each failure gets logged.
        // Java must be at least 1.8.
        boolean checkJava = checkCommand("java", "-version", "1.8");
        boolean checkFfmpeg = checkAndSetExecutablePermission(NBSGlobalConfig.FFMPEG_PATH);
        boolean checkAapt = checkAndSetExecutablePermission(NBSGlobalConfig.AAPT_PATH);
        // Every operating system currently gets the same result.
        switch (OPERATING_SYSTEM) {
            case MAC:
            case WINDOWS:
            case LINUX:
            default:
                return checkJava && checkFfmpeg && checkAapt;
        }
    }

    /**
     * Check the file is or not existing and has or not the permission to execute, if not, set the permission to execute.
     */
    private static boolean checkAndSetExecutablePermission(String commandPath) {
        if (commandPath == null || commandPath.isEmpty()) {
            String message = "the commandPath is null or empty";
            System.err.println(message);
            NBSLoggerFormat.error(message);
            return false;
        }

        try {
            File file = new File(commandPath);
            if (!file.exists()) {
                String message = String.format("the file is not exist: %s", commandPath);
                System.err.println(message);
                NBSLoggerFormat.error(message);
                return false;
            }
            else if (file.canExecute()) {
                return true;
            }

            String message = "the file can not execute: " + commandPath;
            NBSLoggerFormat.info(message);

            // setExecutable(true) grants execute permission to the owner only. It returns false if
            // the permission cannot be changed.
            if (file.setExecutable(true)) {
                return true;
            } else {
                String msg = "fail to set the executable permission to file: " + commandPath;
                System.err.println(msg);
                NBSLoggerFormat.error(msg);
                return false;
            }
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
            return false;
        }
    }

    /**
     * Check whether the command was installed or not.
     * @return true if the command was installed, otherwise return false.
     */
    private static boolean isCommandInstalled(String command) {
        try {
            String commandPath = getCommandPath(command);
            if (commandPath == null || commandPath.isEmpty()) {
                String message = String.format("%s is not installed", command);
                System.err.println(message);
                NBSLoggerFormat.error(message);
                return false;
            }

            File file = new File(commandPath);
            // The path must exist and be executable. Existing alone is not enough.
            if (file.exists() && file.canExecute()) {
                return true;
            }

            String message = String.format("commandPath: %s, file.exists(): %s, file.canExecute(): %s",
                    commandPath, file.exists(), file.canExecute());
            System.err.println(message);
            NBSLoggerFormat.error(message);
            return false;
        } catch (Exception e) {
            String message = String.format("fail to check the %s was installed or not", command);
            System.err.println(message);
            NBSLoggerFormat.error(e);
            return false;
        }
    }

    /**
     * Check whether the command was installed and its version was higher than the minVersion.
     * @return true if the command was installed and its version was higher than minVersion, otherwise return false.
     */
    private static boolean checkCommand(String command, String versionArgs, String minVersion) {
        boolean isInstalled = isCommandInstalled(command);
        if (!isInstalled) {
            String message = String.format("%s is not installed", command);
            System.err.println(message);
            NBSLoggerFormat.error(message);
            return false;
        }

        // A null or empty version argument or minimum skips the version check, so being installed
        // is enough.
        if (versionArgs == null || versionArgs.isEmpty() || minVersion == null || minVersion.isEmpty()) {
            return true;
        }

        // This is "" when the command fails or the output has no version-like text.
        String version = getCommandVersion(command, versionArgs);
        // Underscores are removed from both sides before comparing, so "1.8.0_292" is compared as
        // "1.8.0292" against "1.8".
        String tempMinVersion = minVersion.replace("_", "");
        String tempVersion = version.replace("_", "");

        try {
            if (NBSStringUtil.versionCompare(tempVersion, tempMinVersion) < 0) {
                String message = String.format("the version of installed %s is %s, but the minimum version is %s, " +
                        "please install the newest version.", command, version, minVersion);
                System.err.println(message);
                NBSLoggerFormat.error(message);
                return false;
            }
            String message = String.format("the version of %s is %s", command, version);
            NBSLoggerFormat.info(message);
            return true;
        } catch (Exception e) {
            // A failure inside the comparison counts as a failed check, not a pass.
            String message = String.format("fail to get the version of %s, please check the version of %s.", command, command);
            System.err.println(message);
            NBSLoggerFormat.error(message);
            NBSLoggerFormat.error(e);
        }
        // Reached only after an exception during comparison.
        return false;
    }

    /**
     * Get the version of the command.
     * @return the version of the command, otherwise return empty string.
     */
    private static String getCommandVersion(String command, String argument){
        String output;
        try {
            String cmd = String.format("%s %s", command, argument);
            output = NBSShellCommand.getCommandOutput(cmd);
        } catch (Exception e) {
            String message = String.format("fail to get the %s version", command);
            System.err.println(message);
            NBSLoggerFormat.error(e);
            return "";
        }

        try {
            // group(0) is the first version-like run in the output, so the command must print its
            // version before any other numbers.
            Matcher matcher = Pattern.compile(VERSION_REGEX).matcher(output);
            if (matcher.find()) {
                return matcher.group(0);
            } else {
                String message = String.format("fail to get the %s version", command);
                System.err.println(message);
                NBSLoggerFormat.error(message);
            }
        } catch (Exception e) {
            String message = String.format("fail to get the %s version", command);
            System.err.println(message);
            NBSLoggerFormat.error(e);
        }
        return "";
    }

    /**
     * Delete old files in the apk, test case, log, temp and log history directories.
     * @param daysAgo age in days of the files to delete.
     */
    public static void deleteOldFile(int daysAgo) {
        NBSFileUtil.deleteOldFile(NBSGlobals.NODE_APK_DIRECTORY, daysAgo);
        NBSFileUtil.deleteOldFile(NBSGlobals.PYTHON_TEST_LOG_DIRECTORY, daysAgo);
        NBSFileUtil.deleteOldFile(NBSGlobals.NODE_TEST_CASE_DIRECTORY, daysAgo);
        NBSFileUtil.deleteOldFile(NBSGlobals.NODE_LOG_DIRECTORY, daysAgo);
        // ROOT/temp and ROOT/logHistory have no constants of their own, so their paths are built
        // here.
        String tempDirectory = MessageFormat.format("{0}{1}temp", NBSDirConfig.ROOT, File.separator);
        NBSFileUtil.deleteOldFile(tempDirectory, daysAgo);
        String logHistoryDirectory = MessageFormat.format("{0}{1}logHistory", NBSDirConfig.ROOT, File.separator);
        NBSFileUtil.deleteOldFile(logHistoryDirectory, daysAgo);
    }

    /**
     * Log that the file does not exist.
     * @param name name of invalid file
     * @param filePath path of the invalid file
     */
    public static void logInvalidFile(String name, String filePath) {
        String message = String.format("%s does not exist: %s", name, filePath);
        System.out.println(message);
        NBSLoggerFormat.error(message);
    }

    /**
     * Returns the path of the controller agent apk file.
     * @return path of the Controller agent apk file ([ROOT]/vendor/MOCService/com.appcam.androidclient.apk)
     */
    public static String getControllerAgentApkPath(){
        // {1} is reused for every separator. On Linux this gives
        // ROOT/vendor/MOCService/com.appcam.androidclient.apk.
        return MessageFormat.format("{0}{1}vendor{1}MOCService{1}{2}.apk",
                NBSDirConfig.ROOT, File.separator, "com.appcam.androidclient");
    }

    /**
     * Get the path of the command.
     * @param command command to get the path
     * @return the path of the command, otherwise return empty string.
     */
    public static String getCommandPath(String command) {
        String cmd;
        // Windows uses "where". Everything else, including OTHER, uses "which".
        switch (OPERATING_SYSTEM) {
            case MAC:
                cmd = String.format("which %s", command);
                break;
            case WINDOWS:
                cmd = String.format("where %s", command);
                break;
            case LINUX:
                cmd = String.format("which %s", command);
                break;
            case OTHER:
                cmd = String.format("which %s", command);
                break;
            default:
                cmd = "";
                break;
        }

        // "where" can list several matches. Only the first line of the trimmed output is used, and
        // \R splits on any line-break style.
        String output = NBSShellCommand.getCommandOutput(cmd);
        String filePath = output.trim().split("\\R")[0];

        boolean isFileExisting;
        try {
            File file = new File(filePath);
            isFileExisting = file.exists();
        } catch (Exception e) {
            isFileExisting = false;
        }

        // A path that is printed but does not exist on disk yields "", the same as not found.
        if (isFileExisting) {
            return filePath;
        } else {
            return "";
        }
    }

    /**
     * Return the directory of appium.
     * @return the directory of appium.
     */
    public static String getAppiumDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the path of classes.dex.
     * @return the path of classes.dex.
     */
    public static String getAppiumAndroidBootstrapClassesPath() {
        // This is the classes.dex of the appium-android-bootstrap module under the bundled appium
        // node_modules.
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium{1}node_modules" +
                "{1}appium-android-bootstrap{1}bootstrap{1}bin{1}classes.dex",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the directory of appium python file.
     * @return the directory of appium python file.
     */
    public static String getAppiumPythonDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium_python",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the directory of appium node file.
     * @return the directory of appium node file.
     */
    public static String getAppiumNodeDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium_node",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the directory of apk file.
     * @return the directory of apk file.
     */
    public static String getNodeApkDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium_node{1}apk",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the directory of test case file.
     * @return the directory of test case file.
     */
    public static String getNodeTestCaseDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium_node{1}test-case",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the directory of log.
     * @return the directory of log.
     */
    public static String getNodeLogDirectory() {
        return MessageFormat.format("{0}{1}vendor{1}script{1}appium_node{1}log",
                NBSDirConfig.ROOT, File.separator);
    }

    /**
     * Return the script to start http server.
     * @return the script to start http server.
     */
    public static String getStartHttpServerScript() {
        // These scripts sit directly in APPIUM_PYTHON, i.e.
        // ROOT/vendor/script/appium_python/run_server_http.py.
        return MessageFormat.format("{0}{1}run_server_http.py",
                APPIUM_PYTHON, File.separator);
    }

    /**
     * Return the script to auto test mode.
     * @return the script to auto test mode.
     */
    public static String getAutotestModeScript() {
        return MessageFormat.format("{0}{1}run_mode_autotest.py",
                APPIUM_PYTHON, File.separator);
    }

    /**
     * Return the script to monkey mode.
     * @return the script to monkey mode.
     */
    public static String getMonkeyModeScript() {
        return MessageFormat.format("{0}{1}run_mode_monkey.py",
                APPIUM_PYTHON, File.separator);
    }

    /**
     * Return the directory of python test log.
     * @return the directory of python test log.
     */
    public static String getPythonTestLogDirectory() {
        // Python test logs go in APPIUM_PYTHON/log. Old files there are removed by deleteOldFile.
        return MessageFormat.format("{0}{1}log",
                APPIUM_PYTHON, File.separator);
    }
}
