/*
 * Tracks one device's screen rotation and pushes it to screen WebSocket clients as degrees.
 * addRotationMonitorForDevice hands work to a cached pool thread running connectToAgentMonitor,
 * which starts the agent's stf service, connects to localhost on the entity's serviceLocalPort and
 * reads lines, storing each EVENT_ROTATION value on the entity before onRotationChange sends it.
 * If the connection cannot be opened, or the retry limit is reached after the stream ends,
 * parseRotationByAdb polls screen size once per second instead. Per-device state lives in two
 * concurrent maps keyed by serial number, and closeRotationMonitor resets the entity's rotation
 * and the shared retry counter and tears down both.
 */
package com.calvevo.controller.units.device.minicap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.server.websocket.sender.NBSScreenWSSender;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSCancelableReader;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 监听设备屏幕旋转
 */
public final class NBSDeviceRotationMonitor {
    /**
     * Cached pool because each monitor blocks on readLine for the life of its connection, so every
     * active device holds its own thread.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The entry for a serial marks which read loop is current; connectToAgentMonitor compares it
     * by identity after its stream ends to decide whether to restart.
     */
    private static Map<String, SocketCancelableReader> rotationSocketMap = new ConcurrentHashMap<>();
    /**
     * One polling scheduler per serial; an existing entry makes parseRotationByAdb a no-op.
     */
    private static Map<String, ScheduledExecutorService> rotationScheduledMap = new ConcurrentHashMap<>();

    /**
     * Static, so one count is shared by all devices; it goes back to 0 when the limit is reached
     * or in closeRotationMonitor.
     */
    private static int startStfServiceCount = 0;    //stf service已重启的次数
    private static int MAX_START_STF_SERVICE_COUNT = 5;     //达到该次数后改用adb解析rotation

    /**
     * With controlDevice true, a running minicap process gets a one-second wait and is then killed
     * by pid, and any existing monitor is torn down and replaced; with false, an existing monitor
     * is kept and the call returns. The connection runs asynchronously, so this returns before any
     * rotation is read.
     */
    @SuppressWarnings("Duplicates")
    public static void addRotationMonitorForDevice(String serialNumber, boolean controlDevice){
        try {
            if(controlDevice) {
                if (NBSAndroidDeviceUtil.isProcessRunning(serialNumber, NBSScreenCap.MINICAP_PROCESS_NAME)) {
                    NBSLoggerFormat.deviceLogError(serialNumber, NBSScreenCap.MINICAP_PROCESS_NAME + " is running already");
                    try{
                        // Only a delay; the kill below still runs whether or not the process has
                        // exited.
                        Thread.sleep(1000);
                    }catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber, e);
                    }
                }

                //结束设备上仍在运行的minicap进程
                int pid = NBSAndroidDeviceUtil.getProcessPid(serialNumber, NBSScreenCap.MINICAP_PROCESS_NAME);
                // A pid of -1 is taken to mean no process was found, so nothing is killed.
                if (pid != -1){
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "start to kill minicap: " + pid);
                    NBSAndroidDeviceUtil.killProcess(serialNumber, pid);
                }
            }

            // Only a socket entry counts here; an active adb poll in rotationScheduledMap does not
            // stop a new connection attempt.
            if (rotationSocketMap.containsKey(serialNumber)){
                NBSLoggerFormat.deviceLogInfo(serialNumber, "rotation monitor for device " + serialNumber + " has been started. ignore!");

                if (controlDevice){
                    removeRotationSocket(serialNumber);
                }else {
                    return;
                }
            }

            // Run off the caller's thread because connectToAgentMonitor does not return until its
            // stream ends.
            executor.execute(() -> connectToAgentMonitor(serialNumber));
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Blocks until the stream ends or an exception occurs. A restart calls this method recursively
     * on the same thread, so each retry nests a frame whose finally closes its own socket and
     * reader only after the inner attempt returns.
     */
    private static void connectToAgentMonitor(String serialNumber){
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity == null){
            NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
            return;
        }

        NBSDeviceEntity entity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (entity != null) {
            NBSAgentManager agentManager = entity.getControllerAgentManagerInstance();
            if (agentManager != null) {
                // The service is started before the socket is opened; a missing entity or agent
                // manager skips this, but the connection is still attempted.
                agentManager.startStfService();
            }
        }

        Socket socket = null;
        NBSCancelableReader reader = null;
        int serviceLocalPort = deviceEntity.serviceLocalPort;
        try {
            socket = new Socket("localhost", serviceLocalPort);
            InputStream inputStream = socket.getInputStream();
            reader = new NBSCancelableReader(new InputStreamReader(inputStream));
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, "serviceLocalPort is: "+serviceLocalPort);
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        // A failed connection goes straight to polling and does not touch the retry counter.
        if (socket == null || reader == null){
            //无法连接stf service时改用adb解析rotation
            parseRotationByAdb(serialNumber);
            return;
        }

        // Closes any earlier monitor for this serial before registering, so the map holds at most
        // one socket per serial.
        removeRotationSocket(serialNumber);
        SocketCancelableReader socketCancelableReader = new SocketCancelableReader();
        socketCancelableReader.socket = socket;
        socketCancelableReader.cancelableReader = reader;

        rotationSocketMap.put(serialNumber, socketCancelableReader);

        try {
            String line;
            // The loop ends when readLine yields null; an exception, such as one caused by
            // removeRotationSocket closing the socket from another thread, jumps to the catch
            // below and skips the restart logic.
            while((line = reader.readLine()) != null){
                if(line.contains("EVENT_ROTATION")){
                    try{
                        JsonParser parser = new JsonParser();
                        // Lines containing EVENT_ROTATION are parsed as JSON with an integer
                        // "value"; a parse failure is logged and reading continues with the next
                        // line.
                        JsonObject jsonObject = (JsonObject) parser.parse(line);
                        int rotation = jsonObject.get("value").getAsInt();
                        NBSLoggerFormat.deviceLogInfo(serialNumber, "parse rotation is " + rotation + ", old rotation is " + deviceEntity.getRotation());

                        // A value of -1 is ignored; any other value is stored, e.g. 1 is then sent
                        // as 90 degrees.
                        if(rotation != -1){
                            deviceEntity.setRotation(rotation);
                            onRotationChange(serialNumber);
                        }else {
                            NBSLoggerFormat.deviceLogError(serialNumber, "rotation is -1");
                        }

                    }catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber, e);
                    }
                }
            }

            NBSLoggerFormat.deviceLogInfo(serialNumber, "quit the readline");

            //设备在线且本线程的监听未被移除或替换时，说明stf service已断开，尝试重启
            if(deviceEntity.isOnline()) {
                // If the entry was removed or replaced, the loop was stopped on purpose by close
                // or a newer connection, so no restart happens.
                if(rotationSocketMap.get(serialNumber) == socketCancelableReader) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "stf service is stopped");

                    // Example with a limit of 5: at count 4 the service restarts, the count
                    // becomes 5 and a nested attempt runs; when it returns, the check below sees
                    // 5, resets the count to 0 and starts polling.
                    if(startStfServiceCount < MAX_START_STF_SERVICE_COUNT) {
                        NBSLoggerFormat.deviceLogInfo(serialNumber, String.format("stf service is disconnected, restart the service, " +
                                "serviceLocalPort: %d, startStfServiceCount: %s", serviceLocalPort, startStfServiceCount));
                        startStfServiceCount++;

                        deviceEntity.getControllerAgentManagerInstance().startStfService();
                        connectToAgentMonitor(serialNumber);
                    }

                    if(startStfServiceCount >= MAX_START_STF_SERVICE_COUNT) {
                        startStfServiceCount = 0;
                        NBSLoggerFormat.deviceLogError(serialNumber, "fail to start the stf service, parse rotation by adb");

                        parseRotationByAdb(serialNumber);
                    }
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (socket != null) {
                    socket.close();
                }
            }catch (Exception e){
                NBSLoggerFormat.deviceLogError(serialNumber, "close rotation monitor socket error!" +  e.toString());
            }
        }
    }

    /**
     * 每秒通过adb获取屏幕尺寸，宽大于高时视为横屏
     */
    private static void parseRotationByAdb(String serialNumber){
        try {
            // Several failure paths can reach this method, and this check keeps a serial from
            // getting a second polling schedule.
            if(rotationScheduledMap.containsKey(serialNumber))
            {
                NBSLoggerFormat.deviceLogError(serialNumber, "the rotationScheduledMap already contains the key: " + serialNumber);
                return;
            }
            ScheduledExecutorService rotationSchedule = Executors.newScheduledThreadPool(1);

            // Starts with no delay and repeats every second; e.g. 1080x1920 gives 0 and 1920x1080
            // gives 1 (90 degrees), so only these two orientations are reported. An exception
            // escaping the task cancels all later runs of this schedule.
            rotationSchedule.scheduleAtFixedRate(() ->{
                int rotation = -1;
                int[] screenSize = NBSAndroidDeviceUtil.getScreenSizeByCommand(serialNumber);
                int width = screenSize[0];
                int height = screenSize[1];

                if(width <= height){
                    rotation = 0;
                }else{
                    rotation = 1;
                }

                NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (deviceEntity != null){
                    if(rotation != -1){
                        NBSLoggerFormat.deviceLogInfo(serialNumber, "new rotation is: " + rotation);
                        deviceEntity.setRotation(rotation);
                        onRotationChange(serialNumber);
                    }
                }else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
                }
            }, 0, 1, TimeUnit.SECONDS);

            rotationScheduledMap.put(serialNumber, rotationSchedule);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Reads the rotation back from the entity rather than taking it as an argument, starts the
     * minicap server if the registered NBSScreenCap is not running, then sends rotation times 90,
     * e.g. stored 3 becomes 270. It expects NBSScreenCapManager.install to have put an entry for
     * this serial in minicapMap.
     */
    static void onRotationChange(String serialNumber) {
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity == null){
            NBSLoggerFormat.error("rotation change, " + serialNumber + ",deviceEntity is null!");
            return;
        }

        int degree = deviceEntity.getRotation();

        NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
        if(!minicap.isMinicapRunning()){
            NBSScreenCap.startMinicapServer(serialNumber);
        }
        NBSScreenWSSender.sendScreenOritation(serialNumber, degree * 90);
    }

    /**
     * Resetting first and removing the socket entry next makes the read loop's identity check
     * fail, so closing never triggers an stf restart.
     */
    public static void closeRotationMonitor(String serialNumber){
        if(NBSDeviceContainerHandler.hasDevice(serialNumber)) {
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if(deviceEntity != null) {
                deviceEntity.resetRotation();
            }
        }

        // Resets the counter for every device, since it is static.
        startStfServiceCount = 0;

        removeRotationSocket(serialNumber);
        removeRotationSchedule(serialNumber);
    }

    /**
     * Removes the entry before closing so the ending read loop sees itself as replaced. The "null"
     * error is also logged on the first connection for a serial, when connectToAgentMonitor calls
     * this with nothing registered.
     */
    private static void removeRotationSocket(String serialNumber){
        SocketCancelableReader socketCancelableReader = rotationSocketMap.remove(serialNumber);
        if(socketCancelableReader != null) {
            try {
                Socket socket = socketCancelableReader.socket;
                socketCancelableReader.cancelableReader.cancelRead();
                // Skips closing when the read loop's finally has already closed the socket.
                if(socket.isClosed() == false) {
                    InputStream inputStream = socket.getInputStream();
                    inputStream.close();
                    socket.close();
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        }else {
            NBSLoggerFormat.deviceLogError(serialNumber, "socketCancelableReader is null");
        }
    }

    private static void removeRotationSchedule(String serialNumber){
        ScheduledExecutorService rotationSchedule = rotationScheduledMap.remove(serialNumber);
        if (rotationSchedule != null){
            NBSSysUtils.shutDownExecutorServiceGracefully(rotationSchedule);
        }
    }

    /**
     * Keeps the socket and its reader together so removal can cancel the read and close the socket
     * in one step.
     */
    static class SocketCancelableReader {
        Socket socket;
        NBSCancelableReader cancelableReader;
    }
}
