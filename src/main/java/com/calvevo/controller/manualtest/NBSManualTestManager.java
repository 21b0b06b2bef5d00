/*
 * Runs one manual test session on an Android device, keyed by serial number, and reports its
 * results when the session ends. The constructor builds the task record and subscribes to
 * disconnect events. startTest stamps the start time and starts a background logcat reader that
 * captures the first activity launch time. For console-started tests it also restarts the app,
 * then starts the monitor data centers. addAction records taps into testInfo while the test runs.
 * stopTest, reached from stopManualTest, a device disconnect or a direct call, stamps the end
 * time, stops the reader and uploads steps, app info and an overview once.
 */
package com.calvevo.controller.manualtest;

import com.android.ddmlib.IDevice;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.automatedtest.NBSActionData;
import com.calvevo.controller.automatedtest.NBSActionType;
import com.calvevo.controller.automatedtest.NBSTaskResult;
import com.calvevo.controller.automatedtest.NBSTestInfo;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAppManager;
import com.calvevo.controller.monitor.collection.NBSAutomatedTestCommandParser;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.monitor.collection.NBSMonitorDataHarvestCenter;
import com.calvevo.controller.monitor.collection.NBSTaskCommandParser;
import com.calvevo.controller.monitor.type.NBSDataType;
import com.calvevo.controller.monitor.type.NBSStartupType;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.units.device.base.INBSDeviceConnectListener;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSCancelableReader;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 管理手动测试的实例
 */
public class NBSManualTestManager implements INBSDeviceConnectListener {

    // 手动测试管理Map集合
    public static final Map<String, NBSManualTestManager> manualTestManagerMap = new ConcurrentHashMap<>();
    // 设备任务状态信息
    private NBSDeviceTaskInfo deviceTaskInfo;
    // 设备信息
    private NBSDeviceEntity deviceEntity;
    // 任务id
    private String taskId;
    // 设备序列号
    private String serialNumber;
    // 包名
    private String packageName;
    // 测试信息
    private NBSTestInfo testInfo;
    // 监听App启动阶段logcat
    private Process process;
    /**
     * Written by the launch-time thread and read by stopTest from another thread; it stays null
     * until that thread has started adb, so an early stop relies on endTime to halt the loop
     * instead.
     */
    private NBSCancelableReader activityLogReader;
    // 启动时间
    private long startupTime = 0;
    // 匹配Launch message的正则表达式
    private static final String regexLaunchTime = "^(\\S+\\s\\S+)\\s.*,(\\d+),(\\d+)]";
    // 手动测试类型
    private TestType testType;

    /**
     * Does nothing when no session is registered for the serial. Otherwise stopTest runs on its
     * own thread while this thread force-stops the app, so the kill does not wait for the uploads;
     * the package is quoted before it is put into the adb shell command.
     */
    public static void stopManualTest(String serialNumber) {
        if (manualTestManagerMap.containsKey(serialNumber)) {
            final NBSManualTestManager manualTestManager = manualTestManagerMap.get(serialNumber);
            new Thread(() -> manualTestManager.stopTest()).start();

            try {
                NBSDeviceTaskInfo deviceTaskInfo = manualTestManager.getDeviceTaskInfo();
                if (deviceTaskInfo != null) {
                    String command = String.format("adb -s %s shell am force-stop %s",  serialNumber, NBSAndroidDeviceUtil.quoteShellArgument(deviceTaskInfo.packageName));
                    NBSShellCommand.getCommandOutput(command);
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "deviceTaskInfo is null");
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        }
    }

    public enum TestType {
        // 从控制台发起的测试
        START_FROM_REMOTE_CONTROL,
        // 从agent发起的测试
        START_FROM_AGENT
    }

    /**
     * When no device entity is registered for the serial, it logs and returns early, leaving the
     * task record, ids and listener registration unset. The constructor does not add the instance
     * to manualTestManagerMap.
     */
    public NBSManualTestManager(NBSTaskCommandParser taskCommandParser, TestType testType) {
        String projectId = taskCommandParser.getProjectId();
        String taskId = taskCommandParser.getTaskId();
        String serialNumber = taskCommandParser.getSerialNumber();

        deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
            return;
        }

        String packageName = taskCommandParser.getPackageName();
        // 创建设备任务的实例
        deviceTaskInfo = new NBSDeviceTaskInfo(projectId, taskId, deviceEntity, packageName);
        // 手动测试没有任务项，结果包上传到该设备登录时得到的数据中心地址
        deviceTaskInfo.taskCommandParser = new NBSAutomatedTestCommandParser();
        // Keeps the ids as plain fields so the shell commands and log calls below need not go
        // through deviceTaskInfo.
        this.taskId = taskId;
        this.serialNumber = serialNumber;
        this.packageName = packageName;
        testInfo = new NBSTestInfo();
        this.testType = testType;

        // 添加设备断开连接的监听接口
        NBSDeviceContainerHandler.addDeviceConnectListener(serialNumber, this);
    }

    /**
     * 设备断开连接时停止测试
     */
    @Override
    public void onDeviceOffline() {
        // Ends the test through the same path as a manual stop; the map check in stopTest keeps
        // the reporting from running twice.
        stopTest();
    }

    public NBSDeviceTaskInfo getDeviceTaskInfo() {
        return deviceTaskInfo;
    }

    /**
     * 开始测试
     */
    public void startTest() {

        // Builds a nanosecond-scale stamp: milliseconds times 1,000,000 plus the sub-millisecond
        // part of nanoTime. For example, 1,700 ms and a remainder of 345,678 give 1,700,345,678,
        // and dividing by 1,000,000 gives back 1,700 ms, which is how the other methods convert
        // it.
        deviceTaskInfo.startTime = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;
        // 监听冷启动时间
        monitorLaunchTime();
        // Only console-started tests restart the app, so the launch reader sees a fresh cold
        // start; agent-started tests just watch whatever launch happens next.
        if (testType == TestType.START_FROM_REMOTE_CONTROL) {
            // 如果App正在运行，则停掉，从头开始一次启动过程
            stopAppIfRunning();
            // 启动被测App
            NBSAndroidDeviceUtil.launchApp(deviceTaskInfo.deviceEntity.getIdevice(), deviceTaskInfo.packageName);
        }

        // 开始监听各项指标
        NBSMonitorDataHarvestCenter.initCenterForDevice(deviceTaskInfo);
        // Both data centers start after the app launch request, and stopTest tears them down by
        // serial number.
        NBSMonitorDataCenter.initCenterForDevice(deviceTaskInfo);
    }

    /**
     * 如果App正在运行，则停掉
     */
    private void stopAppIfRunning() {
        // The running check is a plain substring test on the whole ps output, so the package name
        // appearing anywhere in it counts as running. Failures are only logged, and the launch
        // still goes ahead.
        try {
            String cmd = String.format("adb -s %s shell ps", serialNumber);
            // 按包名过滤进程列表（包名不交给 shell）
            String checkOutput = NBSShellCommand.getCommandOutput(cmd);
            if (checkOutput != null && checkOutput.contains(packageName)) {
                // App正在运行，则强制停掉
                String command = String.format("adb -s %s shell am force-stop %s",  serialNumber, NBSAndroidDeviceUtil.quoteShellArgument(packageName));
                NBSShellCommand.getCommandOutput(command);
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * 监听冷启动时间
     */
    private void monitorLaunchTime() {
        // clear log（在启动App之前清除完毕，否则会清掉本次的启动记录）
        clearLogcat(serialNumber);
        // The reader runs on its own thread because logcat streams without end; clearLogcat has
        // already run synchronously, so entries from earlier launches are gone before the app is
        // started.
        new Thread(() -> {
            process = null;
            InputStream inputStream = null;
            try {
                // 序列号和包名作为位置参数传给 sh，不经 shell 解析
                String cmd = "adb -s \"$1\" shell logcat -v time -b events | grep -E --line-buffered \"am_activity_launch_time.*$2\"";
                // With sh -c, the words after the script become $0, $1 and $2, so the serial and
                // package reach adb and grep as data. Inside grep -E the package name still acts
                // as a regex, where a dot matches any character.
                String[] command = {"/bin/sh", "-c", cmd, "sh", serialNumber, packageName};
                process = Runtime.getRuntime().exec(command);
                inputStream = process.getInputStream();
                activityLogReader = new NBSCancelableReader(new InputStreamReader(inputStream));
                String line;
                // 读取器创建之前测试已经停止（endTime已设置）时，不再读取
                while (deviceTaskInfo.endTime <= 0 && (line = activityLogReader.readLine()) != null) {
                    line = line.trim();
                    Pattern pattern = Pattern.compile(regexLaunchTime);
                    // Group 1 takes the first two whitespace-separated fields (date and time in
                    // the -v time format). Group 2 takes the first of the two numbers before the
                    // closing bracket and is kept as startupTime; group 3 is not used.
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        String time = matcher.group(1);
                        time = NBSTimeUtil.addYearToTimestamp(time);
                        // 只取测试开始之后的启动记录
                        long deltaTime = NBSTimeUtil.getDeltaTime(deviceTaskInfo.startTime / 1000000, time);
                        // A non-negative delta from the start stamp, converted to milliseconds,
                        // counts as a launch in this test. Older lines are skipped, and only the
                        // first qualifying line is kept.
                        if(deltaTime >= 0) {
                            startupTime = Long.parseLong(matcher.group(2));
                            break;
                        }
                    }
                }
                NBSLoggerFormat.info("manualTestManage activity launch time thread done!");
            } catch(Exception e) {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
            } finally {
                try {
                    // Closing the stream and destroying the process ends the adb logcat pipeline,
                    // so it does not outlive the test.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
                }
            }
        }).start();
    }

    /**
     * 清除log日志
     * @param serialNumber 设备序列号
     */
    private void clearLogcat(String serialNumber) {
        try {
            // Unlike the other adb calls, this one runs logcat -c on the host side directly. An
            // error is logged and does not stop startTest.
            String command = String.format("adb -s %s logcat -c", serialNumber);
            NBSShellCommand.getCommandOutput(command);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * 停止手动测试
     */
    public synchronized void stopTest() {
        // It is synchronized so the device-offline callback and stopManualTest cannot run the
        // reporting at the same time. Setting endTime first also makes the reader loop exit on its
        // next check.
        try {
            deviceTaskInfo.endTime = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;
            if (activityLogReader != null) {
                activityLogReader.cancelRead();
            }

            // 将该任务从manualTestManagerMap中删除
            if (manualTestManagerMap.containsKey(serialNumber)) {

                // Removing the entry before anything is uploaded makes any later call take the
                // else branch, so results are reported only once per session.
                manualTestManagerMap.remove(serialNumber);

                // 删除设备断开连接的监听接口
                NBSDeviceContainerHandler.removeDeviceConnectListener(serialNumber, this);

                // 结束安卓设备数据的采集工作
                NBSMonitorDataHarvestCenter.removeHarvester(serialNumber);

                // 上传测试步骤列表
                uploadActions(testInfo.asJsonArray(), NBSDataType.STEPS);

                // 通知MonitorDataCenter，该任务已经完成
                NBSMonitorDataCenter.stopCenter(serialNumber, new NBSTaskResult(deviceTaskInfo));

                // Falls back to an empty version when the app manager or the app's record is
                // missing, so the done notice is still sent.
                String versionName = "";
                // 上传App图标信息
                NBSAppManager appManager = deviceEntity.getControllerAgentManagerInstance().getAppManager();
                if (appManager != null) {
                    JsonObject appObject = appManager.getAppObject(packageName);
                    if (appObject != null) {
                        appManager.uploadAppIcon(taskId, appObject);
                        versionName = appManager.getVersionName(appObject);
                    } else {
                        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "appObject is null");
                    }
                } else {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "appManager is null");
                }

                // Runs last, after the steps upload and the data center stop, so the done notice
                // comes after the other reports.
                notifyDataServerTaskDone(versionName);
            } else {
                String message = String.format("manualTestManagerMap does not contain device: %s", serialNumber);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(deviceTaskInfo.taskId, serialNumber, e);

        }
    }

    /**
     * 组装任务结束状态的数据
     * @param versionName App版本
     */
    private void notifyDataServerTaskDone(String versionName) {

        // Takes the ids from deviceTaskInfo instead of the instance fields; the constructor fills
        // both from the same parser values.
        String projectId = deviceTaskInfo.projectId;
        String taskId = deviceTaskInfo.taskId;
        String serialNumber = deviceTaskInfo.serialNumber;

        JsonObject object = new JsonObject();
        object.add("projectId", new JsonPrimitive(projectId));
        object.add("taskId", new JsonPrimitive(taskId));
        // A fixed status of 1 is sent for every manual test that ends.
        object.add("taskStatus", new JsonPrimitive(1));
        object.add("serialNumber", new JsonPrimitive(serialNumber));
        // 添加概览信息，如监控时长、安装耗时、启动方式、设备ID、启动时长、Dvm、进程峰值
        object.add("overviewInfo", getOverviewInfo());
        object.add("versionName", new JsonPrimitive(versionName));
        NBSSysUtils.sendJsonObjectByPost(taskId, NBSGlobalConfig.getDataServerManualTestDoneUrl(), object);
    }

    /**
     * Only startupTime and the monitor duration are measured; installTime, startupType,
     * dalvikLimit and heapSize are fixed values.
     */
    private JsonObject getOverviewInfo() {

        int dalvikLimit = 180;
        int heapSize = 1900;

        JsonObject deviceObject = new JsonObject();
        deviceObject.add("serialNumber", new JsonPrimitive(deviceTaskInfo.serialNumber));

        // The stamp difference divided by 1,000,000 is the monitored span in milliseconds; for
        // example, stamps 5,000,000,000 and 65,000,000,000 give 60,000 ms before parseDuration
        // formats it.
        deviceObject.add("monitorDuration", new JsonPrimitive(NBSSysUtils.parseDuration((deviceTaskInfo.endTime - deviceTaskInfo.startTime) / 1000000)));
        deviceObject.add("installTime", new JsonPrimitive(0));
        deviceObject.add("startupType", new JsonPrimitive(NBSStartupType.COLD_START.ordinal()));
        deviceObject.add("startupTime", new JsonPrimitive(startupTime));
        deviceObject.add("dalvikLimit", new JsonPrimitive(dalvikLimit));
        deviceObject.add("heapSize", new JsonPrimitive(heapSize));

        return deviceObject;
    }

    /**
     * Returns the app directory when find prints exactly that path. Otherwise it creates the
     * directory with mkdir -p and checks again. Any failure or exception falls back to the
     * relative default path.
     */
    private String checkAndCreateTempDirectory(IDevice iDevice) {

        String defaultDirectory = "data/local/tmp";

        // 检查存储临时文件的文件夹是否存在
        try {
            String serialNumber = iDevice.getSerialNumber();
            String apkPath = "/data/local/tmp/controllerApk";
            String command = String.format("find %s", apkPath);
            String output = NBSShellCommand.getShellCommandOutput(iDevice, command);
            // Empty find output returns the default at once, without trying mkdir.
            if (output == null || output.isEmpty()) {
                NBSLoggerFormat.deviceLogError(serialNumber, "output is null or empty");
                return defaultDirectory;
            }

            output = output.trim();
            // Output is compared to the path after trimming, since shell output can end with a
            // newline.
            if(output.equals(apkPath)) {
                // 该文件夹已经存在
                return apkPath;
            } else {
                // 不存在，则创建该文件夹
                String mkDirCommand = String.format("mkdir -p %s", apkPath);
                String mkDirResult = NBSShellCommand.getShellCommandOutput(iDevice, mkDirCommand);

                // 再检查一遍
                String newOutput = NBSShellCommand.getShellCommandOutput(iDevice, command);
                if (newOutput == null || newOutput.isEmpty()) {
                    String message = String.format("fail to create controllerApk directory, mkDirResult: %s", mkDirResult);
                    NBSLoggerFormat.deviceLogError(serialNumber, message);
                    return defaultDirectory;
                }

                // 去除首尾空白
                newOutput = newOutput.trim();
                if (newOutput.equals(apkPath)) {
                    return apkPath;
                } else {
                    String message = String.format("fail to create controllerApk directory, mkDirResult: %s", mkDirResult);
                    NBSLoggerFormat.deviceLogError(serialNumber, message);
                    return defaultDirectory;
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            return defaultDirectory;
        }
    }

    /**
     * 获取apk文件的dump结果
     * @return 返回apk文件的dump结果
     */
    private String getApkDumpResult(String apkPath) {
        try {
            // Runs aapt on the host with the path unquoted; null is returned on any exception.
            String command = String.format("%s dump badging %s", NBSGlobalConfig.AAPT_PATH, apkPath);
            return NBSShellCommand.getCommandOutput(command);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
        return null;
    }

    private InputStream getInputStreamFromApk(String apkPath, String fileName) {

        try {
            // A name with no entry makes getEntry return null, and getInputStream then throws, so
            // that case also ends in the catch and a null result.
            ZipFile zFile = new ZipFile(apkPath);
            ZipEntry entry = zFile.getEntry(fileName);
            return zFile.getInputStream(entry);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
        return null;
    }

    /**
     * 组装测试步骤列表等待上传的数据
     * @param data 待上传的数据
     * @param dataType 数据类型
     */
    public void uploadActions(JsonElement data, NBSDataType dataType) {

        try {
            String taskId = deviceTaskInfo.taskId;
            JsonObject object = new JsonObject();
            object.add("projectId", new JsonPrimitive(deviceTaskInfo.projectId));
            object.add("taskId", new JsonPrimitive(taskId));
            object.add("serialNumber", new JsonPrimitive(deviceTaskInfo.serialNumber));
            object.add("packageName", new JsonPrimitive(deviceTaskInfo.packageName));
            // This startTime is the time of the upload, not deviceTaskInfo.startTime.
            object.add("startTime", new JsonPrimitive(System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000));
            // The data type goes out as its enum ordinal, so the server depends on the declaration
            // order of NBSDataType.
            object.add("dataType", new JsonPrimitive(dataType.ordinal()));
            object.add("data", data);
            NBSSysUtils.sendJsonObjectByPost(taskId, NBSGlobalConfig.getDataServerSdkConnectUrl(), object);
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
    }

    /**
     * Records one tap as a click step; it keeps the coordinates and its offset from the test start
     * but sends nothing until stopTest uploads testInfo.
     */
    public void addAction(int x, int y) {
        String taskId = deviceTaskInfo.taskId;
        String serialNumber = deviceTaskInfo.serialNumber;
        try {

            // Wraps the point as a one-element list of pairs, for example [[120, 340]], since
            // parseCoordinateArray takes an array of coordinates.
            JsonArray coordinateArray = new JsonArray();
            JsonArray coordinate = new JsonArray();
            coordinate.add(x);
            coordinate.add(y);
            coordinateArray.add(coordinate);


            NBSActionData actionData = new NBSActionData();
            actionData.testSuite = "手动测试";
            actionData.testCase = "手动测试";
            actionData.status = true;
            // startTime以纳秒计，换算成毫秒后再求差
            actionData.deltaTime = System.currentTimeMillis() - deviceTaskInfo.startTime / 1000000;
            actionData.actionType = NBSActionType.CLICK;
            // Taps have no length, so duration is 0, and status is always true because nothing
            // verifies the tap.
            actionData.duration = 0;
            actionData.parseCoordinateArray(coordinateArray);
            actionData.description = String.format("点击(%d, %d)", x, y);

            testInfo.addActionData(actionData);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }

    }
}
