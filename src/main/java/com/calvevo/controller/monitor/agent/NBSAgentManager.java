/*
 * Keeps a controller agent app on one Android device installed, running and reachable, and
 * exchanges commands with it over adb port forwards. install and checkAndInstallController read
 * the package's dumpsys output to compare the installed version with the configured one, and
 * install or reinstall when needed. start then launches the stf agent process, forwards its two
 * abstract sockets, and sets up the controller agent's TCP forward, an adb reverse port and a
 * local server socket. Outgoing commands open a fresh local socket per call and read a
 * little-endian length-prefixed reply, while JSON messages pushed by the agent reach the
 * registered listeners. The onRestarting, onCheckingAgent and onGettingInfo flags make start,
 * checkAgent and getDeviceInfo skip a call while one is in progress, and getSocket relies on
 * controllerAgentLocalPort, so the environment must be initialized before commands are sent.
 */
package com.calvevo.controller.monitor.agent;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.config.NBSApkConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSDeviceErrorType;
import com.calvevo.controller.monitor.type.NBSCommandType;
import com.calvevo.controller.units.device.base.NBSAbstractDeviceService;
import com.calvevo.controller.units.device.base.port.NBSScreenPortProvider;
import com.calvevo.controller.util.NBSAdbUtil;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSocketManager;
import com.calvevo.controller.util.NBSStringUtil;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;

public class NBSAgentManager extends NBSAbstractDeviceService {
    /**
     * Number of consecutive missed heartbeats that are still reported as alive;
     * checkHeartbeatCount returns true while heartbeatLostCount is below it, so with 2 the third
     * miss in a row reports the agent dead.
     */
    private static int MAX_GET_SOCKET_ERROR_COUNT = 2;
    /**
     * Upper bound on automatic relaunches of the stf agent process in startStfAgent;
     * stfAgentDisconnectCount is only ever incremented in this class, so the limit applies across
     * the whole lifetime of this manager, not per start.
     */
    private static int MAX_RESTART_STF_AGENT_COUNT = 3;
    private NBSDeviceEntity deviceEntity = null;
    private IDevice iDevice = null;
    private String serialNumber = null;
    /**
     * Consecutive heartbeat failures; reset to 0 by an "ok" reply or when the limit is reached.
     */
    private int heartbeatLostCount = 0;
    private int stfAgentDisconnectCount = 0;
    /**
     * Set at the end of initControllerAgentEnvironment even when individual forward steps failed,
     * so it signals that initialization ran rather than that every step succeeded.
     */
    private boolean isInit = false;
    /**
     * Re-entry guards: checkAgent returns early while onCheckingAgent or onRestarting is set,
     * start returns early while onRestarting is set, and getDeviceInfo returns null while
     * onGettingInfo is set.
     */
    private AtomicBoolean onCheckingAgent = new AtomicBoolean(false);
    private AtomicBoolean onRestarting = new AtomicBoolean(false);
    private AtomicBoolean onGettingInfo = new AtomicBoolean(false);
    /**
     * Single-thread scheduler; stop shuts it down.
     */
    private ScheduledExecutorService checkManualTestFromAgentScheduled = Executors.newScheduledThreadPool(1);
    private NBSAppManager appManager;

    /**
     * Listeners for messages the agent pushes to agentServerSocket; entries are cast to
     * NBSAppChangedListener when package messages are dispatched.
     */
    private List<AgentMessageListener> agentMessageListenerList = new ArrayList();


    /**
     * Server the agent connects back to through the adb reverse set up in
     * initControllerAgentEnvironment; created by initAgentServerSocket.
     */
    private NBSSocketManager agentServerSocket = null;
    private NBSAppChangedListener appChangedListener = null;

    private double latitude = 0.0;
    private double longitude = 0.0;


    /**
     * Takes the device handle and serial from the entity, builds the app manager with a back
     * reference to this manager, and registers the app-changed listener as the first message
     * listener so package add and remove messages reach appManager.
     */
    public NBSAgentManager(NBSDeviceEntity deviceEntity) {
        this.deviceEntity = deviceEntity;
        this.iDevice = deviceEntity.getIdevice();
        this.serialNumber = deviceEntity.getSerialNumber();
        this.appManager = new NBSAppManager(deviceEntity, this);

        appChangedListener = new NBSAppChangedListener(serialNumber, appManager);
        agentMessageListenerList.add(appChangedListener);

    }

    /**
     * Decodes four bytes starting at offset as a little-endian int, lowest byte first; for example
     * bytes 0x00 0x01 0x00 0x00 give 256. A set high bit in the fourth byte yields a negative
     * value, which getReceiveBytes treats as no data.
     */
    private static int toInt32(byte[] bytes, int offset) {
        return (0xFF & bytes[offset]) << 0 | (0xFF & bytes[offset + 1]) << 8
                | (0xFF & bytes[offset + 2]) << 16 | (0xFF & bytes[offset + 3]) << 24;
    }


    /**
     * Tries up to four times to get an agent version that equals or is newer than the configured
     * APK version, pausing 500 ms after each failed attempt. Each attempt goes through
     * checkAndInstallController, which may uninstall, install or reinstall the package before
     * returning the version it then reads. After the fourth failure it records
     * CONTROLLER_AGENT_INSTALL_ERROR on the device entity and returns false; otherwise it returns
     * true.
     */
    public boolean install() {

        boolean ret = false;
        int repeatNumber = 0;

        String apkVersion = NBSApkConfig.getControllerAgentApkVersionName();
        NBSLoggerFormat.deviceLogInfo(serialNumber, "apkVersion is: " + apkVersion);

        do {
            String appVersion = checkAndInstallController(apkVersion);

            if (appVersion == null) {
                NBSLoggerFormat.deviceLogError(serialNumber, "appVersion is null");
            } else {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "appVersion is: " + appVersion);
            }
            // A null or empty version, which checkAndInstallController returns when dumpsys fails
            // or no versionName line is found, counts as a failed attempt.
            if (!TextUtils.isEmpty(appVersion)) {
                appVersion = appVersion.trim();

                // Trimmed before comparing because the version text comes straight from a dumpsys
                // line.
                if (appVersion.equals(apkVersion)) {
                    ret = true;
                } else if (0 < NBSStringUtil.versionCompare(appVersion, apkVersion)) {
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "the appVersion is newer than apkVersion");
                    ret = true;
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "the appVersion is older than apkVersion");
                }
            } else {
                if (appVersion == null) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "appVersion is null");
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, String.format("appVersion is %s", appVersion));
                }
            }
            repeatNumber++;
            // repeatNumber counts completed attempts: attempts 1 to 3 sleep and retry, and attempt
            // 4 gives up.
            if (!ret && repeatNumber == 4) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "fail to install Controller agent!");
                deviceEntity.addError(NBSDeviceErrorType.CONTROLLER_AGENT_INSTALL_ERROR);
                return false;
            }

            if (!ret) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    NBSLoggerFormat.deviceLogError(serialNumber, e);
                }
            }

        } while (!ret);
        NBSLoggerFormat.deviceLogInfo(serialNumber, "Controller agent installed successfully");
        return true;
    }

    /**
     * Launches the stf agent on a background thread, forwards its sockets and then prepares the
     * controller agent connection; failures inside are logged and the method still returns true. A
     * call made while another start is running returns true at once without doing anything.
     * onRestarting is cleared after the steps finish, and checkAgent also skips its work while it
     * is set.
     */
    public boolean start() {
        if (onRestarting.get()) {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "onRestarting is true");
            System.err.println("agent在初始化中！");
            return true;
        }
        onRestarting.set(true);
        System.err.println("agent开始初始化！");

        try {
            // startStfAgent returns right away because the agent runs on its own thread, so the
            // forwards below are created while the process may still be starting.
            startStfAgent();

            createStfForward();

            System.err.println("开始初始化agent环境");
            initControllerAgentEnvironment();

        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        onRestarting.set(false);
        System.err.println("agent初始化完成！");
        return true;
    }

    public boolean restart() {
        return false;
    }


    /**
     * Only the scheduler is shut down here; the agent process, the forwards and the server socket
     * are left as they are, and the result is false in every case.
     */
    public boolean stop() {
        NBSSysUtils.shutDownExecutorServiceGracefully(checkManualTestFromAgentScheduled);
        return false;
    }

    /**
     * 为设备创建 forward 以连接设备上运行的Agent
     */
    private void createStfForward() {

        String message = "";
        try {
            // The local port comes from the shared port pool; any old forward for the same socket
            // name is removed first so adb does not keep a stale mapping.
            int serviceLocalPort = NBSScreenPortProvider.pullPort();
            int stfServiceForwardCount = 0;
            int maxErrorCount = 3;
            try {
                removeForward("stfservice");
                iDevice.createForward(serviceLocalPort, "stfservice", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, "serviceLocalPort is: " + serviceLocalPort);
                NBSLoggerFormat.deviceLogError(serialNumber, e);
                // After a failed first attempt, up to three retries are made, each with a freshly
                // pulled port; if the second retry succeeds, the loop breaks with the count at 1.
                while (stfServiceForwardCount < maxErrorCount) {
                    serviceLocalPort = NBSScreenPortProvider.pullPort();
                    try {
                        iDevice.createForward(serviceLocalPort, "stfservice", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
                        break;
                    } catch (Exception e1) {
                        NBSLoggerFormat.deviceLogError(serialNumber, "serviceLocalPort is: " + serviceLocalPort);
                        NBSLoggerFormat.deviceLogError(serialNumber, e1);
                    }
                    stfServiceForwardCount++;
                }
            }

            // The count reaches maxErrorCount only when every retry failed; when the first attempt
            // succeeds the count stays 0 and the first pulled port is kept.
            if (stfServiceForwardCount < maxErrorCount) {
                deviceEntity.serviceLocalPort = serviceLocalPort;
                NBSLoggerFormat.deviceLogInfo(serialNumber, "serviceLocalPort is: " + serviceLocalPort);
            } else {
                deviceEntity.addError(NBSDeviceErrorType.CONTROLLER_AGENT_START_ERROR);
                NBSLoggerFormat.deviceLogError(serialNumber, "fail to createForward for stf service");
            }


            // agentLocalPort gets a pulled port before the forward is tried and is replaced by the
            // forwarded port only when forwarding succeeds.
            deviceEntity.agentLocalPort = NBSScreenPortProvider.pullPort();
            int agentLocalPort = NBSScreenPortProvider.pullPort();
            int stfAgentForwardCount = 0;
            try {
                removeForward("stfagent");
                iDevice.createForward(agentLocalPort, "stfagent", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, "agentLocalPort is: " + agentLocalPort);
                NBSLoggerFormat.deviceLogError(serialNumber, e);
                while (stfAgentForwardCount < maxErrorCount) {
                    agentLocalPort = NBSScreenPortProvider.pullPort();
                    try {
                        iDevice.createForward(agentLocalPort, "stfagent", IDevice.DeviceUnixSocketNamespace.ABSTRACT);
                        break;
                    } catch (Exception e1) {
                        NBSLoggerFormat.deviceLogError(serialNumber, "agentLocalPort is: " + agentLocalPort);
                        NBSLoggerFormat.deviceLogError(serialNumber, e1);
                    }
                    stfAgentForwardCount++;
                }
            }


            // Same rule as for the service forward: only three failed retries record
            // CONTROLLER_AGENT_START_ERROR.
            if (stfAgentForwardCount < maxErrorCount) {
                deviceEntity.agentLocalPort = agentLocalPort;
                NBSLoggerFormat.deviceLogInfo(serialNumber, "agentLocalPort is: " + agentLocalPort);
            } else {
                deviceEntity.addError(NBSDeviceErrorType.CONTROLLER_AGENT_START_ERROR);
                NBSLoggerFormat.deviceLogError(serialNumber, "fail to createForward for stf agent");
            }
        } catch (Exception e) {
            message = "device createForward failed, exception:" + e.getMessage();
            NBSLoggerFormat.deviceLogError(serialNumber, message);
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Lists this device's adb forwards, passing the listing through NBSShellCommand together with
     * forwardName, and removes each forward on a non-empty output line by its local tcp port.
     * Errors are logged and swallowed, so a failed cleanup never stops the caller from creating
     * the new forward.
     */
    private void removeForward(String forwardName) {
        try {
            String cmd = String.format("adb -s %s forward --list", serialNumber);
            String[] commands = NBSShellCommand.getCommandWithPipe(cmd, forwardName);
            String output = NBSShellCommand.getCommandOutput(commands);
            String[] lines = output.split("\n");
            String regex = "tcp:(\\d+)";

            for (String line : lines) {
                if (line != null && !line.isEmpty()) {
                    // the first tcp port on a line is the local port of the forward
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(line);
                    if (matcher.find()) {
                        // For a line such as "SERIAL tcp:27183 localabstract:stfservice" the first
                        // match is 27183, and the forward on local port 27183 is removed.
                        int port = Integer.parseInt(matcher.group(1));
                        String removeForwardCommand = String.format("adb -s %s forward --remove tcp:%d", serialNumber, port);
                        NBSShellCommand.getCommandOutput(removeForwardCommand);
                    }
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }


    /**
     * Returns the dumpsys package output for the agent package, or null if the shell command
     * throws; the receiver is flushed and cancelled in every case.
     */
    private String executeAdbShell() {
        String result = null;
        CollectingOutputReceiver outReceiver = new CollectingOutputReceiver();
        try {
            iDevice.executeShellCommand(" dumpsys package com.appcam.androidclient", outReceiver);
            result = outReceiver.getOutput();
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        } finally {
            outReceiver.flush();
            outReceiver.cancel();
        }
        return result;
    }

    /**
     * Decides from the dumpsys text whether the agent is absent, only partly installed, or present
     * with a version. A package reported as installed=false is uninstalled first and then, like a
     * missing package, installed fresh from CONTROLLER_AGENT_APK. A present package older than
     * apkVersion goes through installNewVersionController. Returns the version read afterwards, an
     * empty string when no versionName line is found, or null when dumpsys fails.
     */
    private String checkAndInstallController(String apkVersion) {
        String ret = null;
        String result = executeAdbShell();

        if (result == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "result is null");
            return null;
        }

        if (result.contains("Service dumps disabled due to hung system process.")) {

        }

        // 从安卓设备删除 Controller agent
        int uninstallIndex = result.indexOf("installed=false");
        if (-1 != uninstallIndex) {
            try {
                iDevice.uninstallPackage("com.appcam.androidclient");
            } catch (Exception e) {
                String message = String.format("uninstallPackage fail, exception: %s, agentPackageName: %s", e.getMessage(), "com.appcam.androidclient");
                NBSLoggerFormat.deviceLogError(serialNumber, message);
            }
        }

        // The parse path needs all three conditions: the package was found, it is not marked
        // installed=false, and a versionName line exists; anything else falls through to a fresh
        // install.
        int index = result.indexOf("Unable to find package");
        int versionNameIndex = result.indexOf("versionName=");

        if (!TextUtils.isEmpty(result)
                && -1 == index
                && -1 == uninstallIndex
                && -1 != versionNameIndex) {
            ret = parseVersion(result);

            // A null apkVersion skips the comparison and returns the installed version as is.
            if (apkVersion != null) {
                if (0 > NBSStringUtil.versionCompare(ret, apkVersion)) {
                    ret = installNewVersionController();
                }
            }
        } else {
            //  安装新版 Controller agent
            NBSLoggerFormat.deviceLogInfo(serialNumber, "Device: [" + iDevice.getSerialNumber() + "] installing agent...");

            try {
                // The true argument asks ddmlib to reinstall over an existing package.
                iDevice.installPackage(NBSGlobals.CONTROLLER_AGENT_APK, true);
            } catch (Exception e) {
                String message = String.format("installPackage fail, exception: %s, apkPath: %s", e.getMessage(), NBSGlobals.CONTROLLER_AGENT_APK);
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }

            // The version is read again after installing, because the earlier output describes the
            // state before the install.
            result = executeAdbShell();

            if (result == null) {
                NBSLoggerFormat.deviceLogError(serialNumber, "result is null");
                return null;
            }

            ret = parseVersion(result);
        }

        return ret;
    }


    /**
     * Uninstalls the agent package and installs CONTROLLER_AGENT_APK, logging rather than stopping
     * on either failure, then reads the version back from a new dumpsys. Returns null if dumpsys
     * fails.
     */
    private String installNewVersionController() {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "the controller agent is old, reinstall the new one");
        try {
            iDevice.uninstallPackage("com.appcam.androidclient");
        } catch (Exception e) {
            String message = String.format("uninstallPackage fail, exception: %s, agentPackageName: %s", e.getMessage(), "com.appcam.androidclient");
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }


        try {
            iDevice.installPackage(NBSGlobals.CONTROLLER_AGENT_APK, true);
        } catch (Exception ee) {
            String message = String.format("installPackage fail, exception: %S, apkPath: %s", ee.getMessage(), NBSGlobals.CONTROLLER_AGENT_APK);
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }

        String result = executeAdbShell();

        if (result == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "result is null");
            return null;
        }


        return parseVersion(result);
    }

    /**
     * Scans every trimmed line and keeps the text after the first '=' of the last line starting
     * with versionName=; for "versionName=2.1.0" it yields "2.1.0". Returns an empty string when
     * no such line exists.
     */
    private String parseVersion(String dumpResult) {
        String ret = "";
        String[] lines = dumpResult.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("versionName=")) {
                String[] temp = line.split("=");
                ret = temp[1];
            } else if (line.startsWith("resourcePath=")) {

            }
        }
        return ret;

    }


    /**
     * Forwards a pooled local port to the agent's TCP port AGENT_REMOTE_PORT, which getSocket then
     * connects to, and sets an adb reverse so the device's AGENT_REMOTE_CLIENT_PORT reaches
     * controllerAgentServerSocketLocalPort on this host. Each of these steps records
     * CONTROLLER_AGENT_START_ERROR on failure but does not stop the rest. It then starts the local
     * server socket, asks the device to start the agent's socket service, waits one second and
     * loads the app list through appManager.
     */
    public void initControllerAgentEnvironment() {


        try {
            this.deviceEntity.controllerAgentLocalPort = NBSScreenPortProvider.pullPort();
            // Removes forwards matching the remote port number before creating the new one, so
            // earlier mappings to it are dropped.
            removeForward(Integer.toString(NBSDeviceEntity.AGENT_REMOTE_PORT));
            iDevice.createForward(this.deviceEntity.controllerAgentLocalPort, NBSDeviceEntity.AGENT_REMOTE_PORT);

            NBSLoggerFormat.deviceLogInfo(serialNumber, "controllerAgentLocalPort: " + this.deviceEntity.controllerAgentLocalPort);
        } catch (Exception e) {
            deviceEntity.addError(NBSDeviceErrorType.CONTROLLER_AGENT_START_ERROR);
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        try {

            this.deviceEntity.controllerAgentServerSocketLocalPort = NBSScreenPortProvider.pullPort();
            // The reverse lets the app on the device open connections to the server socket started
            // below; this port must be set before initAgentServerSocket reads it.
            String cmd = String.format("adb -s %s reverse tcp:%d tcp:%d",
                    serialNumber, NBSDeviceEntity.AGENT_REMOTE_CLIENT_PORT, deviceEntity.controllerAgentServerSocketLocalPort);
            NBSShellCommand.getCommandOutput(cmd);

        } catch (Exception e) {
            deviceEntity.addError(NBSDeviceErrorType.CONTROLLER_AGENT_START_ERROR);
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        NBSLoggerFormat.deviceLogInfo(serialNumber, "controllerAgentServerSocketLocalPort: " + deviceEntity.controllerAgentServerSocketLocalPort);

        System.err.println("init agent server socket");
        this.initAgentServerSocket();

        System.err.println("start socket service");
        startSocketService();

        NBSLoggerFormat.deviceLogInfo(serialNumber, "start the socket service");
        System.err.println("start socket service完成！");

        // startSocketService only sends an am command and does not wait for the service, so the
        // app query below follows after a fixed one-second pause.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        appManager.getAppInfos(false);


        isInit = true;
    }

    /**
     * Builds a socket manager whose handleMessage parses each incoming message as JSON, maps its
     * integer "type" to an NBSMessageType by ordinal, and passes package add and remove messages
     * to the registered listeners. The server runs on a separate thread named agentServerSocket,
     * so this method returns without waiting for it to accept connections.
     */
    private void initAgentServerSocket() {
        try {
            agentServerSocket = new NBSSocketManager() {
                @Override
                protected void handleMessage(Socket clientSocket, String message) {
                    try {
                        // A null message gets the reply "fail" and is not dispatched.
                        if (message == null) {
                            NBSSocketManager.responseToClient(clientSocket, "fail");
                            return;
                        }
                        NBSLoggerFormat.deviceLogInfo(NBSAgentManager.this.serialNumber, "message is: " + message);

                        JsonParser parser = new JsonParser();
                        JsonObject object = parser.parse(message).getAsJsonObject();
                        // The type is an index into NBSMessageType.values(), so its meaning
                        // depends on the enum's declaration order; an index out of range throws
                        // and is logged by the catch below.
                        NBSMessageType type = NBSMessageType.values()[object.get("type").getAsInt()];

                        Iterator iterator = NBSAgentManager.this.agentMessageListenerList.iterator();
                        while (iterator.hasNext()) {
                            AgentMessageListener agentMessageListener = null;

                            // Only PACKAGE_ADD and PACKAGE_REMOVE pick up a listener; for any
                            // other type the listener stays null and the loop ends on its first
                            // pass without dispatching.
                            if (type.equals(NBSMessageType.PACKAGE_ADD) || type.equals(NBSMessageType.PACKAGE_REMOVE)) {
                                agentMessageListener = (NBSAppChangedListener) iterator.next();
                            }
                            if (agentMessageListener == null) {
                                NBSLoggerFormat.error("message listener is null");
                                break;
                            }
                            agentMessageListener.handleMessage(clientSocket, object);
                        }

                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(NBSAgentManager.this.serialNumber, e);
                    }
                }

                @Override
                public void initSocket(String socketName, int serverSocketPort) {
                    // Only records the name and port; the socket is opened later by
                    // startServerSocket.
                    this.socketName = socketName;
                    this.serverSocketPort = serverSocketPort;
                }
            };

            agentServerSocket.initSocket("AgentServerSocket", deviceEntity.controllerAgentServerSocketLocalPort);

            (new Thread(() -> agentServerSocket.startServerSocket(), "agentServerSocket")).start();

        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }


    /**
     * Builds an am command from the package, action and component; for startSocketService below
     * API 26 it becomes "am startservice --user 0 -a com.appcam.androidclient/START_SOCKET_SERVICE
     * -n com.appcam.androidclient/com.appcam.SocketService". Failures are printed and logged, and
     * the collected shell output is not examined.
     */
    private void startService(String packageName, String actionStart, String serviceName) {
        String command = "";

        try {
            // From API 26 Android requires start-foreground-service to start a service from
            // outside the app, so the am subcommand switches at that level.
            if (iDevice.getVersion().getApiLevel() < 26) {
                command = MessageFormat.format("am startservice --user 0 -a {0}/{1} -n {0}/{2}", packageName, actionStart, serviceName);
            } else {
                command = MessageFormat.format("am start-foreground-service --user 0 -a {0}/{1} -n {0}/{2}", packageName, actionStart, serviceName);
            }

            CollectingOutputReceiver receiver = new CollectingOutputReceiver();

            iDevice.executeShellCommand(command, receiver);

        } catch (Exception e) {
            e.printStackTrace();
            String message = MessageFormat.format("shellCommand.java, command: {0}, exception: {1}", command, e.toString());
            NBSLoggerFormat.deviceLogError(serialNumber, message);

        }
    }

    public void startSocketService() {
        startService("com.appcam.androidclient", "START_SOCKET_SERVICE", "com.appcam.SocketService");
    }

    public void startStfService() {
        startService("com.appcam.androidclient", "stf.ACTION_START", "stf.Service");
    }

    /**
     * Runs the stf.Agent class from the installed agent APK through app_process on a new thread,
     * killing any previous stf.agent process first. When the process ends, the thread logs its
     * output and, if the device is still online and fewer than MAX_RESTART_STF_AGENT_COUNT
     * restarts have happened, calls itself to launch another thread. With the limit of 3 the agent
     * is launched at most four times per manager.
     */
    public void startStfAgent() {
        Thread th = new Thread(() -> {

            NBSAndroidDeviceUtil.killProcess(serialNumber, "stf.agent");
            String apkPath = NBSAndroidDeviceUtil.getApkPath(iDevice, "com.appcam.androidclient");
            // If the APK path cannot be found nothing is run, but the restart logic below still
            // applies, so a missing package uses up restart attempts quickly.
            if (apkPath != null && !apkPath.isEmpty()) {
                // CLASSPATH points app_process at the APK so stf.Agent loads from it; exec
                // replaces the shell with that process.
                String command = "export CLASSPATH=" + apkPath + "; exec app_process /system/bin " + "stf.Agent";

                // blocks until the agent process exits
                CollectingOutputReceiver outReceiver = new CollectingOutputReceiver();
                try {
                    // A timeout of 0 tells ddmlib not to time out waiting for output, so this call
                    // returns only when the process exits or the connection fails.
                    iDevice.executeShellCommand(command, outReceiver, 0);
                } catch (Exception e) {
                    String message = String.format("command: %s", command);
                    NBSLoggerFormat.deviceLogError(serialNumber, message);
                    NBSLoggerFormat.deviceLogError(serialNumber, e);
                }

                String message = String.format("stf agent is disconnected, command: %s, output: %s", command, outReceiver.getOutput());
                NBSLoggerFormat.deviceLogError(serialNumber, message, true);
            }

            if (iDevice != null && NBSAdbUtil.deviceIsOnline(iDevice)) {
                if (stfAgentDisconnectCount < MAX_RESTART_STF_AGENT_COUNT) {
                    stfAgentDisconnectCount++;
                    String message = "restart the stf agent";
                    NBSLoggerFormat.deviceLogInfo(serialNumber, message);
                    startStfAgent();
                }
            } else {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "device is offline");
            }
        });
        th.start();
    }

    public boolean isInit() {
        return this.isInit;
    }

    /**
     * Sends the HEARTBEAT command with a 2000 ms read timeout and treats the reply "ok" as alive,
     * resetting heartbeatLostCount. No reply or any other reply goes through checkHeartbeatCount,
     * so the first two misses in a row still report alive and only the third reports dead.
     */
    private boolean isAgentAlive() {
        boolean isAlive = false;

        try {
            String string = null;
            try {
                String command = String.format("%s\n", NBSCommandType.HEARTBEAT.getNumber());
                long timeout = 2000;
                string = getStringFromAgent(command, timeout);
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
            if (string == null) {
                return checkHeartbeatCount();
            }

            if (string.equals("ok")) {
                heartbeatLostCount = 0;
                isAlive = true;
            } else {
                isAlive = checkHeartbeatCount();
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        return isAlive;
    }

    /**
     * 检查 agent 是否活着以及可用
     */
    public void checkAgent() {
        // The check is skipped while a previous check or a start is still running, so overlapping
        // calls do not trigger a second restart.
        if (onCheckingAgent.get() || onRestarting.get()) {
            String message = String.format("onCheckingAgent: %s, onRestarting: %s", onCheckingAgent.get(), onRestarting.get());
            NBSLoggerFormat.deviceLogInfo(serialNumber, message);
            System.err.println("checkAgent中");
            return;
        }
        onCheckingAgent.set(true);

        // A dead agent is reinstalled only when the package is missing; if installation fails the
        // flag is cleared and start is not attempted. An installed but unresponsive agent is
        // simply started again.
        if (!isAgentAlive()) {
            if (!NBSAndroidDeviceUtil.isAppInstalled(this.iDevice, "com.appcam.androidclient")) {
                NBSLoggerFormat.deviceLogError(serialNumber, "controller agent is not installed");
                if (!install()) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "fail to install controller agent");
                    onCheckingAgent.set(false);
                    return;
                }
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "controller agent is not alive, restart the agent");
            }
            start();
        }
        onCheckingAgent.set(false);
    }


    /**
     * 从 agent 获取设备信息。
     */
    public String getDeviceInfo() {

        // A second caller during a request gets null instead of waiting; the flag is cleared in
        // finally even when the request throws.
        if (onGettingInfo.get()) {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "已在获取设备信息");
            return null;
        }
        onGettingInfo.set(true);
        try {
            // The command is the numeric GETDEVICEINFO code followed by a newline, and the reply
            // is decoded as UTF-8.
            String command = String.format("%s\n", NBSCommandType.GETDEVICEINFO.getNumber());

            long timeout = 2000;
            System.err.println("get device command is: " + command);
            return getStringFromAgent(command, timeout);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        } finally {

            onGettingInfo.set(false);
        }
        return null;

    }

    /**
     * Sends the NEW_CLIENT code, '=', the package name and a newline, without waiting for any
     * reply.
     */
    public void startNewClient(String packageName) {
        String command = String.format("%d=%s\n", NBSCommandType.NEW_CLIENT.getNumber(), packageName);
        send(command);
    }

    /**
     * Sends the QUIT code and a newline through send, without reading a reply.
     */
    public void stopTesting() {
        String command = String.format("%d\n", NBSCommandType.QUIT.getNumber());
        send(command);
    }

    /**
     * A timeout of 0 makes the socket read block with no limit, as Socket.setSoTimeout treats zero
     * as infinite.
     */
    public String getStringFromAgent(String command) throws Exception {
        long timeout = 0;
        return getStringFromAgent(command, timeout);
    }

    /**
     * Returns the UTF-8 text of the agent's reply, or null when no bytes were received.
     */
    public String getStringFromAgent(String command, long timeout) throws Exception {

        byte[] bytes = getBytesFromAgent(command, timeout);

        if (bytes == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "bytes is null");
            return null;
        }

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Opens a new connection for this single command, writes it and reads one length-prefixed
     * reply, then closes the streams and socket in finally. A failed connection or read is logged
     * and gives null rather than an exception to the caller.
     */
    public byte[] getBytesFromAgent(String command, long timeout) throws Exception {

        byte[] bytes = null;
        Socket s = null;
        InputStream si = null;
        OutputStream so = null;
        try {

            s = getSocket(timeout);
            if (s == null) {
                NBSLoggerFormat.deviceLogError(serialNumber, "socket is null");
                throw new Exception("socket is null");
            }

            si = s.getInputStream();
            so = s.getOutputStream();

            bytes = sendSocketCommandAndReadBytes(s, si, so, command);
            if (bytes == null) {
                NBSLoggerFormat.deviceLogError(serialNumber, "bytes is null");
                return null;
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        } finally {
            try {
                if (s != null) {
                    if (si != null) {
                        si.close();
                    }

                    if (so != null) {
                        so.close();
                    }

                    if (!s.isClosed()) {
                        s.close();
                    }
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        }

        return bytes;
    }

    /**
     * Decides whether a missed heartbeat still counts as alive. With the limit 2, a run of misses
     * goes: count 0 becomes 1 and true, 1 becomes 2 and true, then 2 resets to 0 and false; after
     * the reset the next miss starts a new run of tolerance.
     */
    private boolean checkHeartbeatCount() {
        boolean ret = false;

        if (heartbeatLostCount < MAX_GET_SOCKET_ERROR_COUNT) {
            ++heartbeatLostCount;
            ret = true;
        } else {
            heartbeatLostCount = 0;
        }

        return ret;

    }

    /**
     * Writes one command on a fresh connection with no read timeout and closes it without reading
     * a reply; a null command, a failed connection or a write error is only logged. The string is
     * encoded with the platform default charset.
     */
    private void send(String data) {
        try {

            if (null == data) {
                String message = "data is null";
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                return;
            }

            Socket s = getSocket(0);

            if (null == s) {
                String message = String.format("socket is null, send data fail, data: %s", data);
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                return;
            }

            byte[] bytes = data.getBytes();

            OutputStream so = s.getOutputStream();

            if (!write(s, so, bytes, -1, 5000)) {
                NBSLoggerFormat.deviceLogError(serialNumber, "fail to write to socket");
            }

            if (s != null) {
                try {
                    so.close();
                    if (!s.isClosed()) {
                        s.close();
                    }
                } catch (Exception e) {
                    NBSLoggerFormat.deviceLogError(serialNumber, e);
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

    }

    /**
     * 连接并获取 Socket
     */
    public Socket getSocket(long timeout) {
        try {
            // Connects to the host end of the forward created in initControllerAgentEnvironment,
            // so controllerAgentLocalPort must be set before any command is sent. The timeout
            // applies to reads only, with 0 meaning no limit; a failed connect returns null.
            Socket s = new Socket("127.0.0.1", deviceEntity.controllerAgentLocalPort);
            s.setSoTimeout((int) timeout);
            return s;
        } catch (Exception e) {
            String message = String.format("socket connect is failed: %s", e.getMessage());
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }
        return null;
    }

    /**
     * Writes the whole array and flushes it, returning false after logging if the stream throws.
     */
    public boolean write(Socket s, OutputStream so, byte[] newData, int length, int timeout) {
        // write connection
        try {
            so.write(newData, 0, newData.length);
            so.flush();
        } catch (Exception e) {
            String message = String.format("socket send command error: %s", e.getMessage());
            NBSLoggerFormat.deviceLogError(serialNumber, message);
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            return false;
        }
        return true;
    }


    /**
     * Encodes the command with the platform default charset, writes it, and reads the reply only
     * if the write succeeded; a failed write returns null.
     */
    private byte[] sendSocketCommandAndReadBytes(Socket s, InputStream si, OutputStream so, String command) throws Exception {
        byte[] newData = command.getBytes();
        if (!write(s, so, newData, -1, 5000)) {
            String message = String.format("socket send command fail, command: %s", command);
            NBSLoggerFormat.deviceLogError(serialNumber, message);
            return null;
        }
        return getReceiveBytes(s, si);
    }


    /**
     * Reads a 4-byte little-endian length, then exactly that many bytes in chunks of at most 8192.
     * For a length of 20000 the buffer is 8192 bytes and the reads ask for 8192, 8192 and 3616. A
     * length of zero or less, a read error, a timeout or an early end of stream all return null,
     * so partial replies are never returned.
     */
    public byte[] getReceiveBytes(Socket s, InputStream si) {

        byte[] rcvBytes;
        int count;

        if (!s.isConnected() || si == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "controller agent socket is disconnect! or inputsream is null!");
            return null;
        }
        byte[] rcvLenBytes = new byte[4];

        try {
            new DataInputStream(si).readFully(rcvLenBytes);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            return null;
        }

        int rcvLen = toInt32(rcvLenBytes, 0);

        if (0 >= rcvLen) {
            return null;
        }

        // The buffer is capped at 8192 bytes so a large announced length is not allocated at once;
        // the ByteArrayOutputStream grows as chunks arrive.
        rcvBytes = new byte[Math.min(rcvLen, 8192)];
        ByteArrayOutputStream rcvStream = new ByteArrayOutputStream(rcvBytes.length);

        try {
            // The receive buffer is sized to the announced length; if the socket refuses that size
            // the reply is abandoned and null is returned.
            s.setReceiveBufferSize(rcvLen);
        } catch (Exception e) {
            String message = String.format("socket set receive buffer size failed: %s, rcvLen is %s", e.getMessage(), rcvLen);
            NBSLoggerFormat.deviceLogError(serialNumber, message);
            return null;
        }

        for (count = 0; count < rcvLen; ) {

            int read;
            try {
                // Each read asks for no more than what remains, so bytes beyond this reply stay in
                // the stream.
                read = si.read(rcvBytes, 0, Math.min(rcvBytes.length, rcvLen - count));
            } catch (IOException e) {
                String message = String.format("socket read data failed: %s", e.getMessage());
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                count = -1;
                break;

            }

            // A negative result means the stream ended before the announced length arrived.
            if (read < 0) {
                count = read;
                String msg = "socket receive data failed";
                NBSLoggerFormat.deviceLogError(serialNumber, msg);
                break;
            }

            rcvStream.write(rcvBytes, 0, read);
            count += read;

        }

        // count is the total read on success, or -1 after a failed read or an early end of stream.
        if (count <= 0) {
            String message = String.format("count is %d", count);
            NBSLoggerFormat.deviceLogInfo(serialNumber, message);
            return null;
        }

        return rcvStream.toByteArray();
    }

    /**
     * Exposes the app manager built in the constructor, which holds a reference back to this
     * manager.
     */
    public NBSAppManager getAppManager() {
        return appManager;
    }


    /**
     * Receives each dispatched agent message as parsed JSON together with the client socket it
     * arrived on, so a listener can reply on that socket.
     */
    interface AgentMessageListener {
        void handleMessage(Socket clientSocket, JsonObject object);
    }

    enum State {
        ;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


}
