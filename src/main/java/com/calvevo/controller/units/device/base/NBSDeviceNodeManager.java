/*
 * Runs one device's session with the backend server: each call to run() logs in if needed, sends a
 * heartbeat once heartbeatInterval seconds have passed, then refreshes device info and, when the
 * device is idle, asks for a task. login() fills sessionKey, the server URLs, deviceId and
 * nodeInfo. The heartbeat, the device-info upload and the task request all read those values
 * afterward, so they only carry a real session after a successful login. A heartbeat reply can
 * open a WebSocket client or trigger a device-info upload, and a successful task reply is handed
 * to NBSAutomatedTestCommandParser. Two AtomicBoolean flags stop overlapping update calls and
 * overlapping task requests from running together.
 */
package com.calvevo.controller.units.device.base;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.communicate.NBSUtil;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSAutomatedTestCommandParser;
import com.calvevo.controller.server.netty.NBSMessageManager;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.task.NBSAutomationTestTaskExecutor;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * nodeManager实现了与服务器的交互功能，如心跳、获取任务、信息更新等
 */
public class NBSDeviceNodeManager {
    // 设备信息
    public String udid = "";
    public String dataVer = "";
    public String appVersion = "";  // app 版本
    public int secLevel = 0;  // 秘钥等级

    public String deviceId = "";

    // 默认任务请求间隔
    public int taskRequestInterval = 30;
    /**
     * Counts failed logins; once it reaches 2, run() stops trying and skips calls until the
     * counter wraps back to 0 at 10.
     */
    private int loginErrorCount = 0;
    // 是否已登录
    private boolean isLogined = false;
    /**
     * These status values go unchanged into the data object of every heartbeat.
     */
    private int taskStatus = 0;
    private int appStatus = 1;
    private int bluetoothStatus = 1;
    private int mouseStatus = 1;
    private int singleTask = 1;

    // 任务获取时需要
    public String sessionKey = "";
    public String appTaskServerUrl = "";
    public String appDataServerUrl = "";
    public String taskRequestUrl = "";
    public String heartbeatUrl = "";
    public int heartbeatInterval = 10;
    public String deviceUpdateUrl = "";
    /**
     * Starts at 0, so the first run() after login sends a heartbeat at once.
     */
    private long heartbeatTimestamp = 0L;       // 记录上次心跳的时间戳
    public JsonObject nodeInfo = new JsonObject();
    private String serialNumber = "";
    private NBSWebSocketClient webSocketClient;
    /**
     * Counts run() calls between task requests, kept modulo taskRequestInterval; a request is only
     * made when it is 0.
     */
    private int heartbeatCount = 0;
    /**
     * Set while updateDeviceInfoAndRequestTask runs, so a second overlapping call returns without
     * doing anything.
     */
    private AtomicBoolean onUpdateDeviceInfo = new AtomicBoolean(false);
    private AtomicBoolean onRequestTask = new AtomicBoolean(false);
    private int timerCount = 0;
    private NBSDeviceEntity deviceEntity;
    private static final int device_info_upload_interval = 10 * 60 * 1000;

    /**
     * Copies udid, dataVer, appVersion, secLevel and serialNumber from the entity once; the other
     * methods read the serial number from deviceEntity again on each call.
     */
    public NBSDeviceNodeManager(NBSDeviceEntity deviceEntity) {
        this.deviceEntity = deviceEntity;
        udid = deviceEntity.getUdid();
        dataVer = deviceEntity.getDataVer();
        appVersion = deviceEntity.getAppVersion();
        secLevel = deviceEntity.getSecLevel();
        serialNumber = deviceEntity.getSerialNumber();
    }


    /**
     * Meant to be called over and over; each call makes at most one login attempt, at most one
     * heartbeat and one update or task step, and any exception is logged and swallowed so the next
     * call proceeds normally.
     */
    public void run() {
        try {
            if (deviceEntity == null) {

                return;
            }

            final String serialNumber = deviceEntity.getSerialNumber();
            String msg = "node manager run " + timerCount++;
            System.err.println(msg);
            NBSLoggerFormat.deviceLogInfo(serialNumber, msg);

            // Example: two failed logins take the count 0 to 1 to 2; the next eight calls take it
            // from 2 up to 10, which resets it to 0, and each of those calls returns early; the
            // call after that tries login again.
            if (!isLogined && loginErrorCount < 2) {
                isLogined = login(udid, appVersion);
                if (isLogined) {
                    loginErrorCount = 0;
                } else {
                    loginErrorCount = loginErrorCount + 1;
                }
            } else if (loginErrorCount >= 2) {
                loginErrorCount = loginErrorCount + 1;
                if (loginErrorCount >= 10) {
                    loginErrorCount = 0;
                }
                NBSLoggerFormat.error("登录服务器失败！");
                System.err.println("登录服务器失败！");
                return;
            }

            // 每隔一段时间，发送一个心跳
            if (System.currentTimeMillis() - heartbeatTimestamp >= heartbeatInterval * 1000) {
                heartbeatTimestamp = System.currentTimeMillis();
                sendHeartbeatByHeartbeatUrl();  // 使用后台服务器的心跳
            }

            // 更新设备信息，调度设备任务
            updateDeviceInfoAndRequestTask(serialNumber);
        } catch (Exception e) {
            System.err.println(e);
            NBSLoggerFormat.error(e);
        }
    }

    /**
     * Uploads device info when the entity reports a change, then requests a task on every
     * taskRequestInterval-th idle call; exceptions are logged as a stack trace and the busy flag
     * is always cleared in finally.
     */
    private void updateDeviceInfoAndRequestTask(String serialNumber) {
        // 检查并置位为一步；正在更新时在 try 之外返回，finally 不会复位另一调用的标志
        if (!onUpdateDeviceInfo.compareAndSet(false, true)) {
            String msg = serialNumber + "正在更新设备信息";
            System.err.println(msg);
            NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
            return;
        }
        try {
            if (deviceEntity.updateDeviceInfo()) {
                sendDeviceInfo(); //每次上传设备信息
            }

            // Returning here skips the counter update, so heartbeatCount stays frozen while a task
            // is running.
            if (!NBSAutomationTestTaskExecutor.hasNoTask(deviceEntity.getCurrentTaskId())) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "设备在跑任务中！");
                return;
            }

            // 每隔一段时间，向服务器发送请求
            if (heartbeatCount == 0) {
                if (taskRequest(deviceEntity)) {
                    // After a successful request the counter stays at 0, so calls stop at the
                    // running-task check until that task ends, and the next idle call requests
                    // again immediately.
                    heartbeatCount = 0;
                    return;
                }
            }
            heartbeatCount ++;
            heartbeatCount = heartbeatCount % taskRequestInterval;
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, Arrays.toString(e.getStackTrace()));
        } finally {
            onUpdateDeviceInfo.set(false);
        }
    }

    /**
     * 使用后台提供的心跳地址，发送心跳信息。
     */
    private void sendHeartbeatByHeartbeatUrl() {
        try {
            final String serialNumber = deviceEntity.getSerialNumber();

            // 构造url，发送心跳
            JsonObject dataObject = new JsonObject();
            dataObject.add("sessionKey", new JsonPrimitive(sessionKey));
            dataObject.add("deviceID", new JsonPrimitive(deviceId));
            dataObject.add("taskStatus", new JsonPrimitive(taskStatus));
            dataObject.add("appStatus", new JsonPrimitive(appStatus));
            dataObject.add("bluetoothStatus", new JsonPrimitive(bluetoothStatus));
            dataObject.add("mouseStatus", new JsonPrimitive(mouseStatus));
            dataObject.add("singleTask", new JsonPrimitive(singleTask));

            JsonObject heartbeatMsg = new JsonObject();
            heartbeatMsg.add("dataVer", new JsonPrimitive(dataVer));
            heartbeatMsg.add("secLevel", new JsonPrimitive(secLevel));
            heartbeatMsg.add("dataType", new JsonPrimitive(1));
            heartbeatMsg.add("data", dataObject);

            // 发送心跳数据，并根据response提示做出相应行为
            JsonObject response = NBSUtil.sendJsonObjectByPost(heartbeatUrl, heartbeatMsg);
            if (response == null) {
                String msg = "心跳返回结果为null, url: " + heartbeatUrl + "，请求参数：" + heartbeatMsg;
                System.err.println(msg);
                NBSLoggerFormat.deviceLogError(serialNumber, msg);
                return;
            } else {
                System.err.println("心跳请求参数：" + heartbeatMsg.toString());
                String msg = NBSTimeUtil.formatTimeStampMsec(System.currentTimeMillis())
                        +" 心跳响应结果：" + response;
                System.err.println(msg);
                NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
            }

            if (response.get("resultCode") != null && response.get("resultCode").getAsInt() == 0) {
                JsonObject responseData = response.get("data").getAsJsonObject();
                int command = responseData.get("command").getAsInt();
                // Command 1 carries a WebSocket URL and command 4 asks for a device-info upload;
                // any other command value gets no action.
                if (command == 1) {
                    JsonObject paramObj = responseData.get("param").getAsJsonObject();
                    String webSocketUrl = paramObj.get("webSocketUrl").getAsString();
                    // A client that is still open is kept, so a different webSocketUrl in a later
                    // heartbeat is ignored until that client closes.
                    if (webSocketClient == null || webSocketClient.isClosed()) {
                        webSocketClient = new NBSWebSocketClient(webSocketUrl, deviceEntity.getSerialNumber(),
                                deviceEntity.getScreenWidth(), deviceEntity.getScreenHeight());
                        webSocketClient.connectServer();     // 发起websocket请求
                    }

                } else if (command == 4) {
                    sendDeviceInfo();   // 发送设备信息
                }
            } else {
                System.err.println("心跳出错： " + response);
            }
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
    }


    /**
     * 登录
     *
     * @param udid       udid
     * @param appVersion appVersion in terminal
     * @return true if success
     */
    public boolean login(String udid, String appVersion) {
        int dataType = 1;
        JsonObject loginInfo = new JsonObject();
        if (deviceEntity == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntitiy is null");
            return false;
        }

        // 构造请求包
        loginInfo.add("udid", new JsonPrimitive(udid));
        loginInfo.add("memberID", new JsonPrimitive(deviceEntity.getMemberId()));
        loginInfo.add("appVersion", new JsonPrimitive(appVersion));

        JsonObject request = new JsonObject();
        request.add("dataVer", new JsonPrimitive(dataVer));
        request.add("secLevel", new JsonPrimitive(secLevel));
        request.add("dataType", new JsonPrimitive(dataType));
        request.add("data", loginInfo);

        //发送请求并解析结果
        JsonObject response = NBSUtil.sendJsonObjectByPost(NBSGlobalConfig.LOGIN_URL,
                request);
        System.err.println("登录返回结果：" + response);
        // A missing or nonzero resultCode counts as a failed login.
        if (response == null || response.get("resultCode") == null || response.get("resultCode").getAsInt() != 0) {
            return false;
        } else {
            JsonObject responseData = response.get("data").getAsJsonObject();
            sessionKey = responseData.get("sessionKey").getAsString();
            appTaskServerUrl = responseData.get("appTaskServerUrl").getAsString();
            appDataServerUrl = responseData.get("appDataServerUrl").getAsString();
            taskRequestUrl = responseData.get("taskRequestUrl").getAsString();
            heartbeatUrl = responseData.get("heartBeatUrl").getAsString();
            heartbeatInterval = responseData.get("heartBeatInterval").getAsInt();
            deviceUpdateUrl = responseData.get("deviceUpdateUrl").getAsString();

            // A zero or negative interval keeps the previous value, which keeps the modulus in
            // updateDeviceInfoAndRequestTask above zero.
            int taskRequestInterval = responseData.get("taskRequestInterval").getAsInt();
            if (taskRequestInterval > 0) {
                this.taskRequestInterval = taskRequestInterval;
            }

            // 设置设备的唯一ID
            this.deviceId = responseData.get("deviceID").getAsString();
            deviceEntity.setDeviceId(deviceId);

            // A new object replaces nodeInfo, so the task request and device-info upload pick up
            // the new deviceID.
            nodeInfo = new JsonObject();
            nodeInfo.add("udid", new JsonPrimitive(udid));
            nodeInfo.add("deviceID", new JsonPrimitive(deviceId));

            return true;
        }
    }


    /**
     * 上传设备信息
     */
    public void sendDeviceInfo() {
        final String serialNumber = deviceEntity.getSerialNumber();
        try {
            JsonObject deviceJson = deviceEntity.asJsonObject(nodeInfo, appVersion);
            if (deviceJson != null) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, deviceJson.toString());
                JsonObject dataObject = new JsonObject();
                dataObject.add("sessionKey", new JsonPrimitive(sessionKey));
                dataObject.add("deviceInfo", deviceJson);

                NBSMessageManager.addJsonMessage(this.deviceUpdateUrl, dataVer, dataObject);
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "deviceJson is null");
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * 请求任务
     */
    private boolean taskRequest(NBSDeviceEntity deviceEntity) {
        if (deviceEntity == null) {
            return false;
        }
        final String serialNumber = deviceEntity.getSerialNumber();
        if (!onRequestTask.compareAndSet(false, true)) {   // 不允许多次请求任务；在 try 之外返回，finally 不会复位另一请求的标志
            String msg = "已在请求任务";
            System.err.println(msg);
            NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
            return false;
        }
        try {

            // Device info is uploaded before every task request.
            sendDeviceInfo();

            JsonObject performance = new JsonObject();
            performance.add("signal", new JsonPrimitive(45));
            performance.add("dns", new JsonPrimitive("114.114.114.114"));
            performance.add("dnsTime", new JsonPrimitive(34));
            performance.add("delay", new JsonPrimitive(55));
            performance.add("packageLoss", new JsonPrimitive(0));
            performance.add("speed", new JsonPrimitive(3.2));
            performance.add("cpu", new JsonPrimitive(45.3));
            performance.add("mem", new JsonPrimitive(1200.3));
            performance.add("diskspace", new JsonPrimitive(90000.34));

            JsonObject lastTaskInfo = new JsonObject();
            lastTaskInfo.add("lastTaskFinished", new JsonPrimitive(1));
            lastTaskInfo.add("lastTaskUID", new JsonPrimitive(""));
            lastTaskInfo.add("wifi", new JsonPrimitive(384949));
            lastTaskInfo.add("cellular", new JsonPrimitive(39940004));

            JsonObject dataObject = new JsonObject();
            dataObject.add("sessionKey", new JsonPrimitive(sessionKey));
            dataObject.add("nodeInfo", nodeInfo);
            dataObject.add("performance", performance);
            dataObject.add("cachedApps", new JsonArray());// cachedApps
            dataObject.add("lastTaskInfo", lastTaskInfo);

            JsonObject nodeInfoMsg = new JsonObject();
            nodeInfoMsg.add("dataVer", new JsonPrimitive(dataVer));
            nodeInfoMsg.add("secLevel", new JsonPrimitive(secLevel));
            nodeInfoMsg.add("dataType", new JsonPrimitive(1));
            nodeInfoMsg.add("data", dataObject);

            String msg = "任务请求参数：" + nodeInfoMsg;
            System.err.println(msg);
            NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
            JsonObject response = NBSUtil.sendJsonObjectByPost(taskRequestUrl, nodeInfoMsg);
            msg = "任务请求响应结果：" + response;
            System.err.println(msg);
            NBSLoggerFormat.deviceLogInfo(serialNumber, msg);

            // 解析response
            if (response == null) {
                return false;
            }

            JsonElement resultElement = response.get("resultCode");
            if (resultElement == null) {
                return false;
            }

            int resultCode = resultElement.getAsInt();
            if (resultCode == 0) {
                // 解析任务
                NBSAutomatedTestCommandParser commandParser = new NBSAutomatedTestCommandParser();
                // Task URLs in the reply are resolved against appDataServerUrl from login, and the
                // parsed task is attached to this device's entity.
                commandParser.parseTaskInfo(response, appDataServerUrl, deviceEntity);

                return true;
            }

            return false;
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            String msg = "任务请求失败！";
            System.err.println(msg);
            NBSLoggerFormat.deviceLogError(serialNumber, msg);
            return false;
        } finally {
            onRequestTask.set(false);
        }
    }
}
