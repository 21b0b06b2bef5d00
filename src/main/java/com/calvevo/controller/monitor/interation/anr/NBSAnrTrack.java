package com.calvevo.controller.monitor.interation.anr;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Polls the device ANR trace file and registers one NBSAnrData each time its modified time changes
 * to a minute not earlier than the start time.
 */
public class NBSAnrTrack
{
    /**
     * Matches the date plus hour:minute shown by ls -l; seconds are not shown, so two writes in
     * the same minute cannot be told apart.
     */
    private static final String REGEX_PARSE_MODIFIED_TIME = "\\d{4}-\\d{2}-\\d{2} \\d+:\\d+";

    //Task ID
    private String taskId = null;
    //Device serial number
    private String serialNumber = null;
    //Is stopped
    private AtomicBoolean isStop = new AtomicBoolean(false);
    //Last modified time
    private String lastModifiedTime = null;
    //Start time
    private long startTime = 0L;
    //Whether ANR stack data is currently being collected
    private AtomicBoolean onTrackingData = new AtomicBoolean();

    /**
     * NBSAnrTrack
     */
    public NBSAnrTrack(String taskId, NBSDeviceEntity entity, long startTime)
    {
        this.taskId = taskId;
        this.serialNumber = entity.getSerialNumber();
        // Epoch milliseconds, compared with the parsed modified time; trace files last modified
        // earlier are ignored.
        this.startTime = startTime;
    }

    /**
     * Track data
     */
    public void trackData(int pid)
    {
        //Skip while a collection is already running
        if (onTrackingData.get())
            return;

        //Open
        onTrackingData.set(true);

        // Every early return clears onTrackingData first, and it is cleared again after the catch,
        // so an exception does not leave later calls skipped.
        try
        {
            //Get the file modification time
            String command = String.format("adb -s %s shell ls -l /data/anr/traces.txt", serialNumber);
            //Get the command output information
            String output = NBSShellCommand.getCommandOutput(command);
            //The command has no output result
            if (output == null || output.isEmpty())
            {
                //To prepare for the next ANR detection
                onTrackingData.set(false);
                return;
            }

            //The time the document was last modified
            String modifiedTime = "";
            //The regular matching
            Matcher matcher = Pattern.compile(REGEX_PARSE_MODIFIED_TIME).matcher(output);
            //Matching has data
            if (matcher.find())
            {
                //Get the matching data
                modifiedTime = matcher.group(0);
            }
            else
            {
                //Write an exception log
                NBSLoggerFormat.deviceLogError(serialNumber, "cannot find the modified time");

                //To prepare for the next ANR detection
                onTrackingData.set(false);
                return;
            }

            //The document has been parsed the same as before, indicating that the file has not changed
            if (lastModifiedTime != null && lastModifiedTime.equals(modifiedTime))
            {
                //To prepare for the next ANR detection
                onTrackingData.set(false);
                // lastModifiedTime only changes after a successful collection, so a failed read is
                // retried on the next call with the same time.
                return;
            }

            //The time format appends seconds
            String timeFormat = modifiedTime + ":59";

            //Define time format
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            //The modified time
            Date date = dateFormat.parse(timeFormat);

            //The file time is earlier than the start time
            if (date.getTime() < startTime)
            {
                //To prepare for the next ANR detection
                onTrackingData.set(false);
                // Seconds were set to 59 above, so a file written any time in the start minute
                // still counts, e.g. 10:05 becomes 10:05:59.
                return;
            }

            //The process ID does not exist
            if (-1 == pid)
            {
                //Log message
                String message = "get main pid fail";

                //Write error logs
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);

                //To prepare for the next ANR detection
                onTrackingData.set(false);
                // The pid is only checked after the file checks, so -1 is only logged when a new,
                // recent trace file exists.
                return;
            }

            //Get the contents of the entire file
            String cmd = String.format("adb -s %s shell cat /data/anr/traces.txt", serialNumber);

            // Read errors are logged with the task id and lastModifiedTime stays unchanged.
            try
            {
                //Performs the shell command
                Process process = Runtime.getRuntime().exec(cmd);

                //Output stream
                InputStream inputStream = process.getInputStream();
                //Reading stream
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                //Splice the stack
                StringBuilder stackBuilder = new StringBuilder();

                String line = null;

                //Newline character
                String lineSeparator = System.lineSeparator();

                //The start of the process
                String start = String.format("----- pid %s at ", pid);
                //The end of the process
                String end = String.format("----- end %s -----", pid);
                //Dalvik threads
                String dalvik = "DALVIK THREADS";

                // All three hold indexOf results, so -1 means the marker is not on that line.
                int startIndex = -1;
                int endIndex = -1;
                int dalvikIndex = -1;

                //Read in order
                while ((line = reader.readLine()) != null)
                {
                    //Look for the start of the process data
                    if (-1 == startIndex)
                    {
                        //Mark where the process section starts
                        startIndex = line.indexOf(start);

                        // Lines before the start marker and the marker line itself are never
                        // added.
                        continue;
                    }

                    //Is the process end
                    endIndex = line.indexOf(end);

                    //The process is end
                    if (-1 != endIndex)
                    {
                        // Reading stops at this pid's end marker, so later sections for other
                        // processes are not read; without the marker it reads to the end of the
                        // output.
                        break;
                    }

                    //Get the Dalvik
                    dalvikIndex = line.indexOf(dalvik);
                    //Is Dalvik thread information
                    if (-1 != dalvikIndex)
                    {
                        // Only the DALVIK THREADS header line is dropped; the thread blocks after
                        // it are kept.
                        continue;
                    }

                    //Other threads information
                    stackBuilder.append(line).append(lineSeparator);
                }

                // Splitting on blank lines and then on single lines flattens all threads into one
                // list without the blank separators; an empty section still adds one empty string.
                inputStream.close();
                reader.close();
                // The occurrenceTime set below is the collection time in nanosecond units: 1,500
                // ms with nanoTime ending 123456789 gives 1,500,456,789.
                process.destroy();

                //Multiple threads are separated by a blank line
                String separatorRegex = lineSeparator + lineSeparator;
                //Split data for each thread stack information
                String [] stacks = stackBuilder.toString().split(separatorRegex);
                //Define the ANR
                NBSAnrData anrData = new NBSAnrData();
                //Occurrence time
                anrData.occurrenceTime = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;

                //Traverse the thread stack
                for (String stack : stacks)
                {
                    //Split each line of the stack
                    String [] stackLines = stack.split(lineSeparator);
                    //Traverse all stacks of a single thread
                    for (String stackLine : stackLines)
                    {
                        //Add thread stack information
                        anrData.stack.add(stackLine);
                    }
                }

                //Register data
                NBSMonitorDataCenter.enrollMonitorData(serialNumber, anrData);

                //The last modification time is recorded once the ANR is collected
                lastModifiedTime = modifiedTime;
            }
            catch (Exception ex)
            {
                //Format the error message
                String message = String.format("get anr data error, message: %s", ex.getMessage());
                //Write an error log
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            }
        }
        catch(Exception ex)
        {
            //Write an error log
            NBSLoggerFormat.deviceLogError(serialNumber, ex);
        }

        //Closed
        onTrackingData.set(false);
    }

    /**
     * Stop
     */
    public void stop()
    {
        //Sets to stop state
        isStop.set(true);
    }
}
