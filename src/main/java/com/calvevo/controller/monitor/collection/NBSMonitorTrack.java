/*
 * Collects performance data for one app on one Android device during a monitoring task, and turns
 * queued raw samples into parsed records. The constructor builds a tracker for each of CPU,
 * memory, power, traffic, smoothness, logcat-driven events and video, all tied to the task and to
 * an NBSCommonData registered under the device serial. startTrackData runs a one-thread scheduler
 * that samples every HARVEST_INTERVAL seconds, and any caller can queue samples through the static
 * addRawData, keyed by serial. parseData drains that queue, sends each sample by NBSType to its
 * tracker's parser and passes the results to NBSMonitorDataCenter. stopTrack halts everything,
 * drains once more, kills logcat processes and settles the CPU user time.
 */
package com.calvevo.controller.monitor.collection;

import com.android.ddmlib.IDevice;
import com.google.gson.JsonObject;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.monitor.interation.activity.NBSActivityLoadTrack;
import com.calvevo.controller.monitor.interation.anr.NBSAnrTrack;
import com.calvevo.controller.monitor.interation.crash.NBSCrashTrack;
import com.calvevo.controller.monitor.interation.gc.NBSGcTrack;
import com.calvevo.controller.monitor.resource.battery.NBSPowerTrack;
import com.calvevo.controller.monitor.resource.cpu.NBSCpuTrack;
import com.calvevo.controller.monitor.resource.memory.NBSMemoryData;
import com.calvevo.controller.monitor.resource.memory.NBSMemoryTrack;
import com.calvevo.controller.monitor.resource.network.http.NBSHttpNetworkTrack;
import com.calvevo.controller.monitor.resource.network.tcp.NBSNetworkSnapshotTrack;
import com.calvevo.controller.monitor.resource.smoothness.NBSSmoothnessData;
import com.calvevo.controller.monitor.resource.smoothness.NBSSmoothnessTrack;
import com.calvevo.controller.monitor.video.NBSVideoTrack;
import com.calvevo.controller.units.device.base.NBSOccupiedDeviceManager;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NBSMonitorTrack {

    /**
     * represents the interval, in seconds, between data harvests.
     */
    public static int HARVEST_INTERVAL = 1;

    /**
     * Shared by all instances and keyed by device serial; each queue holds samples awaiting
     * parseData, which removes the whole queue when it drains it.
     */
    private static Map<String, ConcurrentLinkedQueue> rawDataMap = new ConcurrentHashMap<>();
    /**
     * Keyed by device serial; the constructor puts its NBSCommonData here, replacing any earlier
     * entry for the same serial, so the static getProcessUser can reach it.
     */
    private static Map<String, NBSCommonData> commonDataMap = new ConcurrentHashMap<>();

    public NBSDeviceTaskInfo taskInfo = null;

    NBSHttpNetworkTrack httpNetworkTrack = null;
    NBSActivityLoadTrack activityLoadTrack = null;
    NBSCrashTrack crashTrack = null;
    NBSGcTrack gcTrack = null;
    NBSSmoothnessTrack smoothnessTrack = null;
    NBSVideoTrack videoTrack = null;

    private String taskId = null;
    private String udid = null;
    private NBSMemoryTrack memoryTrack = null;
    private NBSCpuTrack cpuTrack = null;
    private NBSPowerTrack powerTrack = null;
    private NBSCommonData commonData = null;
    /**
     * Cached main process id; the uid is read again only when the id seen on a tick differs from
     * this one.
     */
    private int mainPid = 0;
    private int uid = 0;
    private NBSAgentManager agentManager = null;
    private NBSNetworkSnapshotTrack networkSnapshotTrack = null;
    private NBSLogCatTrack logCatTrack = null;
    private NBSAnrTrack anrTrack = null;
    /**
     * Incremented once per finished scheduler tick on the scheduler thread, and logged by
     * stopTrack.
     */
    private int scheduledCount = 0;
    /**
     * A single thread, so ticks never overlap and the sampling steps within one tick run in order.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    private AtomicBoolean isStartedTrack = new AtomicBoolean(false);
    /**
     * Seed for the smoothness parser, a random value from 1 to 60 inclusive; afterwards it holds
     * the frame rate of the last parsed smoothness sample.
     */
    private int previousFrameRate = 1 + new Random().nextInt(60);

    /**
     * Every tracker is built here against the same task id and device entity, and the CPU, crash
     * and GC trackers also share commonData; nothing is sampled until startTrackData runs.
     */
    NBSMonitorTrack(NBSDeviceTaskInfo taskInfo) {
        this.taskInfo = taskInfo;
        this.taskId = taskInfo.taskId;
        this.udid = taskInfo.serialNumber;
        NBSDeviceEntity deviceEntity = taskInfo.deviceEntity;
        IDevice iDevice = taskInfo.iDevice;
        String packageName = taskInfo.packageName;
        this.agentManager = deviceEntity.getControllerAgentManagerInstance();
        this.commonData = new NBSCommonData(taskId, iDevice, packageName);
        commonDataMap.put(udid, commonData);
        cpuTrack = new NBSCpuTrack(taskId, deviceEntity, commonData, packageName);
        memoryTrack = new NBSMemoryTrack(taskId, deviceEntity, packageName);
        powerTrack = new NBSPowerTrack(taskId, deviceEntity, agentManager, packageName);
        httpNetworkTrack = new NBSHttpNetworkTrack(taskId, deviceEntity);
        networkSnapshotTrack = new NBSNetworkSnapshotTrack(taskId, deviceEntity, taskInfo.startTime);
        logCatTrack = new NBSLogCatTrack(taskId, deviceEntity);
        activityLoadTrack = new NBSActivityLoadTrack(taskId, deviceEntity, taskInfo.startTime, taskInfo.packageName);
        crashTrack = new NBSCrashTrack(taskId, udid, commonData, taskInfo);
        gcTrack = new NBSGcTrack(commonData, taskInfo);
        smoothnessTrack = new NBSSmoothnessTrack(taskId, deviceEntity, packageName);
        anrTrack = new NBSAnrTrack(taskId, deviceEntity, taskInfo.startTime);
        videoTrack = new NBSVideoTrack(taskId, deviceEntity, taskInfo.controlDevice);
    }

    /**
     * Returns the user of the package's process from the device's common data, or an empty string
     * when the serial is unknown or the package has no recorded process; only the unknown-serial
     * case is logged.
     */
    public static String getProcessUser(String udid, String packageName) {
        if (commonDataMap.containsKey(udid)) {
            NBSCommonData commonData = commonDataMap.get(udid);
            if (commonData.processPids.containsKey(packageName)) {
                return commonData.processPids.get(packageName).user;
            }
        } else {
            String message = String.format("cannot get the uid, packageName: %s", packageName);
            NBSLoggerFormat.deviceLogInfo(udid, message);
        }
        return "";
    }

    /**
     * On first use for a serial, putIfAbsent settles races between producers: if another thread
     * registered a queue in the meantime, the sample goes into that queue and the freshly built
     * one is dropped, so the sample is still kept.
     */
    public static void addRawData(String udid, NBSType type, Object data) {
        if (!rawDataMap.containsKey(udid)) {
            ConcurrentLinkedQueue<NBSRawData> rawDataQueue = new ConcurrentLinkedQueue<>();
            rawDataQueue.add(new NBSRawData(type, data));
            ConcurrentLinkedQueue<NBSRawData> existingQueue = rawDataMap.putIfAbsent(udid, rawDataQueue);
            if (existingQueue != null) {
                existingQueue.add(new NBSRawData(type, data));
            }
        } else {
            ConcurrentLinkedQueue<NBSRawData> rawDataQueue = rawDataMap.get(udid);
            rawDataQueue.add(new NBSRawData(type, data));
        }
    }

    /**
     * Logcat buffer setup and clearing come before logcat tracking starts, and the activity, crash
     * and GC listeners are attached only after logcat tracking has begun.
     */
    public void startTrackData() {
        agentManager.startNewClient(taskInfo.packageName);
        isStartedTrack.set(true);
        logCatTrack.setLogBuffer();
        logCatTrack.clearLog();
        // The first tick runs at once, then every HARVEST_INTERVAL seconds at a fixed rate; each
        // sampling group has its own try, so one failing source does not skip the rest of the
        // tick.
        scheduledExecutorService.scheduleAtFixedRate(() -> {
            // Nanosecond-scale stamp shared by every sample of the tick: milliseconds times one
            // million plus the sub-millisecond part of nanoTime. For example, 1700 ms with
            // nanoTime ending in 250000 gives 1700250000.
            long timestamp = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;
            // 监控流畅度数据
            try {
                this.smoothnessTrack.trackData(timestamp);
                this.cpuTrack.trackData(timestamp); //监控CPU数据
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
            }

            // 监控电量数据
            try {
                this.powerTrack.trackData(timestamp);
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
            }

            // 监控网络流量数据
            try {
                // The uid is looked up only when the main pid changes, and is then reused on later
                // ticks.
                int pid = commonData.getMainPid(taskInfo.packageName);
                if (this.mainPid != pid) {
                    this.mainPid = pid;
                    this.uid = this.commonData.getUid(this.mainPid);
                }
                this.networkSnapshotTrack.trackData(timestamp, this.uid);
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
            }

            //监控内存数据
            try {
                // Memory sampling runs on its own thread so a slow sample does not delay the
                // scheduler thread; the try covers only the start of that thread.
                new Thread(() -> {
                    this.memoryTrack.trackData(timestamp);
                }).start();
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
            }

            // Counts ticks whose body finished, including those where a sampling group logged an
            // error.
            scheduledCount++;
        }, 0, HARVEST_INTERVAL, TimeUnit.SECONDS);
        this.logCatTrack.trackData();
        this.activityLoadTrack.listen(this.logCatTrack);
        this.crashTrack.listen(this.logCatTrack);
        this.gcTrack.listen(this.logCatTrack);
        this.videoTrack.startMakingVideo();
    }

    public int getScheduledCount() {
        return scheduledCount;
    }

    /**
     * Polls the video track every 500 ms on a named background thread until an image has been
     * added, then reports the device as occupied only when taskInfo.endTime is -1.
     */
    public void checkHasAddedImage() {
        new Thread(() -> {
            while (!this.videoTrack.hasAddedImage()) {
                try {
                    // An interruption is logged and polling goes on; the loop ends only once an
                    // image exists.
                    Thread.sleep(500);
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
                }
            }
            if (taskInfo.endTime == -1L) {
                NBSOccupiedDeviceManager.notifyMonitorTaskDeviceOccupied(udid);
            }
        }, "checkVideoHasAddImageThread").start();
    }

    /**
     * Synchronized so two callers cannot drain at once. Removing the device's queue from the map
     * makes later addRawData calls start a fresh queue for the next drain.
     */
    public synchronized void parseData() {
        if (rawDataMap.containsKey(udid)) {
            ConcurrentLinkedQueue<NBSRawData> rawDataQueue = rawDataMap.remove(udid);
            // The loop is bounded by the queue size at removal time, and a null poll is logged and
            // skipped.
            int length = rawDataQueue.size();
            for (int i = 0; i < length; i++) {
                NBSRawData rawData = rawDataQueue.poll();
                if (rawData == null) {
                    NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, "the rawData is null");
                    continue;
                }
                NBSType type = rawData.type;
                // Stays null for unhandled types or when parsing throws; null results are logged
                // rather than enrolled.
                NBSHarvestableObject object = null;
                try {
                    switch (type) {
                        case MEMORY:
                            JsonObject memoryObject = (JsonObject) rawData.data;
                            long timestamp = memoryObject.get("timestamp").getAsLong();
                            String memoryOutput = memoryObject.get("output").getAsString();
                            // An empty memory output still yields a record carrying only the
                            // timestamp, so the sample is not dropped.
                            if (memoryOutput == null || memoryOutput.isEmpty()) {
                                NBSMemoryData data = new NBSMemoryData();
                                data.timestamp = timestamp;
                                object = data;
                            } else {
                                object = this.memoryTrack.parseMemoryData(timestamp, memoryOutput);
                            }
                            break;
                        case POWER:
                            JsonObject jsonObject = (JsonObject) rawData.data;
                            if (jsonObject != null) {
                                object = this.powerTrack.parsePowerData(jsonObject);
                            } else {
                                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, "power data is null");
                            }
                            break;
                        case TRAFFIC:
                            JsonObject networkSnapshotObject = (JsonObject) rawData.data;
                            if (networkSnapshotObject != null) {
                                String networkSnapshotOutput = networkSnapshotObject.get("data").getAsString();
                                int uid = networkSnapshotObject.get("uid").getAsInt();
                                long deltaTime = networkSnapshotObject.get("deltaTime").getAsLong();
                                // Reuses the timestamp variable declared in the MEMORY case, which
                                // stays in scope across the whole switch.
                                timestamp = networkSnapshotObject.get("timestamp").getAsLong();
                                object = networkSnapshotTrack.parseNetworkSnapshotData(networkSnapshotOutput, uid, deltaTime,
                                        timestamp);
                            } else {
                                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, "traffic data is null");
                            }
                            break;
                        case SMOOTHNESS:
                            JsonObject smoothnessObject = (JsonObject) rawData.data;
                            timestamp = smoothnessObject.get("timestamp").getAsLong();
                            String smoothnessOutput = smoothnessObject.get("output").getAsString();
                            int fps = smoothnessObject.get("fps").getAsInt();
                            // The previous frame rate is passed in and then replaced by the
                            // result, so each smoothness sample is parsed against the one before
                            // it.
                            NBSSmoothnessData smoothnessData = this.smoothnessTrack.parseSmoothness(timestamp, fps,
                                    this.previousFrameRate, smoothnessOutput);
                            this.previousFrameRate = smoothnessData.getFrameRate();
                            object = smoothnessData;
                            break;
                        default:
                    }
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
                }
                if (object != null) NBSMonitorDataCenter.enrollMonitorData(udid, object);
                else {
                    String message = String.format("the data is null, type: %s", rawData.type.toString());
                    NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, message);
                }
            }
        } else {
            String message = String.format("the rawDataMap does not contain the key: %s", udid);
            NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, message);
        }
    }

    /**
     * Order matters here. The scheduler and trackers stop first and the video and logcat are
     * copied; then parseData drains the remaining samples, logcat processes are killed and the CPU
     * time is settled. Any exception aborts the rest and is logged against the device.
     */
    void stopTrack() {
        try {
            NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.udid, "start to stop track");
            this.isStartedTrack.set(false);
            NBSSysUtils.shutDownExecutorServiceGracefully(scheduledExecutorService);
            NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.udid, "start to stop making video");
            this.videoTrack.stopMakingVideo();
            NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.udid, "start to upload video");
            this.videoTrack.copyVideo(taskInfo.startTime, taskInfo.endTime);
            this.logCatTrack.stop();
            this.logCatTrack.copyLogCat(taskInfo.startTime);
            this.powerTrack.stop();
            this.activityLoadTrack.stop();
            this.crashTrack.stop();
            this.gcTrack.stop();
            this.anrTrack.stop();
            parseData();
            stopProcess();
            String message = String.format("scheduledCount is: %d", scheduledCount);
            NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.udid, message);
            // Asks the CPU tracker for the main process's user time; a value of zero or less is
            // logged as abnormal but is still capped below.
            commonData.cpuUserTime = cpuTrack.getUserTime(true, commonData.getMainPid(taskInfo.packageName));
            if (commonData.cpuUserTime <= 0L) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, "cpuUserTime is abnormal");
            }
            try {
                // Caps the CPU user time at one tenth of the task duration minus 1000. For
                // example, start 0 and end 61000 give a cap of 6000, so a value of 0 or above 6000
                // becomes 6000; durations under 1000 give a cap of 0.
                long max = (taskInfo.endTime - taskInfo.startTime - 1000) / 10;
                if (max < 0) max = 0L;
                if (commonData.cpuUserTime == 0 || commonData.cpuUserTime > max) {
                    commonData.cpuUserTime = max;
                }
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
            }
            NBSMonitorDataCenter.updateCpuUserTime(udid, commonData.cpuUserTime);
            agentManager.stopTesting();
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(udid, e);
        }
    }

    /**
     * Runs ps -ef through the command helper, keeps lines that name both this device serial and
     * logcat, and force-kills each one by the pid in its second column.
     */
    private void stopProcess() {
        try {
            // Skips the first non-space field and captures the digits after it; for example, "user
            // 4321 1 0 ... logcat" yields pid 4321.
            String regex = "^\\S+\\s+(\\d+)";
            String cmd = "ps -ef";
            String[] command = NBSShellCommand.getCommandWithPipe(cmd, "adb");
            String output = NBSShellCommand.getCommandOutput(command);
            String[] lines = output.split("\n");
            for (String line : lines) {
                if (line == null) continue;
                line = line.trim();
                if (line.isEmpty() || !line.contains(this.udid)) continue;
                if (!line.contains("logcat")) continue;

                // A line with no matching pid column is skipped, and a failed kill is logged while
                // the remaining lines are still processed.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    try {
                        int pid = Integer.parseInt(matcher.group(1));
                        if (pid == -1) continue;
                        String killCommand = String.format("kill -9 %d", pid);
                        NBSShellCommand.getCommandOutput(killCommand);
                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(this.udid, e);
                    }
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(this.taskId, this.udid, e);
        }
    }
}
