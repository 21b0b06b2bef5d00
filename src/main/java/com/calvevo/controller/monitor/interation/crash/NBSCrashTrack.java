package com.calvevo.controller.monitor.interation.crash;

import com.calvevo.controller.monitor.collection.NBSCommonData;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSIOutputReceiver;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

/**
 * Groups AndroidRuntime logcat output into crashes; each entry is registered when its header is
 * seen and stack lines are appended to it afterward.
 */
public class NBSCrashTrack
{
    /**
     * Only lines containing one of these tags reach parseLine.
     */
    private static final String CRASH_ERROR_TAG = "E/AndroidRuntime";
    private static final String CRASH_SILENT_TAG = " S/";

    //Task ID
    private String taskId = null;

    //The device serial number
    private String serialNumber = null;

    //Metadata
    private NBSCommonData commonData = null;

    //Specifies the modulus used to generate the id
    private long idModulus = (long)Math.pow(10.0, 8.0);

    //Define the crash data objects
    private NBSCrashData crashData = null;

    //Is the current line the head of the crash stack
    private boolean isHeader = false;

    //Is the previous line crash stack
    private boolean isStackInPreLine = true;

    //Line index of the stack
    private int lineIndex = 0;

    //Task state information
    private NBSDeviceTaskInfo taskInfo;

    //A LogCat Crash Log output listener
    private NBSIOutputReceiver crashReceiver;

    /**
     * NBSCrashTrack
     * @param taskId
     * @param serialNumber
     */
    public NBSCrashTrack(String taskId, String serialNumber, NBSCommonData commonData, NBSDeviceTaskInfo taskInfo)
    {
        //Set the task ID
        this.taskId = taskId;

        //Set the device serial number
        this.serialNumber = serialNumber;

        this.commonData = commonData;

        this.taskInfo = taskInfo;

        //Create a LogCat crash log output listener
        crashReceiver = new NBSIOutputReceiver()
        {
            @Override
            public void processNewLine(String line)
            {
                // Lines are ignored before the task starts and after it ends; exceptions are
                // logged so one bad line does not stop the listener.
                try
                {
                    //If not started or completed, the line is ignored
                    if (taskInfo.startTime < 0 || taskInfo.endTime > 0)
                        return;

                    //Format conform to Crash
                    if (line.contains(CRASH_ERROR_TAG) || line.contains(CRASH_SILENT_TAG))
                    {
                        //Parse Crash information log
                        parseLine(line);
                    }
                }
                catch (Exception ex)
                {
                    //Logging error
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, ex);
                }
            }
        };
    }

    /**
     * Listen
     * @param logCatTrack
     */
    public void listen(NBSLogCatTrack logCatTrack)
    {
        //Register an output listener
        logCatTrack.addLogCatOutputListener(crashReceiver);
    }

    /**
     * Parse the line
     * @param line
     */
    private void parseLine(String line)
    {
        //The start timestamp of the task
        long taskTimeStamp = taskInfo.startTime;
        //The line index plus one
        lineIndex++;
        // Text after "):" is the message; without it indexOf gives -1 and the substring starts at
        // character 1.
        int index = line.indexOf("):");
        String subBody = line.substring(index + 2, line.length());
        //Stack lines start with a space and a tab
        boolean isSpaceTab = subBody.startsWith(" \t");
        //Or with a space and the "Caused by" text
        boolean isSpaceCausedBy = subBody.startsWith(" Caused by");

        //A non-stack line following a stack line starts a new crash
        if (true != isSpaceTab && true != isSpaceCausedBy && true == isStackInPreLine)
        {
            // isStackInPreLine starts true, so the first non-stack line is a header; the non-stack
            // lines after a header (process line, description) are not headers.
            isHeader = true;
        }
        else
        {
            isHeader = false;
        }

        //Remember whether the current line is a stack line
        if (isSpaceTab || isSpaceCausedBy)
        {
            isStackInPreLine = true;
        }
        else
        {
            isStackInPreLine = false;
        }

        //Is the first line of the stack
        if (isHeader)
        {
            //Reset the index of the stack line number
            lineIndex = 0;

            //to retrieve the timestamp
            //06-14 12:22:09.689  1501  1586 E AndroidRuntime: FATAL EXCEPTION: OkHttp Dispatcher
            Matcher matcher = Pattern.compile("\\d+-\\d+ \\d+:\\d+:\\d+\\.\\d+").matcher(line);
            // Year-less logcat time; when none is found the current time is used for the delta and
            // the occurrence time, and an error is logged.
            String timestamp = null;
            //Can find the time the crash occurred
            if (matcher.find())
            {
                //The matched timestamp has no year
                timestamp = matcher.group(0);
            }

            //Time elapsed since the task start
            long deltaTime = 0L;
            //Has time
            if (null != timestamp)
            {
                //Add a year to the timestamp
                timestamp = NBSTimeUtil.addYearToTimestamp(timestamp);

                //Delta time from the task start to the crash
                deltaTime = NBSTimeUtil.getDeltaTime(taskTimeStamp, timestamp);
            }
            else
            {
                //delta time as now to task now
                deltaTime = DateTime.now().getMillis() - taskTimeStamp;

                //Format information
                String message = "timestamp is null";
                //Logging error
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            }

            //Absolute occurrence time, used to build the id
            long occurrenceTime = taskTimeStamp + deltaTime;

            //Creates a crash log data entry
            crashData = new NBSCrashData(commonData);
            //Id keeps 8 digits after dropping the last digit
            crashData.id = (occurrenceTime / 10) % idModulus;
            //Set the crash incremental time
            crashData.deltaTime = deltaTime;
            //Set the occurrence time
            crashData.occurrenceTime = (null == timestamp) ? NBSTimeUtil.formatTimeStampMsec(System.currentTimeMillis()) : timestamp;

            //Register crash log data entry
            NBSMonitorDataCenter.enrollMonitorData(serialNumber, crashData);

            //Format information
            String message = String.format("crash data deltaTime is %s", crashData.deltaTime);
            //Logging info
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
        }

        //A stack line before any crash header belongs to no crash
        if (null == crashData)
        {
            // crashData is never cleared, so lines after the last header keep being appended to
            // that crash.
            return;
        }

        //Add crash stack information
        crashData.stacks.add(line);

        //Parse the first lines of the stack
        if (2 >= lineIndex)
        {
            //Parse Crash information
            parseCrashData(crashData, line, lineIndex);
        }
    }

    /**
     * Parse Crash data
     * @param crashData
     * @param line
     * @param lineIndex
     */
    private void parseCrashData(NBSCrashData crashData, String line, int lineIndex)
    {
        //The line index of the first line of the stack
        if (0 == lineIndex)
        {

        }
        //The line index of the second row of the stack
        else if (1 == lineIndex)
        {
            //Second line of the stack, matching the process and process ID tags
            //Process: com.calvevo.e2e.tutorial, PID: 1235

            //Tags used to mark the process
            String PROCESS_TAG = "Process:";

            //Tags for marking PID
            String PID_TAG = "PID:";

            //Gets the location of the process tag
            int processIndex = line.indexOf(PROCESS_TAG);
            //Gets the location of the PID tag
            int pidIndex = line.indexOf(PID_TAG);

            //Gets the index of the comma
            //Process: com.calvevo.e2e.tutorial, PID: 1235
            int commaIndex = line.indexOf(",");

            //Lack of matching identification information
            if (-1 == processIndex || -1 == pidIndex || -1 == commaIndex)
            {
                //Format information
                String message = String.format("parse crash data fail, line: %s, lineIndex: %s, processIndex: %s, pidIndex: %s, commaIndex: %s", line, lineIndex, processIndex, pidIndex, commaIndex);
                //Logging error
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);

                // processName and pid keep "" and 0 when this line does not match.
                return;
            }

            //Try to parse process name and process ID
            try
            {
                //Gets the process name
                String processName = line.substring(processIndex + PROCESS_TAG.length(), commaIndex).trim();
                //Gets the Process ID
                String pidString = line.substring(pidIndex + PID_TAG.length(), line.length()).trim();

                //Gets the process name
                crashData.processName = processName;
                //Get the Process ID
                crashData.pid = Integer.parseInt(pidString);
            }
            catch (Exception ex)
            {
                //Format information
                String message = String.format("parse crash data fail, line: %s, lineIndex: %s, processIndex: %s, pidIndex: %s, commaIndex: %s", line, lineIndex, processIndex, pidIndex, commaIndex);
                //Logging error
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                //Logging error
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, ex);
            }
        }
        //The row number of the third row of the stack
        else if (2 == lineIndex)
        {
            //Match the crash description
            //java.lang.NullPointerException: Attempt to invoke virtual method ...

            //Matching colon tag
            String colonTag = ":";

            //Gets the location of the colon tag after the log tag, the timestamp has colons too
            int colonIndex = line.indexOf(colonTag, line.indexOf("):") + 2);

            //The colon tag was found
            String description = "";
            // The text after the first colon following "):" is kept, so "NullPointerException:
            // Attempt ..." gives "Attempt ..."; with no colon, description stays empty.
            if (0 <= colonIndex)
            {
                //Gets the crash description
                description = line.substring(colonIndex + 1, line.length()).trim();
            }

            //Gets the crash description
            crashData.description = description;
        }
    }

    /**
     * Stop
     */
    public void stop()
    {

    }
}
