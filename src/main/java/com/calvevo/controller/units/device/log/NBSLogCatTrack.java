/*
 * Captures an Android device's logcat for a test task and writes it to a logCat.log file under the
 * root temp directory. trackData prepares the file and starts a thread that runs adb logcat as an
 * external process. Each output line passes through an anonymous receiver that forwards it to
 * registered listeners and buffers it, writing to the file every 200 lines or once tracking has
 * stopped. stop clears the listeners, kills the process, cancels the readers and writes what is
 * still buffered. Separate paths attach a ddmlib LogCatReceiverTask with an NBSLogCatListener,
 * stream parsed messages as JSON to NBSDistributeManager, and upload or copy the finished file.
 */
package com.calvevo.controller.units.device.log;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.Log;
import com.android.ddmlib.MultiLineReceiver;
import com.android.ddmlib.logcat.LogCatMessage;
import com.android.ddmlib.logcat.LogCatMessageParser;
import com.android.ddmlib.logcat.LogCatReceiverTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.util.NBSCancelableReader;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSIOutputReceiver;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class NBSLogCatTrack {

    /**
     * Set true by trackData and runLogCatReceiverTask, false by stop and stopLogCatReceiverTask.
     * The receiver reads it to decide whether to flush and close, and startCommand reads it to
     * decide whether an ended process is relaunched.
     */
    public boolean isRunning = false;

    /**
     * Stays empty unless the two-argument constructor is used; it becomes a path segment in
     * initLogCatPath and copyLogCat and a query parameter in uploadLogCat.
     */
    private String taskId = "";

    private IDevice iDevice = null;

    private String serialNumber = null;

    private LogCatReceiverTask logCatReceiverTask = null;

    private NBSLogCatListener logCatListener = null;

    private String logCatDirectoryPath = "";

    private String logCatPath = "";

    private Path path = null;

    private Path tempPath = null;

    private ExecutorService requireLogcatService = Executors.newSingleThreadExecutor();

    /**
     * Only the two-argument constructor sets this; with the other constructor it is null, exec
     * throws, and startCommand's catch logs the exception.
     */
    private String command;

    /**
     * Counts relaunches across recursive startCommand calls and is never reset, so one instance
     * relaunches adb at most five times in its lifetime.
     */
    private int countOfStartCommand = 0;

    /**
     * Opened in append mode by initLogCatPath and set to null once closed, either by the receiver
     * or by stop; the null checks then make later lines skip the file.
     */
    private FileWriter logCatFileWriter;

    private Process process;

    private NBSCancelableReader inputStreamReader;

    private NBSCancelableReader errorStreamReader;

    private Thread getLogCatThread;

    /**
     * A copy-on-write list lets the reading thread iterate while addLogCatOutputListener or stop
     * change the list, without a ConcurrentModificationException.
     */
    private List<NBSIOutputReceiver> logCatOutputReceiverList = new CopyOnWriteArrayList<>();

    private RequireLogcatReceiver requireLogcatReceiver;

    // 待写入文件的行，只在 logCatOutputReceiver 的锁内读写
    private StringBuilder stringBuilder = new StringBuilder();

    /**
     * This receiver is handed to NBSShellCommand.executeCommand, and stop synchronizes on this
     * same object before its final write.
     */
    private NBSIOutputReceiver logCatOutputReceiver = new NBSIOutputReceiver() {
        private int count = 0;

        @Override// 按行写入（读取线程持有本对象的锁调用，在此线程中写入，行的取出、清空与追加不会并发）
        public void processNewLine(String line) {
            try {
                // Listeners see each line before it is buffered; if one throws, the outer catch
                // skips buffering that line.
                for (NBSIOutputReceiver listener : logCatOutputReceiverList) {
                    listener.processNewLine(line);
                }
                stringBuilder.append(line).append(System.lineSeparator());
                count++;
                // Once isRunning is false every arriving line triggers a write; the first such
                // line also closes the writer, after which lines only pile up in the buffer.
                if(!NBSLogCatTrack.this.isRunning || count % 200 == 0) {
                        try {
                            long start = System.currentTimeMillis() * 1000000L + System.nanoTime() % 1000000L;
                            String output = stringBuilder.toString();
                            // The buffer is emptied before the write, so lines from a failed write
                            // are lost rather than retried.
                            stringBuilder.setLength(0);
                            if(NBSLogCatTrack.this.logCatFileWriter != null) {
                                NBSLogCatTrack.this.logCatFileWriter.write(output);
                                NBSLogCatTrack.this.logCatFileWriter.flush();
                            }
                            if(!NBSLogCatTrack.this.isRunning && NBSLogCatTrack.this.logCatFileWriter != null) {
                                NBSLogCatTrack.this.logCatFileWriter.close();
                                NBSLogCatTrack.this.logCatFileWriter = null;
                            }
                        } catch(Exception e) {
                            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
                        }
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }

        }
    };


    /**
     * Matches the timestamp that "-v time" puts before each line, such as "01-31 12:34:56.789":
     * month-day, a space, then hours, minutes, seconds and fractions.
     */
    public static final String REGEX_LOGCAT_TIME = "\\d+-\\d+ \\d+:\\d+:\\d+\\.\\d+";

    /**
     * Leaves taskId empty and command null.
     */
    public NBSLogCatTrack(NBSDeviceEntity deviceEntity) {
        this.iDevice = deviceEntity.getIdevice();
        this.serialNumber = deviceEntity.getSerialNumber();
    }

    public NBSLogCatTrack(String taskId, NBSDeviceEntity deviceEntity) {
        this.taskId = taskId;
        this.iDevice = deviceEntity.getIdevice();
        this.serialNumber = deviceEntity.getSerialNumber();
        command = String.format("adb -s %s logcat -v time", serialNumber);
    }

    /**
     * isRunning is set and the file opened before the thread starts, so the first lines are
     * buffered and written instead of triggering an immediate close.
     */
    public void trackData() {
        try {
            this.isRunning = true;
            this.initLogCatPath();
            getLogCatThread = new Thread(() ->
                    startCommand(), "getLogCatThread");
            getLogCatThread.start();
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * When executeCommand returns while isRunning is still true, the ended process counts as a
     * break and the method calls itself to relaunch adb, up to five times; after that it logs the
     * counter and stops.
     */
    private void startCommand() {
        try {
            process = Runtime.getRuntime().exec(command);
            inputStreamReader = new NBSCancelableReader(new InputStreamReader(process.getInputStream()));
            errorStreamReader = new NBSCancelableReader(new InputStreamReader(process.getErrorStream()));
            NBSShellCommand.executeCommand(process, inputStreamReader, errorStreamReader, logCatOutputReceiver);
            // After stop has cleared the flag, an ended process is not relaunched.
            if(isRunning) {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "get logcat thread break!");
                if(countOfStartCommand < 5) {
                    countOfStartCommand++;
                    startCommand();
                }
                else {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "countOfStartCommand is: " + countOfStartCommand);
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * Duplicates are found with contains, so by equals; a duplicate is logged and not added.
     */
    public void addLogCatOutputListener(NBSIOutputReceiver logCatOutputReceiver) {
        if(!this.logCatOutputReceiverList.contains(logCatOutputReceiver)) {
            this.logCatOutputReceiverList.add(logCatOutputReceiver);
        } else {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "lotCatOutputReceiverList already contains the receiver", true);
        }
    }

    /**
     * The flag is cleared first so no relaunch happens and the receiver flushes; the process is
     * destroyed and both readers cancelled so the reading call can return, then the thread is
     * interrupted.
     */
    public void stop() {
        try {
            isRunning = false;
            logCatOutputReceiverList.clear();
            if(process != null) {
                process.destroy();
                if(errorStreamReader != null) {
                    errorStreamReader.cancelRead();
                    errorStreamReader.close();
                }
                if(inputStreamReader != null) {
                    inputStreamReader.cancelRead();
                    inputStreamReader.close();
                }
            }
            if(getLogCatThread != null) {
                getLogCatThread.interrupt();
            }
            // 写入不足 200 行的剩余内容并关闭文件，之后到达的行不再写入
            synchronized (logCatOutputReceiver) {
                if(logCatFileWriter != null) {
                    logCatFileWriter.write(stringBuilder.toString());
                    logCatFileWriter.close();
                    logCatFileWriter = null;
                }
            }
        } catch(Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * Builds ROOT/temp/logCats/<taskId>/<serial>/logCat.log; with taskId "t1" and serial "abc"
     * that is ROOT/temp/logCats/t1/abc/logCat.log. If any step throws, the writer stays null and
     * lines only reach listeners.
     */
    private void initLogCatPath() {
        try {
            this.logCatDirectoryPath = MessageFormat.format("{0}{1}temp{1}logCats{1}{2}{1}{3}",
                    NBSDirConfig.ROOT, File.separator, this.taskId, serialNumber);
            this.logCatPath = MessageFormat.format("{0}{1}logCat.log", this.logCatDirectoryPath, File.separator);
            NBSFileUtil.createEmptyDirectory(this.logCatDirectoryPath);
            File file = new File(logCatPath);
            if(file.exists() && file.isFile()) {
                file.delete();
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "delete old logcat file");
            }

            // The old file was deleted just above, so appending starts from an empty file unless
            // that delete failed.
            logCatFileWriter = new FileWriter(logCatPath, true );
        } catch(Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * Runs "logcat -v long" on the device through ddmlib with a timeout of 0. Each call replaces
     * requireLogcatReceiver, so stopRemoteLogCat can cancel only the most recent receiver.
     */
    public void getLogcatOfFixedLineNumber(int line) {
        requireLogcatService.execute(new Runnable() {
            @Override
            public void run() {
                String command = "logcat -v long";
                System.err.println("logcat command is: " + command);
                requireLogcatReceiver = new RequireLogcatReceiver();
                try {
                    System.err.println("getLogcat...");
                    iDevice.executeShellCommand(command, requireLogcatReceiver, 0);
                } catch (Exception e) {
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "get log error!" + e.toString());
                }
            }
        });
    }

    /**
     * The cancel flag makes processNewLines drop further lines and is what isCancelled reports to
     * ddmlib; the executor is shut down afterwards.
     */
    public void stopRemoteLogCat() {
        if (this.requireLogcatReceiver != null) {
            this.requireLogcatReceiver.mIsCanceled.set(true);
        }
        NBSSysUtils.shutDownExecutorServiceGracefully(this.requireLogcatService);
    }

    /**
     * The taskId parameter shadows the field and is used for the path and the listener. Returns
     * early if the paths cannot be built; LogCatReceiverTask.run runs on its own thread so this
     * method returns at once.
     */
    public void runLogCatReceiverTask(boolean isFromTask, String taskId) {
        if (!createLogCatWriter(isFromTask, taskId)) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "create logCat writer fail");
            return;
        }
        logCatReceiverTask = new LogCatReceiverTask(iDevice);
        logCatListener = new NBSLogCatListener(taskId, iDevice.getSerialNumber(), logCatPath, true);

        logCatReceiverTask.addLogCatListener(logCatListener);

        Thread run = new Thread(() ->logCatReceiverTask.run());
        run.start();
        this.isRunning = true;

    }

    /**
     * With isFromTask the directory includes the task id, otherwise it is
     * ROOT/temp/logCats/<serial>. The serial here comes from iDevice, not from the field.
     */
    private boolean createLogCatWriter(boolean isFromTask, String taskId){
        try {
            String serialNumber = iDevice.getSerialNumber();
            if(isFromTask) {
                this.logCatDirectoryPath = MessageFormat.format("{0}{1}temp{1}logCats{1}{2}{1}{3}",
                        NBSDirConfig.ROOT, File.separator, taskId, serialNumber);
            } else {
                this.logCatDirectoryPath = MessageFormat.format("{0}{1}temp{1}logCats{1}{2}", NBSDirConfig.ROOT, File.separator, serialNumber);
            }
            NBSFileUtil.createEmptyDirectory(this.logCatDirectoryPath);
            this.logCatPath = MessageFormat.format("{0}{1}logCat.log", this.logCatDirectoryPath, File.separator);

            path = Paths.get(logCatPath);
            String temp = MessageFormat.format("{0}{1}temp.log", this.logCatDirectoryPath, File.separator);
            tempPath = Paths.get(temp);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, this.serialNumber, e);
            return false;
        }

        return true;
    }

    /**
     * MultiLineReceiver splits the shell output into lines; LogCatMessageParser turns batches of
     * them into LogCatMessage objects.
     */
    private class RequireLogcatReceiver extends MultiLineReceiver{
        private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
        private LogCatMessageParser parser = new LogCatMessageParser();
        @Override
        public void processNewLines(String[] strings) {
            if(!mIsCanceled.get()) {
                List<LogCatMessage> list = parser.processLogLines(strings, iDevice);
                if(list.size() > 0) {
                    for(LogCatMessage logCatMessage : list) {
                        String message = logCatMessage.getMessage();
                        // Skips the buffer banner lines that logcat prints where a buffer starts.
                        if(!message.contains("beginning of system") && !message.contains("beginning of main")) {
                            String timestamp = logCatMessage.getTimestamp().toString();
                            // The logcat timestamp has no year, so the current year and a dash are
                            // put in front. The split below relies on a single space between date
                            // and time; without one, array[1] throws.
                            timestamp = DateTime.now().year().getAsString() + "-" + timestamp;
                            String tag = logCatMessage.getTag();
                            Log.LogLevel logLevel = logCatMessage.getLogLevel();
                            int pid = logCatMessage.getPid();
                            int tid = logCatMessage.getTid();
                            String[] array = timestamp.split(" ");
                            String date = array[0];
                            String time = array[1];
                            // The "#" pattern suppresses grouping, so pid 12345 and tid 678 give
                            // "12345-678" rather than "12,345-678".
                            String pidTid = MessageFormat.format("{0,number,#}-{1,number,#}", pid, tid);
                            JsonObject object = new JsonObject();
                            object.add("date", new JsonPrimitive(date));
                            object.add("time", new JsonPrimitive(time));
                            object.add("pid", new JsonPrimitive(pidTid));
                            object.add("type", new JsonPrimitive(logLevel.getPriorityLetter()));
                            object.add("app", new JsonPrimitive(tag));
                            object.add("content", new JsonPrimitive(message));
                            // Each message is queued as a JSON string keyed by the device serial.
                            NBSDistributeManager.queueLogData(iDevice.getSerialNumber(), object.toString());
                        }
                    }
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCanceled.get();
        }
    }

    public void closeNeedUpload() {

    }

    /**
     * Posts the file to the data server with task id and serial as query parameters. An unset path
     * is the empty string, not null, so it ends in the file-does-not-exist branch; every failure
     * is only logged.
     */
    public void uploadLogCat() {
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "ready to upload logcat!");
        try{
            if(logCatPath != null) {
                File logCatFile = new File(logCatPath);
                if(logCatFile.exists()) {
                    String url = MessageFormat.format("http://{0}:{1}/uploadfile?task_id={2}&serial_number={3}",
                            NBSGlobalConfig.DATA_SERVER_IP, Integer.toString(NBSGlobalConfig.DATA_SERVER_PORT), taskId, serialNumber);
                    NBSLoggerFormat.info("logcat url is :" + url);
                    NBSSysUtils.uploadFilesByPost(url, logCatPath, null);
                } else {
                    String message = String.format("logCatFile is not exist, file path: %s", logCatPath);
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                }
            } else {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "logCatPath is null");
            }
        } catch (Exception e) {
            String message = String.format("copy logCat file fail, exception: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }

    }

    /**
     * Divides by 1,000,000 to get milliseconds, e.g. 1,500,000,000 becomes 1500, and copies the
     * file to ROOT/temp/tasks/<taskId>/system_<formatted time>.log.
     */
    public void copyLogCat(long startTime) {
        // startTime is in nanoseconds
        String timeFormat = NBSTimeUtil.formatTimeStamp(startTime / 1000000L);
        String dataPath = MessageFormat.format("{0}{1}temp{1}tasks{1}{2}", NBSDirConfig.ROOT, File.separator, taskId);
        String systemPath = MessageFormat.format("{0}{1}system_{2}.log", dataPath, File.separator, timeFormat);
        NBSFileUtil.copyFile(logCatPath, systemPath);
    }

    private void closeLogCatWriter() {

    }

    /**
     * Requires an earlier runLogCatReceiverTask, otherwise the task and listener fields are null.
     * The listener is removed before it and the task are stopped, so no further messages reach it.
     */
    public void stopLogCatReceiverTask() {
        this.logCatReceiverTask.removeLogCatListener(this.logCatListener);
        this.logCatListener.stop();
        this.logCatReceiverTask.stop();
        closeLogCatWriter();
        this.isRunning = false;
    }

    /**
     * "-G 20M" sets the device's logcat buffer size; it is sent only at API level 26 or higher,
     * and failures are logged.
     */
    public void setLogBuffer() {
        try {
            if(iDevice.getVersion().getApiLevel() >= 26) {
                String command = String.format("adb -s %s logcat -G 20M", serialNumber);
                NBSShellCommand.getCommandOutput(command);
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * "logcat -c" clears the device's log buffers; a failure is logged and not rethrown.
     */
    public void clearLog() {
        String command = String.format("adb -s %s logcat -c", serialNumber);
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "logCatTrack to clearLog");
        try {
            NBSShellCommand.getCommandOutput(command);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * Empty until initLogCatPath or createLogCatWriter has run.
     */
    public String getLogCatPath() {
        return this.logCatPath;
    }
}
