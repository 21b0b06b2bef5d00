/*
 * Drives one automated test run for one device. It starts an Appium server, then a Python HTTP
 * service, then a babel-node script runner, each as a child process whose output is read line by
 * line on its own thread and scanned for marker strings. startServer must be called first: it
 * blocks on a latch for each of the first two services and counts a service as up only once its
 * start marker has been seen. The HTTP service's LAUNCH_TIME line starts the node runner, and the
 * runner's "script run end " line leads to a SUCCESS report, while reader failures and device loss
 * report FAIL. Server and runner lines are timestamped into per-task, per-device log files, and
 * the startTask flag also serves as a monitor that the parsers notify.
 */
package com.calvevo.controller.automatedtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSMonitorDataHarvestCenter;
import com.calvevo.controller.task.NBSAutomationTestDeviceExecutor;
import com.calvevo.controller.task.NBSAutomationTestTaskExecutor;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSNetUtil;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reader threads write most of this state, and other code reads it through public fields and the
 * two getters; of these fields only startTask is atomic.
 */
public class NBSAutomatedTestManager {
    /**
     * Output markers that the parsers recognise; the text left after removing the tag and trimming
     * becomes the value, so "INSTALL_TIME: 1234" yields 1234.
     */
    public static final String INSTALL_TIME_TAG = "INSTALL_TIME: ";
    public static final String LAUNCH_TIME_TAG = "LAUNCH_TIME: ";
    public static final String APPIUM_RECORD_TAG_PREFIX = "[APPIUM-RECORD]";
    public static final String APPIUM_RECORD_TAG_SUFFIX = "[/APPIUM-RECORD]";
    public static final String CURRENT_DEVICE_TAG = "CURRENT_DEVICE: ";
    public static final String CURRENT_TEST_ID_TAG = "CURRENT_TEST_ID: ";
    public static final String CURRENT_TEST_START_TIME_TAG = "CURRENT_TEST_START_TIME: ";

    public Queue<JsonObject> actionObjects = null;
    public String currentSerialNumber = "";
    public long currentTestStartTime = 0;
    public String currentTestId = "";
    /**
     * Set to true when app install completes or the task finishes, and notifyAll is called on this
     * same object while holding its lock, so it acts as both flag and monitor.
     */
    public AtomicBoolean startTask = new AtomicBoolean(false);
    public long installTime = 0;
    public long launchTime = 0;

    public Thread startAppiumServerThread = null;
    public Thread startHttpServerThread = null;
    public Thread startAppiumNodeThread = null;

    /**
     * These stay zero until startServer stores them; stopServer and the node runner read the
     * stored values.
     */
    public int appiumServerPort = 0;
    public int bootstrapPort = 0;
    public int httpServerPort = 0;
    /**
     * 自动化任务的信息
     */
    private NBSDeviceTaskInfo taskInfo = null;
    /**
     * appium 服务是否启动
     */
    private boolean isAppiumServerStart = false;
    /**
     * http 服务是否启动
     */
    private boolean isHttpServerStart = false;

    /**
     * appium server 输出的日志文件路径
     */
    private String appiumServerLogFile = "";

    /**
     * appium node 输出的日志文件路径
     */
    private String appiumNodeLogFile = "";

    /**
     * Receives the install and launch times and every node-runner line; it is built in the
     * constructor and returned by getTaskResult.
     */
    private NBSTaskResult taskResult;

    private String taskId;
    private String serialNumber;
    /**
     * Milliseconds of the latest HTTP-service or node-runner line; Appium server lines do not
     * update it, and it stays 0 until one of those lines arrives.
     */
    private long lastOutputTime = 0;

    public NBSAutomatedTestManager(NBSDeviceTaskInfo taskInfo) {
        this.taskInfo = taskInfo;

        taskId = taskInfo.taskId;
        serialNumber = taskInfo.serialNumber;
        actionObjects = new LinkedBlockingQueue<>();
        appiumServerLogFile = MessageFormat.format("{0}{1}log{1}{2}{1}{3}{1}appium_server.log",
                NBSGlobals.APPIUM_NODE, File.separator, taskInfo.taskId, taskInfo.serialNumber);
        appiumNodeLogFile = MessageFormat.format("{0}{1}log{1}{2}{1}{3}{1}appium_node.log",
                NBSGlobals.APPIUM_NODE, File.separator, taskInfo.taskId, taskInfo.serialNumber);
        // Both log files share the directory NBSGlobals.APPIUM_NODE/log/<taskId>/<serialNumber>,
        // so creating the server file's parent covers the node file too.
        File serverFile = new File(appiumServerLogFile);
        File nodeFile = new File(appiumNodeLogFile);
        serverFile.getParentFile().mkdirs();
        // The files must exist before logging starts, because saveLogToFile opens them without
        // CREATE and drops the line if opening fails; errors while creating them are only logged.
        try {
            serverFile.createNewFile();
            nodeFile.createNewFile();
        } catch (Exception e) {
            String message = String.format("create appium server log file exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
        }
        taskResult = new NBSTaskResult(taskInfo);
    }

    /**
     * 启动相关服务
     *
     * @return 服务是否启动成功
     */
    public boolean startServer(int port, int bootstrapPort, String starHttpServerScript, int httpServerPort) {
        this.appiumServerPort = port;
        this.bootstrapPort = bootstrapPort;
        this.httpServerPort = httpServerPort;
        String message = String.format("appiumServerPort: %d, bootstrapPort: %d, serialNumber: %s, httpServerPort: %d",
                port, bootstrapPort, taskInfo.serialNumber, httpServerPort);
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);

        // parseAppiumOutput counts this latch down on the reader thread; await returns after at
        // most 30 seconds whether it fired or not, so the flag, not the wait, decides success.
        CountDownLatch appiumServerLatch = new CountDownLatch(1);
        startAppiumServer(appiumServerLatch, port, bootstrapPort);
        waitForAppiumServerStart(appiumServerLatch, 30);

        if (!isAppiumServerStart) {
            message = "fail to start appium server";
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            return false;
        }

        // The HTTP service is started only once Appium is up, because the config handed to it
        // carries the Appium port and bootstrap port.
        CountDownLatch httpServerLatch = new CountDownLatch(1);

        JsonObject config = getConfig(
                taskInfo.apkPath,
                taskInfo.mainActivity,
                port,
                bootstrapPort
        );

        startHttpServer(httpServerLatch, starHttpServerScript, httpServerPort, config);
        waitForHttpServerStart(httpServerLatch, 30);

        if (!isHttpServerStart) {
            message = "fail to start http server";
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            return false;
        }

        // The node runner is not running yet at this point; parseHttpServerOutput launches it
        // later, when the service prints LAUNCH_TIME.
        return true;
    }

    /**
     * Any failure or interruption while waiting is logged and then ignored; the caller decides
     * from isAppiumServerStart.
     */
    private void waitForAppiumServerStart(CountDownLatch countDownLatch, int timeOut) {
        try {
            countDownLatch.await(timeOut, TimeUnit.SECONDS);
        } catch (Exception e) {
            String message = String.format("waitForAppiumServerStart exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
    }

    private void waitForHttpServerStart(CountDownLatch countDownLatch, int timeOut) {
        try {
            countDownLatch.await(timeOut, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            String message = String.format("waitForHttpServerStart exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
    }

    /**
     * Builds the JSON that the HTTP service receives as a single argument: one fixed user entry,
     * one device entry with model, serial, OS version and both Appium ports on the loopback
     * address, and the app's APK path, main activity and package name.
     */
    private JsonObject getConfig(String apkPath, String mainActivity, int port, int bootstrapPort) {
        JsonArray users = new JsonArray();
        JsonObject user = new JsonObject();
        user.add("username", new JsonPrimitive("13800000000"));
        user.add("mobile", new JsonPrimitive(15913598312L));
        user.add("password", new JsonPrimitive("12345678"));
        user.add("uid", new JsonPrimitive("12345678"));
        users.add(user);

        JsonArray devices = new JsonArray();
        JsonObject device = new JsonObject();

        NBSDeviceEntity deviceEntity = taskInfo.deviceEntity;
        device.add("devicename", new JsonPrimitive(deviceEntity.getModel()));
        device.add("deviceid", new JsonPrimitive(taskInfo.serialNumber));
        device.add("bootstrapport", new JsonPrimitive(bootstrapPort));
        device.add("platformversion", new JsonPrimitive(deviceEntity.getOsVersion()));
        device.add("platformname", new JsonPrimitive("Android"));
        device.add("serverport", new JsonPrimitive(port));
        device.add("server", new JsonPrimitive("127.0.0.1"));

        devices.add(device);

        JsonObject config = new JsonObject();
        config.add("APKPATH", new JsonPrimitive(apkPath));
        config.add("MAINACTIVITY", new JsonPrimitive(mainActivity));
        config.add("PACKAGENAME", new JsonPrimitive(taskInfo.packageName));
        config.add("Users", users);
        config.add("Devices", devices);

        return config;
    }

    /**
     * Blocks until the script closes its output; see startTest.
     */
    public void runTestScript(String scriptName) {
        startTest(scriptName);
    }

    /**
     * 启动 appium 服务，端口被占用时先结束占用端口的进程
     */
    private void startAppiumServer(CountDownLatch countDownLatch, int port, int bootstrapPort) {

        // Any process already holding the port is stopped first so that the new server can bind to
        // it; -1 means no owner was found.
        int pid = NBSNetUtil.getServerPid(port);
        if (-1 != pid) {
            NBSNetUtil.stopProcess(pid);
            String message = String.format("stop the pid: %d", pid);
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }

        // Runs node in NBSGlobals.APPIUM with -p port, -bp bootstrap port and -U device serial;
        // the loop ends only when the process output closes, so this thread lasts as long as the
        // server.
        startAppiumServerThread = new Thread(() -> {
            String[] command = {
                    "node",
                    ".",
                    "-p",
                    Integer.toString(port),
                    "-bp",
                    Integer.toString(bootstrapPort),
                    "-U",
                    taskInfo.serialNumber
            };

            String message = String.format("working directory: %s, start appium server command is %s",
                    NBSGlobals.APPIUM, String.join(" ", command));
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);

            BufferedReader reader = null;

            String line;
            try {
                reader = NBSShellCommand.getBufferedReader(command, NBSGlobals.APPIUM);
                if (null != reader) {
                    while ((line = reader.readLine()) != null) {
                        this.parseAppiumOutput(countDownLatch, line);
                    }
                }
            } catch (Exception e) {
                message = String.format("startAppiumServer fail, exception: %s", e.getMessage());
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            } finally {
                try {
                    reader.close();
                    NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "appium server is stop");
                } catch (Exception e) {
                    message = String.format("reader close exception: %s", e.getMessage());
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                }
            }
        });
        startAppiumServerThread.start();
    }

    /**
     * 解析 appium 的输出，当输出的日志中存在类似: "Appium REST http interface listener started on" 时说明命令启动 appium 成功
     */
    private void parseAppiumOutput(CountDownLatch countDownLatch, String line) {

        // Each server line is timestamped and appended to appiumServerLogFile before the start
        // marker is checked.
        long timestamp = System.currentTimeMillis();
        String timeString = NBSTimeUtil.formatTimeStampMsec(timestamp);
        String msg = String.format("%s: %s", timeString, line);
        saveLogToFile(msg, appiumServerLogFile);
        // The marker may appear more than once without effect, since countDown on a latch already
        // at zero does nothing.
        if (line.contains("Appium REST http interface listener started on")) {
            isAppiumServerStart = true;
            countDownLatch.countDown();
        }
    }

    /**
     * Opens the file in append mode for each line, takes a blocking exclusive lock, writes the
     * line plus NBSGlobals.LINE_SEPARATOR in the platform default charset, and closes the channel,
     * which releases the lock; if the file cannot be opened, the line is logged as an error and
     * lost.
     */
    private void saveLogToFile(String line, String path) {
        //  写入文件
        Path path1 = Paths.get(path);
        FileChannel fileChannel = null;
        try {
            fileChannel = FileChannel.open(path1, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            String message = String.format("open path: %s exception: %s", path, e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
        if (fileChannel == null) {
            return;
        }
        line += NBSGlobals.LINE_SEPARATOR;
        ByteBuffer buf = ByteBuffer.wrap(line.getBytes());
        try {
            fileChannel.lock();
            fileChannel.write(buf);
            fileChannel.close();
        } catch (IOException e) {
            String message = String.format("file lock exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
    }

    /**
     * 启动 http 服务
     *
     * @param startHttpServerScript http 服务启动脚本地址
     * @param port                  http 服务启动端口
     * @param config                配置文件
     */
    private void startHttpServer(CountDownLatch countDownLatch, String startHttpServerScript, int port, JsonObject config) {

        // Frees the port in the same way as startAppiumServer, but without logging the stopped
        // pid.
        int pid = NBSNetUtil.getServerPid(port);
        if (-1 != pid) {
            NBSNetUtil.stopProcess(pid);
        }

        // Runs the virtualenv Python in NBSGlobals.APPIUM_PYTHON with the script, task id, serial,
        // port and the whole config as one JSON string argument.
        startHttpServerThread = new Thread(() -> {
            String[] command = {
                    "./venv/bin/python",
                    startHttpServerScript,
                    taskInfo.taskId,
                    taskInfo.serialNumber,
                    Integer.toString(port),
                    config.toString()
            };

            String message = String.format("working directory: %s, start http server command is %s",
                    NBSGlobals.APPIUM_PYTHON,
                    String.join(" ", command));
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);

            BufferedReader reader = null;

            String line;
            try {
                reader = NBSShellCommand.getBufferedReader(command, NBSGlobals.APPIUM_PYTHON);
                if (null != reader) {
                    while ((line = reader.readLine()) != null) {
                        this.parseHttpServerOutput(countDownLatch, line);
                    }
                }
            } catch (Exception e) {
                // Any exception from the reader loop ends reading and reports FAIL, including a
                // NumberFormatException from an unparsable INSTALL_TIME or LAUNCH_TIME value in
                // parseHttpServerOutput.
                message = String.format("startHttpServer fail, exception: %s", Arrays.toString(e.getStackTrace()));
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                notifyTaskIsFinished(NBSAutomationTestDeviceExecutor.TestDeviceStatus.FAIL);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber,
                                "close reader exception" + ex.getStackTrace());
                    }
                }
                NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "appium http server is stop "
                        + taskInfo.serialNumber);
            }
        });
        startHttpServerThread.start();
    }

    /**
     * Waits 1 s, then polls hadStartTrack every 100 ms for at most 100 tries (about 10 s more), so
     * the runner starts after tracking has begun unless the wait runs out, in which case it starts
     * anyway.
     */
    private void startAppiumNode(int port) {
        startAppiumNodeThread = new Thread(() -> {

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            int count = 0;
            while (count < 100 && !NBSMonitorDataHarvestCenter.hadStartTrack(serialNumber)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // 忽略中断，继续等待
                }
                count++;
            }
            if (count >= 100) {
                System.err.println("count大于100");
            }

            // The port is turned into a string first, because MessageFormat would otherwise format
            // an int with locale grouping, for example 4723 as "4,723".
            String sPortArg = MessageFormat.format("--port={0}", Integer.toString(port));
            String sApkPath = MessageFormat.format("--apkPath={0}", taskInfo.apkPath);
            String sPackageName = MessageFormat.format("--package={0}", taskInfo.packageName);
            String sMainActivity = MessageFormat.format("--activity={0}", taskInfo.mainActivity);
            String sScriptPath = MessageFormat.format("--scriptPath={0}", taskInfo.scriptPath);
            String[] command = {
                    "babel-node",
                    "main.js",
                    sPortArg,
                    sApkPath,
                    sPackageName,
                    sMainActivity,
                    sScriptPath
            };

            String message = String.format("working directory: %s, start node server command is %s",
                    NBSGlobals.APPIUM_NODE,
                    String.join(" ", command));
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);

            BufferedReader reader = null;

            String line;
            try {
                // Each output line goes to parseNodeOutput until babel-node exits; an exception
                // reports FAIL.
                reader = NBSShellCommand.getBufferedReader(command, NBSGlobals.APPIUM_NODE);
                if (null != reader) {
                    while ((line = reader.readLine()) != null) {
                        this.parseNodeOutput(line);
                    }
                }
            } catch (Exception e) {
                message = String.format("startHttpServer fail, exception: %s", Arrays.toString(e.getStackTrace()));
                NBSLoggerFormat.error(e);
                notifyTaskIsFinished(NBSAutomationTestDeviceExecutor.TestDeviceStatus.FAIL);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex) {
                        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber,
                                "close reader exception" + ex.getStackTrace());
                    }
                }
                NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "appium http server is stop "
                        + taskInfo.serialNumber);
            }
        });
        startAppiumNodeThread.start();
    }

    /**
     * Stamps lastOutputTime, logs the line to appiumNodeLogFile, reacts to markers, and finally
     * passes every line with its timestamp to taskResult.parseLog.
     */
    private void parseNodeOutput(String line) {
        lastOutputTime = System.currentTimeMillis();
        long timestamp = System.currentTimeMillis();
        String timeString = NBSTimeUtil.formatTimeStampMsec(timestamp);
        String msg = String.format("%s: %s", timeString, line);
        saveLogToFile(msg, appiumNodeLogFile);
        // On the end marker, a separate thread waits until the harvest count passes the current
        // count plus two, or for 100 checks at 100 ms. For example, a count of 5 gives an origin
        // of 7, and the wait ends at 8. It then reports SUCCESS, and the reader thread is not
        // blocked meanwhile.
        if (line.contains("script run end ")) {
            new Thread(() -> {
                int origin = NBSMonitorDataHarvestCenter.getScheduledCount(serialNumber) + 2;
                int count = 0;
                while (count < 100 && origin >= NBSMonitorDataHarvestCenter.getScheduledCount(serialNumber)) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        NBSLoggerFormat.error(e);
                    }
                    count++;
                }
                System.err.println("开始停止采集数据：" + System.currentTimeMillis());
                notifyTaskIsFinished(NBSAutomationTestDeviceExecutor.TestDeviceStatus.SUCCESS);
            }).start();
        }

        // replace removes the tag wherever it appears and trim strips spaces, so "CURRENT_DEVICE:
        // abc" becomes "abc"; any text before the tag stays in the value.
        if (line.contains(CURRENT_DEVICE_TAG)) {
            this.currentSerialNumber = line.replace(CURRENT_DEVICE_TAG, "").trim();
        }

        if (line.contains(CURRENT_TEST_ID_TAG)) {
            this.currentTestId = line.replace(CURRENT_TEST_ID_TAG, "").trim();
        }

        //拆解信息
        taskResult.parseLog(timestamp, line);
    }

    /**
     * 解析 http 服务的输出，当输出的日志中包含 "Start Server..." 时说明命令启动 http 服务成功
     */
    private void parseHttpServerOutput(CountDownLatch countDownLatch, String line) {

        // Updated on every HTTP-service line, before any marker checks.
        lastOutputTime = System.currentTimeMillis();

        if (-1 < line.indexOf("Start Server...")) {
            isHttpServerStart = true;
            countDownLatch.countDown();
        }

        if (-1 < line.indexOf("开始执行任务...")) {
        }

        // The flag is set before notifying while the monitor is held, so a waiter that wakes sees
        // true.
        if (-1 < line.indexOf("APP_INSTALL_COMPLETE")) {
            startTask.set(true);
            synchronized (startTask) {
                startTask.notifyAll();
            }
        }

        if (-1 < line.indexOf(NBSAutomatedTestManager.CURRENT_DEVICE_TAG)) {
            this.currentSerialNumber = line.replace(CURRENT_DEVICE_TAG, "").trim();
        }

        if (-1 < line.indexOf(NBSAutomatedTestManager.CURRENT_TEST_ID_TAG)) {
            this.currentTestId = line.replace(CURRENT_TEST_ID_TAG, "").trim();
        }

        // A bad start-time value is logged and the previous value is kept; parse errors in the
        // install and launch times below are not caught here and end the reader loop.
        if (-1 < line.indexOf(NBSAutomatedTestManager.CURRENT_TEST_START_TIME_TAG)) {
            try {
                this.currentTestStartTime = Long.parseLong(line.replace(CURRENT_TEST_START_TIME_TAG, "").trim());
            } catch (Exception e) {
                String message = String.format("get currentTestStartTime fail, exception: %s", e.getMessage());
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            }
        }

        // Both times are stored as long but passed to taskResult cast to int.
        if (-1 < line.indexOf(NBSAutomatedTestManager.INSTALL_TIME_TAG)) {
            this.installTime = Long.parseLong(line.replace(INSTALL_TIME_TAG, "").trim());
            taskResult.setInstall((int) this.installTime);
        }

        if (-1 < line.indexOf(NBSAutomatedTestManager.LAUNCH_TIME_TAG)) {
            this.launchTime = Long.parseLong(line.replace(LAUNCH_TIME_TAG, "").trim());
            taskResult.setLaunch((int) this.launchTime);

            // Every LAUNCH_TIME line starts a new runner thread with the stored Appium server
            // port.
            startAppiumNode(appiumServerPort);
        }
    }

    /**
     * Releases any waiters on startTask if it was not already set, then reports the status for
     * this task and device. It can be reached from the HTTP-service thread, the node thread, the
     * end-marker thread or handleDeviceOffline, and it reports on each call.
     */
    private void notifyTaskIsFinished(NBSAutomationTestDeviceExecutor.TestDeviceStatus testDeviceStatus) {
        // 表明实验完成
        if (!startTask.get()) {
            synchronized (startTask) {
                startTask.set(true);
                startTask.notifyAll();
            }
        }
        NBSAutomationTestTaskExecutor.notifyDeviceExecutorFinish(taskInfo.taskId, taskInfo.serialNumber,
                testDeviceStatus);
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "the script had finished");
    }

    /**
     * Reports FAIL for this device; the child processes keep running until stopServer is called.
     */
    public void handleDeviceOffline() {
        notifyTaskIsFinished(NBSAutomationTestDeviceExecutor.TestDeviceStatus.FAIL);
    }

    /**
     * Runs the Python test script in NBSGlobals.APPIUM_PYTHON with the project id, task id,
     * current time in milliseconds and HTTP service port, then reads and discards its output, so
     * the caller blocks until the output closes; failures are only logged.
     */
    private void startTest(String scriptName) {

        String[] command = {
                "./venv/bin/python",
                scriptName,
                String.valueOf(taskInfo.projectId),
                taskInfo.taskId,
                Long.toString(System.currentTimeMillis()),
                Integer.toString(httpServerPort)
        };

        String message = String.format("start test command is %s", String.join(" ", command));
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
        try {
            BufferedReader reader = NBSShellCommand.getBufferedReader(command, NBSGlobals.APPIUM_PYTHON);
            if (null != reader) {
                try {
                    while (reader.readLine() != null) {
                        // 等待脚本执行结束
                    }
                } finally {
                    reader.close();
                }
            }
        } catch (Exception e) {
            message = String.format("startTest fail, exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
    }

    /**
     * 任务结束时停止相关服务
     */
    public void stopServer() {
        // Stops the process matched by name that holds each of the three ports stored by
        // startServer; a port with no match (-1) is skipped.
        int pid = NBSNetUtil.getServerPid(appiumServerPort, "node");
        if (-1 != pid) {
            NBSNetUtil.stopProcess(pid);
        }

        pid = NBSNetUtil.getServerPid(bootstrapPort, "node");
        if (-1 != pid) {
            NBSNetUtil.stopProcess(pid);
        }

        pid = NBSNetUtil.getServerPid(httpServerPort, "python");
        if (-1 != pid) {
            NBSNetUtil.stopProcess(pid);
        }
    }

    public NBSTaskResult getTaskResult() {
        return taskResult;
    }

    public long getLastOutputTime() {
        return lastOutputTime;
    }
}
