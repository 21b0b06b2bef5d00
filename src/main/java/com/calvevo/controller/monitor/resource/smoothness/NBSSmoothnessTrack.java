/*
 * Measures how smoothly one app renders on one device by running adb commands. trackData runs
 * dumpsys gfxinfo for the package, pairs the raw text with an fps figure taken from the video
 * frame counter, and passes both to NBSMonitorTrack as raw data. parseSmoothness turns gfxinfo
 * text into NBSSmoothnessData by subtracting the previous call's cumulative counters, kept in
 * preTotalFrames and preMissedVsync, so samples must be parsed in order. When the text cannot be
 * read, it falls back to getSmoothnessData, which reads SurfaceFlinger latency rows for the
 * focused window and then runs the clear command.
 */
package com.calvevo.controller.monitor.resource.smoothness;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorTrack;
import com.calvevo.controller.monitor.collection.NBSType;
import com.calvevo.controller.units.device.distribute.NBSVideoImageDistribute;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 采集流畅度的信息
 */
public class NBSSmoothnessTrack {
    /**
     * Captures the last non-space token before the closing brace on the mCurrentFocus line of
     * dumpsys window output; that token is used as the SurfaceFlinger layer name.
     */
    private static String REGEX_PARSE_WINDOW_NAME = "mCurrentFocus=.*\\s(\\S+)\\}";
    /**
     * Divisor that turns SurfaceFlinger nanosecond values into milliseconds.
     */
    private static double NANOS_PER_MILLI = 1000000.0;
    /**
     * Rounds the advanced reference timestamp in getSmoothnessData to one decimal.
     */
    private static DecimalFormat df1 = new DecimalFormat("#.0");
    private String taskId = null;

    private String serialNumber = null;
    private String command = null;
    /**
     * 刷新的帧数
     */
    private long preTotalFrames = 0;
    /**
     * 未同步或跳过的帧数
     */
    private long preMissedVsync = 0;

    /**
     * Focused window found by the latest getSmoothnessData call; it keeps its earlier value, null
     * at first, when the regex finds no match.
     */
    private String layerName = null;

    /**
     * Run in the finally block of getSmoothnessData, after the latency rows have been read.
     */
    private String clearCommand = null;

    /**
     * Both command strings are built once here; deviceEntity must be non-null, and packageName is
     * inserted as it is.
     */
    public NBSSmoothnessTrack(String taskId, NBSDeviceEntity deviceEntity, String packageName) {
        this.taskId = taskId;
        serialNumber = deviceEntity.getSerialNumber();
        command = String.format("adb -s %s shell dumpsys gfxinfo %s", serialNumber, packageName);
        clearCommand = String.format("adb -s %s shell dumpsys SurfaceFlinger --latency-clear", serialNumber);
    }

    /**
     * 采集流畅度的详细数据
     */
    public void trackData(long timestamp) {
        try {
            // getFps runs before the gfxinfo command, so the device's frame counter is reset even
            // when the command then returns null and no sample is stored.
            int fps = getFps();
            String output = NBSShellCommand.getCommandOutput(command);
            if (output == null) {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "smoothness output is null");
                return;
            }

            JsonObject jsonObject = new JsonObject();
            jsonObject.add("timestamp", new JsonPrimitive(timestamp));
            jsonObject.add("output", new JsonPrimitive(output));
            jsonObject.add("fps", new JsonPrimitive(fps));

            // The stored object is {timestamp, output, fps}, with the gfxinfo text left unparsed;
            // any exception is only logged and no sample is stored.
            NBSMonitorTrack.addRawData(serialNumber, NBSType.SMOOTHNESS, jsonObject);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * 解析获取的流畅度数据
     */
    public NBSSmoothnessData parseSmoothness(long timestamp, int fps, int preFps, String output) {
        // The slots stay 0 on the first call, which only records a baseline, and on any error; a
        // zero frameRate is then replaced further down.
        int[] data = new int[3]; // frameRate、smoothness、skippedFrames

        boolean hasError = false;

        try {
            // 刷新的帧数
            String totalFramesTag = "Total frames rendered: ";
            // 未同步或跳过的帧数
            String missedVsyncTag = "Missed Vsync: ";

            // getValue returns 0 when the tag is missing, so a total of 0 counts as not found.
            long totalFrames = getValue(taskId, serialNumber, output, totalFramesTag, '\n');
            if (totalFrames > 0) {
                long missedVsync = getValue(taskId, serialNumber, output, missedVsyncTag, '\n');
                // A real missed-vsync count of 0 is valid, so this checks the text itself rather
                // than the returned value.
                if (output.contains(missedVsyncTag)) {
                    // E.g. counters 1200/30 on one call and 1258/33 on the next give 58 frames and
                    // 3 skipped, so smoothness is 57 and frameRate is min(58, 57) = 57.
                    if (preTotalFrames == 0) {
                        preTotalFrames = totalFrames;
                        preMissedVsync = missedVsync;
                    } else {
                        // 两次采集之间刷新的帧数
                        int frameRate = (int) (totalFrames - preTotalFrames);
                        // 计算卡顿的值
                        int skippedFrames = (int) (missedVsync - preMissedVsync);
                        // Clamping to 0..60 keeps smoothness within 0..60.
                        skippedFrames = skippedFrames >= 0 ? skippedFrames : 0;
                        skippedFrames = skippedFrames <= 60 ? skippedFrames : 60;
                        // 计算流畅度
                        int smoothness = 60 - skippedFrames;

                        // The baseline moves only after a successful difference, so the next call
                        // measures from this sample.
                        preTotalFrames = totalFrames;
                        preMissedVsync = missedVsync;

                        // frameRate never exceeds smoothness.
                        data[0] = frameRate > smoothness ? smoothness : frameRate;
                        data[1] = smoothness;
                        data[2] = skippedFrames;
                    }
                } else {
                    // A missing tag sends this sample to the SurfaceFlinger fallback and leaves
                    // the baseline unchanged.
                    hasError = true;

                    String message = String.format("cannot find the missedVsync, output: %s", output);
                    NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
                }
            } else {
                hasError = true;

                String message = "cannot find the totalFrames";
                NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
            }
        } catch (Exception e) {
            hasError = true;
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }

        // 刷新速率
        int frameRate = data[0];
        // 流畅度
        int smoothness = data[1];
        // 卡顿值
        int skippedFrames = data[2];

        // 刷新帧数为 0 的情况，
        frameRate = (frameRate == 0) ? ((fps == 0) ? preFps : fps) : frameRate;

        // 当 Android 出现奇怪的情况的时候，采用另外一种方案
        NBSSmoothnessData smoothnessData;
        // Before this branch, a zero frameRate is replaced by fps, or by preFps when fps is also
        // 0. On error the fallback computes its own rate and uses this value only when it gets 0.
        if (hasError) {
            smoothnessData = getSmoothnessData(timestamp, frameRate);
        } else {
            smoothnessData = new NBSSmoothnessData(timestamp, frameRate, smoothness, skippedFrames);
        }

        return smoothnessData;
    }

    /**
     * 根据指定的标记查找对应的值，查找正确按照如下的规则规定：
     * 从指定的标记的位置，往后截取到指定的字符为止
     */
    private long getValue(String taskId, String serialNumber, String string, String tag, char endChar) {
        // Returns 0 for a missing tag, a missing end character or a non-numeric slice, so callers
        // cannot tell these from a real 0; e.g. "Missed Vsync: 42\n" with that tag gives the slice
        // "42", which parses to 42.
        try {
            // 查找标记出现的位置
            int index = string.indexOf(tag);
            if (index == -1) {
                return 0;
            }

            // 跳过标记所占位置
            int startIndex = index + tag.length();
            // 查找终止的标记
            int endCharIndex = string.indexOf(endChar, startIndex);
            // A tag on the last line with no trailing newline is therefore read as 0.
            if (endCharIndex == -1) {
                String message = String.format("cannot find the endChar, startIndex: %d", startIndex);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                return 0;
            }

            try {
                return Long.parseLong(string.substring(startIndex, endCharIndex).trim());
            } catch (Exception e) {
                String message = String.format("parse value for error, startIndex: %d, endCharIndex: %d", startIndex, endCharIndex);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }

        return 0;
    }

    /**
     * 通过 SurfaceFlinger 的延迟数据计算帧率
     */
    private synchronized NBSSmoothnessData getSmoothnessData(long timestamp, int fps) {
        BufferedReader br = null;
        BufferedReader br2 = null;
        BufferedReader br3 = null;
        // 刷新间隔
        double refreshPriod = 0d;
        // 帧数
        int frames = 0;
        // 卡顿值
        int jank = 0;
        // 总共的多少时间的计数
        double totalCountPeriod = 0d;

        try {
            // If the output is null, the matcher throws and the catch returns a sample built only
            // from fps, without running the clear command.
            String getLayerCommand = String.format("adb -s %s shell dumpsys window windows", serialNumber);
            String output = NBSShellCommand.getCommandOutput(getLayerCommand);
            Pattern pattern = Pattern.compile(REGEX_PARSE_WINDOW_NAME);
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                layerName = matcher.group(1);
            }

            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "layerName is: " + layerName);


            // layerName may be null, or left over from an earlier call, when no match was found;
            // it is concatenated as it is.
            String command = "adb -s " + serialNumber + " shell dumpsys SurfaceFlinger --latency " + layerName;
            Process p = Runtime.getRuntime().exec(command);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String returnInfo = null;
            // 第一帧刷新的时间戳
            double firstFrameTimestamp = 0d;
            // Reading continues until the output ends or a break. A one-column line sets the
            // refresh period and restarts the frame run, a three-column line is a frame, and lines
            // of any other width are ignored.
            while ((returnInfo = br.readLine()) != null) {
                if (!returnInfo.isEmpty() && returnInfo.length() > 0) {
                    // 根据输出的结果，判断提前往后的步骤
                    int frameSize = returnInfo.split("\\s{1,}").length;
                    // E.g. "16666666" gives a refreshPriod of 16.666666 ms.
                    if (frameSize == 1) { // 刷新率
                        // 刷新间隔，纳秒转换为毫秒
                        refreshPriod = Double.parseDouble(returnInfo) / NANOS_PER_MILLI;
                        // 重置：当获取延迟的逻辑又从 1 开始的，每一个 1 都认为是新起点开始
                        firstFrameTimestamp = 0d;
                        frames = 0;
                    } else if (frameSize == 3) { // 期望时间、显示时间、准备好的时间
                        String[] timeStamps = returnInfo.split("\\s{1,}");
                        // 期望时间
                        double desiredPresentTime = Double.parseDouble(timeStamps[0]);
                        // 显示时间
                        double actualPresentTime = Double.parseDouble(timeStamps[1]);
                        // 准备好的时间
                        double frameReadyTime = Double.parseDouble(timeStamps[2]);

                        // 如果显示时间无效，跳过数据
                        if (actualPresentTime > 0 && !"9223372036854775807".equals(timeStamps[1])) {
                            // 1：首位帧
                            if (firstFrameTimestamp == 0) {
                                // The first valid frame of a run only sets the reference point;
                                // jank resets here, but totalCountPeriod does not.
                                firstFrameTimestamp = actualPresentTime;
                                // 重新计算
                                jank = 0;
                                continue;
                            }

                            // 计算帧率
                            // 2：获取总共的时间长度
                            double countPeriod = (actualPresentTime - firstFrameTimestamp) / NANOS_PER_MILLI;
                            // 超过 500ms，则认为是无效的
                            if (countPeriod > 500) {
                                // A gap over 500 ms ends the read once any frames have been
                                // counted; before that, the run restarts at this frame.
                                if (frames > 0) {
                                    break;
                                }

                                // 3：重置：将当前的时间戳作为首位帧，因为之前的 firstFrameTimestamp 距离当前的时间间隔过大
                                firstFrameTimestamp = actualPresentTime;
                                frames = 0;
                                totalCountPeriod = 0d;
                                jank = 0;
                            } else {
                                frames += 1;
                                // With refreshPriod 16.67 ms, a frame 33.3 ms after the reference
                                // adds 33.3 ms, may count as jank, and becomes the new reference.
                                // A frame within 16.67 ms adds exactly one period, and the
                                // reference moves forward one period, rounded to one decimal.
                                if (countPeriod > refreshPriod) { // 超过刷新间隔
                                    // 累计时间
                                    totalCountPeriod += countPeriod;

                                    // 计算卡顿的戳
                                    // 准备好的时间 - 期望时间
                                    if ((frameReadyTime - desiredPresentTime) / NANOS_PER_MILLI > refreshPriod) {
                                        // A frame is counted as jank only when it is late and its
                                        // ready time trails its desired time by more than one
                                        // refresh period.
                                        jank += 1;
                                    }

                                    // 重置：将当前的时间戳作为首位帧
                                    firstFrameTimestamp = actualPresentTime;
                                } else { // 区间内的帧率
                                    // 直接叠加刷新间隔，不做积累误差
                                    totalCountPeriod += refreshPriod;
                                    // firstFrameTimestamp 只叠加了一次刷新速率
                                    firstFrameTimestamp = Double.parseDouble(df1.format(firstFrameTimestamp + refreshPriod * NANOS_PER_MILLI));
                                }
                            }
                        }
                    }
                }
            }
            // Runs once reading stops, including after an early break.
            p.destroy();
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        } finally {
            // The clear command runs only when the reader was opened, and it is waited for before
            // the reader is closed.
            if (br != null) {
                try {
                    Process clearProcess = Runtime.getRuntime().exec(clearCommand);
                    clearProcess.waitFor();
                    clearProcess.destroy();
                    br.close();
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
                }
            }
        }

        // 总共的帧率
        int frameRate = 0;
        if (totalCountPeriod != 0) {
            // E.g. 30 frames over a total of 500 ms gives 30 * 1000 / 500 = 60; frames * 1000 is
            // computed in int before dividing by the double total.
            frameRate = (int) (frames * 1000 / totalCountPeriod);
        }

        // The rate is capped at 60, and a 0 caused by no frames or no counted time falls back to
        // the caller's fps.
        frameRate = frameRate <= 60 ? frameRate : 60;
        // 刷新帧数为 0 的情况，使用传入的帧数
        frameRate = (frameRate == 0) ? fps : frameRate;

        // Capping jank at 60 keeps smoothness within 0..60.
        jank = jank <= 60 ? jank : 60;
        // 计算流畅度
        int smoothness = 60 - jank;

        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "frameRate is: " + frameRate);

        return new NBSSmoothnessData(timestamp, frameRate, smoothness, jank);
    }

    /**
     * 此刻的帧数
     */
    private int getFps() {
        // Reads and then resets the per-device counter, so each call covers the frames since the
        // previous one; integer division drops the remainder, e.g. 125 frames with an interval of
        // 2 gives 62.
        int count = NBSVideoImageDistribute.getFrameCount(serialNumber);
        NBSVideoImageDistribute.resetFrameCount(serialNumber);
        return count / NBSMonitorTrack.HARVEST_INTERVAL;
    }
}
