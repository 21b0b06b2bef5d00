/*
 * Measures how long app activities take to display by watching logcat for ActivityManager
 * "Displayed" lines. Once listen registers the receiver with an NBSLogCatTrack, processNewLine
 * filters each line on the tag and keyword. parseActivityLoadData then pulls out the package,
 * activity name and load time with a regular expression. Lines whose package differs from
 * packageName are dropped. Matching lines become NBSActivityLoadData records with a
 * nanosecond-scale timestamp and are enrolled in NBSMonitorDataCenter under the device serial
 * number. The constructor sets the task, device, start time and package once for the object's
 * lifetime.
 */
package com.calvevo.controller.monitor.interation.activity;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSIOutputReceiver;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NBSActivityLoadTrack {

    private static final String ACTIVITY_LOAD_TAG = "ActivityManager";
    private static final String FEATURE = "Displayed";
    /**
     * Group 1 is the package before the slash, group 3 the simple name after the last dot before
     * the colon, group 5 the optional whole seconds and group 6 the milliseconds. For example,
     * "Displayed com.example.app/.module.SplashActivity: +1s234ms" gives com.example.app,
     * SplashActivity, 1 and 234.
     */
    private static final String ACTIVITY_REGX = ".*Displayed (([a-zA-z0-9]+[.]?)+)/.*\\.([a-zA-Z0-9]+): [+]((\\d+)s)?(\\d+)ms*";
    /**
     * Subtracted from the nanosecond-scale current time to give deltaTime.
     */
    private long startTime;

    private String taskId = null;
    private String serialNumber; // 当前任务设备
    private NBSDeviceEntity entity; // 当前任务设备对象
    private String packageName;
    /**
     * Runs for each logcat line. Any exception is logged with the task and device and is not
     * passed on to the caller of processNewLine.
     */
    private NBSIOutputReceiver activityLoadReceiver = new NBSIOutputReceiver() {
        @Override
        public void processNewLine(String line) {
            try {
                int i = line.indexOf(ACTIVITY_LOAD_TAG);
                if (i != -1) // -1: not found, >=0 found
                {
                    // The search for the keyword starts at the tag's position, so Displayed must
                    // come after ActivityManager in the line.
                    int j = line.indexOf(FEATURE, i);
                    if (j != -1) {
                        NBSActivityLoadTrack.this.collectActivityLoadData(line);
                    }
                }
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
            }
        }
    };

    /**
     * entity must be non-null, because its serial number is read here.
     */
    public NBSActivityLoadTrack(String taskId, NBSDeviceEntity entity, long startTime, String packageName) {
        this.taskId = taskId;
        this.entity = entity;
        this.serialNumber = entity.getSerialNumber();
        this.startTime = startTime;
        this.packageName = packageName;
    }

    /**
     * Nothing is collected until this call registers the receiver.
     */
    public void listen(NBSLogCatTrack logCatTrack) {
        logCatTrack.addLogCatOutputListener(activityLoadReceiver);
    }

    private void collectActivityLoadData(String line) {
        line = line.trim();
        NBSActivityLoadData activityLoadData = parseActivityLoadData(line);
        if (activityLoadData != null) {
            NBSMonitorDataCenter.enrollMonitorData(entity.getSerialNumber(), activityLoadData);
        }
    }

    public void stop() {
    }

    private NBSActivityLoadData parseActivityLoadData(String logcatString) {
        NBSActivityLoadData data = null;
        Pattern pattern = Pattern.compile(ACTIVITY_REGX);
        Matcher matcher = pattern.matcher(logcatString);
        if (matcher.find()) {
            String packageStr = matcher.group(1);
            // packageName must be non-null or this throws, and processNewLine catches that. Lines
            // for other packages return null, so nothing is enrolled for them.
            if (!packageName.equals(packageStr)) {
                NBSLoggerFormat.info("activity load track--package name not match!" + packageStr + "," + packageName);
                return null;
            }
            String activityName = matcher.group(3);
            String loadTimeSecond = matcher.group(5);
            String loadTimeMillisecond = matcher.group(6);
            int loadTime = 0;
            // Group 5 is null when the time has no seconds part, as in +4ms. If the digits fail to
            // parse, for example when they are too large for an int, s stays 0 and only the
            // milliseconds count.
            if (loadTimeSecond != null) {
                int s = 0;
                try {
                    s = Integer.parseInt(loadTimeSecond);
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "parse activity load time error !" + logcatString);
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
                }
                loadTime += s * 1000; // 转化为毫秒
            }

            try {
                // If this parse fails, loadTime keeps only the seconds part and the record is
                // still created. For example, +1s234ms gives 1000 + 234 = 1234.
                int milli = Integer.parseInt(loadTimeMillisecond);
                loadTime += milli;
            } catch (Exception e) {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "parse activity load milli time error !" + logcatString);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
            }

            data = new NBSActivityLoadData();
            // 纳秒级当前时间戳：currentTimeMillis * 1000000 + nanoTime % 1000000
            long currentTime = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;
            data.activityName = activityName;
            // The difference only makes sense if startTime was taken on the same nanosecond scale
            // as currentTime.
            data.deltaTime = currentTime - startTime;
            data.loadTime = loadTime; // 单位：ms
            data.ts2 = currentTime;
            data.ts3 = currentTime; // 目前TS2、TS3一样
            // loadTime is in milliseconds, so multiplying by 1000000L converts it to nanoseconds,
            // and the long literal keeps the product from overflowing int. With loadTime 1234, ts1
            // falls 1234000000 before ts2.
            data.ts1 = currentTime - data.loadTime * 1000000L; // Activity 开始加载时间
        } else {
            NBSLoggerFormat.info("activity load track log not match!" + logcatString);
        }
        return data;
    }

    /**
     * 获取 Activity 加载时间数据。 logcat 中数据格式为：
     * Displayed com.example.app/.module.startup.splash.SplashActivity: +4ms
     *
     * @param logcatString: 格式为：Displayed com.example.app/.App: +11ms
     */
    @Deprecated
    private NBSActivityLoadData getActivityLoadData(String logcatString) {
        // Deprecated alternative to parseActivityLoadData. It slices the string by hand instead of
        // using the regex, accepts minutes, seconds and milliseconds, and skips the package check.
        int loadTime = 0;
        String activityName = "";

        try {
            // The last colon separates the component from the time. The activity name is the text
            // between the last dot before that colon and the colon, such as App in
            // com.example.app/.App.
            int colonIndex = logcatString.lastIndexOf(':');
            if (-1 < colonIndex) {
                int periodIndex = logcatString.lastIndexOf('.', colonIndex);
                if (-1 < periodIndex) {
                    activityName = logcatString.substring(periodIndex + 1, colonIndex);
                }

                // Text from a '(' onward is ignored, so only the first time value is read.
                int bracketIndex = logcatString.indexOf('(', colonIndex);
                String loadTimeString = "";
                if (-1 < bracketIndex) {
                    loadTimeString = logcatString.substring(colonIndex + 1, bracketIndex).trim();
                } else {
                    loadTimeString = logcatString.substring(colonIndex + 1, logcatString.length()).trim();
                }
                int mIndex = loadTimeString.indexOf('m');
                int sIndex = loadTimeString.indexOf('s');
                int msIndex = loadTimeString.indexOf("ms");

                // 'm' also starts "ms", so minutes exist only when the first 'm' is not the one
                // that opens "ms". Likewise, an 's' counts as seconds only when it is not the 's'
                // of "ms". For +11ms, m at 3 equals msIndex and s at 4 equals msIndex+1, so only
                // milliseconds apply.
                boolean hasMinutes = (-1 < mIndex && mIndex != msIndex);
                boolean hasSeconds = (-1 < sIndex && sIndex != (msIndex + 1));
                boolean hasMilliseconds = (-1 < msIndex);

                // For 1m2s30ms: 1 minute adds 60000, the slice 2 between m and s adds 2000, and
                // the slice 30 before ms adds 30, for a total of 62030.
                if (hasMinutes) {
                    int minutes = Integer.parseInt(loadTimeString.substring(0, mIndex));
                    loadTime += minutes * 60 * 1000; // 转化为毫秒
                }

                if (hasSeconds) {
                    int seconds = 0;
                    if (hasMinutes) {
                        seconds = Integer.parseInt(loadTimeString.substring(mIndex + 1, sIndex));
                    } else {
                        seconds = Integer.parseInt(loadTimeString.substring(0, sIndex));
                    }
                    loadTime += seconds * 1000; // 转化为毫秒
                }

                if (hasMilliseconds) {
                    int milliseconds = 0;
                    if (hasSeconds) {
                        milliseconds = Integer.parseInt(loadTimeString.substring(sIndex + 1, msIndex));
                    } else if (hasMinutes) {
                        milliseconds = Integer.parseInt(loadTimeString.substring(mIndex + 1, msIndex));
                    } else {
                        // With no other unit the slice keeps the leading plus, such as +11, and
                        // Integer.parseInt accepts a leading plus sign.
                        milliseconds = Integer.parseInt(loadTimeString.substring(0, msIndex));
                    }

                    loadTime += milliseconds;
                }
            }
        } catch (Exception e) {
            // The failure is logged and the values gathered so far are kept; a record is still
            // built below.
            String message = String.format("get ActivityLoadData error, message: %s, activityLoadString: %s", e.getMessage(), logcatString);
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }

        // An empty name or a zero time is only logged as info, and the record is returned anyway.
        if (activityName.isEmpty() || 0 == loadTime) {
            String message = String.format("activityName: %s, loadTime: %s, activityLoadString: %s", activityName, loadTime, logcatString);
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
        }

        NBSActivityLoadData data = new NBSActivityLoadData();
        data.activityName = activityName;
        data.loadTime = loadTime;
        // Uses the same nanosecond-scale timestamp as parseActivityLoadData, minus startTime. No
        // ts fields are set here, so they keep their default of 0.
        data.deltaTime = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000 - startTime;

        return data;
    }

}
