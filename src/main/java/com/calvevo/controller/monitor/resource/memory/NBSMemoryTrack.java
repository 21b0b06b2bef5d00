/*
 * Collects and decodes Android memory usage for one app on one device. trackData runs adb dumpsys
 * meminfo for the package and stores the raw text with its timestamp in NBSMonitorTrack under the
 * MEMORY type. parseMemoryData later turns such text into an NBSMemoryData. It splits the dump at
 * "App Summary": the per-category table before it supplies native heap, Dalvik and total PSS, and
 * the summary after it supplies Java heap, native heap and graphics.
 */
package com.calvevo.controller.monitor.resource.memory;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorTrack;
import com.calvevo.controller.monitor.collection.NBSType;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

/**
 * Monitor memory information.
 */
public class NBSMemoryTrack {
    private String taskId = null;
    private String serialNumber = null;
    private String command = null;
    
    public NBSMemoryTrack(String taskId, NBSDeviceEntity deviceEntity, String packageName) {
        this.taskId = taskId;
        serialNumber = deviceEntity.getSerialNumber();
        command = String.format("adb -s %s shell dumpsys meminfo %s", serialNumber, packageName);
    }
    
    public NBSMemoryData parseMemoryData(long time, String output) {
        int noPkg = output.indexOf("No process found for");
        // Parsing happens only when the no-process message is absent and the text is at least 150
        // characters long. Otherwise the text is logged, and a sample holding just the timestamp,
        // with every size at zero, is returned.
        if ((-1 >= noPkg) && (150 <= output.length())) {
            String[] sections = output.split("App Summary");
            NBSMemoryData data = new NBSMemoryData();
            if (0 < sections.length) {
                parseMemoryOutput(data, sections[0], time);
                if (1 < sections.length) {
                    setAppSummary(data, sections[1]);
                    // Sets the static flag on NBSMemoryData, which switches how every later sample
                    // is serialized, not only this one.
                    data.setHasAppSummary();
                }
            }
            return data;
        } else {
            String message = String.format("%d, %s", noPkg, output);
            NBSLoggerFormat.automatedTestLogInfo(taskId,serialNumber,message);
            NBSMemoryData data = new NBSMemoryData();
            data.timestamp = time;
            return data;
        }
    }

    /**
     * Get memory data
     */
    private void parseMemoryOutput(NBSMemoryData data, String output, long time) {
        data.timestamp = time;
        try {
            // If the table label is missing, indexOf gives -1 and substring throws. The catch logs
            // the output and leaves the sizes at zero, with the timestamp already set above.
            int start = output.indexOf("Native Heap ");
            output = output.substring(start);
            data.nativeHeap = getPssTotal("Native Heap ", output);
            data.dalvikHeap = getPssTotal("Dalvik Heap ", output);
            data.dalvikOther = getPssTotal("Dalvik Other ", output);
            data.totalPss = getPssTotal("TOTAL ", output);
        } catch (Exception e) {
            String message = String.format("output is %s", output);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,message);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
        }
    }

    private double getPssTotal(String memoryType, String output) {
        try {
            int start = output.indexOf(memoryType);
            int end = output.indexOf('\n', start);
            // Takes the first token after the label, which is the Pss Total column. For a line
            // "Native Heap    12345    12300 ..." this gives 12345. A line with one value only has
            // no space, so substring(0, -1) throws and 0 is returned.
            String pssTotal = output.substring(start + memoryType.length(), end).trim();
            end = pssTotal.indexOf(' ');
            String resultStr = pssTotal.substring(0, end).trim();
            return Double.parseDouble(resultStr);
        } catch (Exception e) {
            String message = String.format("memoryType: %s, output: %s", memoryType,output);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,message);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
            return 0;
        }
    }

    private double getSummaryPss(String memoryType, String output) {
        try {
            int start = output.indexOf(memoryType);
            int end = output.indexOf('\n', start);
            String pssTotal = output.substring(start + memoryType.length(), end).trim();
            // Unlike getPssTotal, the whole rest of the line must be a single number: "Java Heap:
            // 8520" gives 8520. Anything else makes parseDouble throw, and 0 is returned.
            return Double.parseDouble(pssTotal.trim());
        } catch (Exception e) {
            String message = String.format("memoryType: %s, output: %s", memoryType,output);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,message);
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
            return 0;
        }
    }
    
    private void setAppSummary(NBSMemoryData data, String output) {
        data.javaHeap = getSummaryPss("Java Heap:", output);
        data.nativeHeapAS = getSummaryPss("Native Heap:", output);
        data.graphics = getSummaryPss("Graphics:", output);
    }
    
    public void trackData(long timestamp) {
        try {
            // When the command is empty, an entry with empty output is still recorded under this
            // timestamp.
            String output = "";
            if ((null == command) || (command.isEmpty())) {
                String message = "command is null or empty.";
                NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,message);
            } else {
                output = NBSShellCommand.getCommandOutput(command);
            }
            JsonObject object = new JsonObject();
            object.add("timestamp", new JsonPrimitive(timestamp));
            object.add("output", new JsonPrimitive(output));
            // Only the raw text is stored here; it is turned into numbers later through
            // parseMemoryData.
            NBSMonitorTrack.addRawData(serialNumber, NBSType.MEMORY, object);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
        }
    }
}
