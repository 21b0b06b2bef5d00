/*
 * Collects the result of one automated task run on a device by reading its log lines one at a time
 * through parseLog. Each line is stored in logArray with a strictly increasing nanosecond
 * timestamp. Marker text in the line moves the task and the current step through begin and end
 * states, saves screenshots into a per-task images folder, and appends each finished step to
 * steps. At task start and task end it starts a thread that runs a shell command on the device.
 * asJsonObject then gives the summary of status, timing, failed step, steps and flags.
 */
package com.calvevo.controller.automatedtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class NBSTaskResult extends NBSHarvestableObject {
    private NBSDeviceTaskInfo taskInfo;
    private String imageDirectoryPath="";
    private int status=0;
    private long ts1=0; //任务开始时间戳（纳秒）
    private long ts2=0; //任务结束时间戳（纳秒）
    /**
     * -1 means no step has failed; it is set once, to the index of the first step ending in state
     * 1 or 2, and later failures leave it unchanged.
     */
    private int failIndex=-1;
    private JsonArray steps=new JsonArray();
    private int download=0;
    private int install=0;
    private int launch=0;
    private JsonObject returnData=new JsonObject();
    private JsonArray logArray=new JsonArray();
    private NavigableMap<String, NBSTaskResult> taskResultMap = new ConcurrentSkipListMap<>();

    /**
     * Seeds preNanoTime with the task's start time so that no log timestamp can fall at or before
     * it. It also creates ROOT/temp/tasks/<taskId> and its images subfolder, where screenshots are
     * written.
     */
    public NBSTaskResult(NBSDeviceTaskInfo taskInfo){
        this.taskInfo=taskInfo;
        download=taskInfo.taskCommandParser.getDownload();
        //task ts1 从启动开始算 preNanoTime
        preNanoTime=taskInfo.startTime;

        String dataPath = MessageFormat.format("{0}{1}temp{1}tasks{1}{2}", NBSDirConfig.ROOT, File.separator,taskInfo.taskId);
        NBSFileUtil.createDirectoryIfNotExists(dataPath);
        imageDirectoryPath=MessageFormat.format("{0}{1}images", dataPath, File.separator);
        NBSFileUtil.createDirectoryIfNotExists(imageDirectoryPath);
    }

    @Override
    public JsonObject asJsonObject() {
        JsonObject object = new JsonObject();
        object.add("status", new JsonPrimitive(this.status));
        object.add("ts1", new JsonPrimitive(this.ts1));
        object.add("ts2", new JsonPrimitive(this.ts2));
        object.add("failIndex", new JsonPrimitive(this.failIndex));
        object.add("steps", this.steps);
        object.add("download", new JsonPrimitive(this.download));
        object.add("install", new JsonPrimitive(this.install));
        object.add("launch", new JsonPrimitive(this.launch));
        object.add("returnData", this.returnData);
        return object;
    }


    private long preNanoTime=0;
    /**
     * Counts stepBegin markers, so after a step begins it holds one more than that step's index,
     * which the screenshot branch relies on.
     */
    private int stepIndex=0;
    private NBSStepInfo stepInfo=new NBSStepInfo();
    //按日志中的标记解析任务开始/结束、步骤开始/结束和截图
    public void parseLog(long timestamp,String logString){
        // Converts milliseconds to nanoseconds and fills the sub-millisecond part with
        // System.nanoTime()%1000000 (0 to 999999), e.g. 5 ms with filler 420 gives 5000420.
        timestamp=timestamp*1000000+System.nanoTime()%1000000;
        // Keeps timestamps strictly increasing: if two lines share a millisecond and the second
        // filler is smaller, the second becomes previous+1.
        if(timestamp<=preNanoTime){
            timestamp=preNanoTime+1;
        }
        preNanoTime=timestamp;

        JsonObject item=new JsonObject();
        item.add("text",new JsonPrimitive(logString));
        item.add("timeStamp",new JsonPrimitive(timestamp));
        item.add("level",new JsonPrimitive(0));
        logArray.add(item);

        // Markers are tested in this order and the first match ends the call, so a line holding
        // several markers counts only as the first.
        String key="taskBegin";
        int index=logString.indexOf(key);
        if(index>-1){
            taskInfo.startTime=timestamp;
            ts1=timestamp;
            // The device shell command runs on its own thread so that parsing is not held up
            // waiting for its output.
            new Thread(() -> {
                broadcastStart();
            }).start();
            return;
        }

        key="stepBegin title = ";
        index=logString.indexOf(key);
        if(index>-1){
            stepInfo=new NBSStepInfo();
            stepInfo.setTs1(timestamp);
            // The title is everything after the marker, up to the end of the line.
            stepInfo.setTitle(logString.substring(index+key.length()));
            stepInfo.setStepIndex(stepIndex++);
            stepInfo.setSerialNo(-1);
            return;
        }

        key="screenShot";
        index=logString.indexOf(key);
        if(index>-1){
            try {
                // Screenshots are numbered per step from 0 because stepBegin resets serialNo to
                // -1; the first step's shots are named 0_0, 0_1, and so on, since stepIndex-1 is
                // the current step's index.
                int serialNo =stepInfo.getSerialNo()+1;
                String imageName=""+(stepIndex-1)+"_"+serialNo;
                stepInfo.setSerialNo(serialNo);
                stepInfo.getImageNames().add(imageName);

                // The image name is already recorded on the step before this point, so it stays in
                // the list even when no bytes come back and no file is written.
                byte[] bytes=NBSDistributeManager.getLastImageData(taskInfo.serialNumber);
                if(bytes==null){
                    NBSLoggerFormat.error("bytes is null");
                    return;
                }

                BufferedImage bufferedImage=ImageIO.read(new ByteArrayInputStream(bytes));

                String copyFileName=String.format("%s/%s.jpg",imageDirectoryPath,imageName);
                File copyFile =new File(copyFileName);
                ImageIO.write(bufferedImage, "jpg", copyFile);
            } catch (Exception e) {
                NBSLoggerFormat.error(e);
            }
            return;
        }

        key="stepEnd state = ";
        index=logString.indexOf(key);
        if(index>-1){
            stepInfo.setTs2(timestamp);

            // States 0, 1 and 2 are checked by text match; for 1 and 2 the step's index becomes
            // failIndex only if no earlier step has failed.
            if(logString.contains(key+"0")){
                stepInfo.setState(0);
            }
            else if(logString.contains(key+"1")){
                stepInfo.setState(1);
                if(this.failIndex==-1){
                    this.failIndex=stepInfo.getStepIndex();
                }
            }
            else if(logString.contains(key+"2")){
                stepInfo.setState(2);
                if(this.failIndex==-1){
                    this.failIndex=stepInfo.getStepIndex();
                }
            }
            // The step is added when its end marker arrives, so steps holds only finished steps,
            // in the order they end.
            this.steps.add(stepInfo.asJsonObject());
            return;
        }

        key="taskEnd state = ";
        index=logString.indexOf(key);
        if(index>-1) {
            // The status is taken from the digits after the marker; if none follow, status, ts2
            // and endTime stay unchanged and no end broadcast is sent.
            Pattern pattern = Pattern.compile(key+"(\\d+)");
            Matcher matcher = pattern.matcher(logString);
            if (matcher.find()) {
                this.status = Integer.parseInt(matcher.group(1));
                this.ts2 = timestamp;
                taskInfo.endTime=timestamp;
                System.err.println("任务结束时间：" + this.ts2 / 1000000);

                new Thread(() -> {
                    // Both times are converted back from nanoseconds to milliseconds for the
                    // broadcast.
                    broadcastEnd(this.ts1/1000000,this.ts2/1000000);
                }).start();
            }
            return;
        }
    }

    private void broadcastStart(){
        // Creates a hidden file on /sdcard named after the task's package.
        String command=MessageFormat.format("touch /sdcard/.{0}",taskInfo.packageName);
        System.err.println("广播开始命令："+command);
        String out=NBSShellCommand.getShellCommandOutput(taskInfo.iDevice,command);
        System.err.println("broadcast开始结果："+out);
    }

    private void broadcastEnd(long t1,long t2){
        // Sends the task id and package as string extras and the start and end times in
        // milliseconds as long extras.
        String command=MessageFormat.format(" am broadcast  -a com.calvevo.networkMonitor --es taskID {0}  --es packageName {1} --el taskStartTime {2}  --el taskEndTime {3} ",
                taskInfo.taskId, taskInfo.packageName, Long.toString(t1), Long.toString(t2));
        String out=NBSShellCommand.getShellCommandOutput(taskInfo.iDevice,command);
        System.err.println("broadcast结束结果："+out);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTs1() {
        return ts1;
    }

    public void setTs1(long ts1) {
        this.ts1 = ts1;
    }

    public long getTs2() {
        return ts2;
    }

    public void setTs2(long ts2) {
        this.ts2 = ts2;
    }

    public int getFailIndex() {
        return failIndex;
    }

    public void setFailIndex(int failIndex) {
        this.failIndex = failIndex;
    }

    public JsonArray getSteps() {
        return steps;
    }

    public void setSteps(JsonArray steps) {
        this.steps = steps;
    }

    public int getDownload() {
        return download;
    }

    public void setDownload(int download) {
        this.download = download;
    }

    public int getInstall() {
        return install;
    }

    public void setInstall(int install) {
        this.install = install;
    }

    public int getLaunch() {
        return launch;
    }

    public void setLaunch(int launch) {
        this.launch = launch;
    }

    public JsonObject getReturnData() {
        return returnData;
    }

    public void setReturnData(JsonObject returnData) {
        this.returnData = returnData;
    }

    public NavigableMap<String, NBSTaskResult> getTaskResultMap() {
        return taskResultMap;
    }

    public void setTaskResultMap(NavigableMap<String, NBSTaskResult> taskResultMap) {
        this.taskResultMap = taskResultMap;
    }

    public JsonArray getLogArray() {
        return logArray;
    }

    public void setLogArray(JsonArray logArray) {
        this.logArray = logArray;
    }
}
