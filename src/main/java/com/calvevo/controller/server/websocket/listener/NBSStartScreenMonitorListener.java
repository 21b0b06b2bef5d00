/*
 * Admits websocket clients to a device's screen stream and records them per serial number in the
 * static clientMap, as lists of client-plus-pattern entries. A CONTROL connection must pass the
 * availability check and be added to the remote-control map, or it is disconnected; once accepted
 * it joins the device's list, and screen image distribution and rotation monitoring are started. A
 * WATCH connection is accepted only while the device's screen capture is running, then joins the
 * list and has the last frame queued for it.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonArray;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.server.websocket.collection.NBSClientCollection;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.base.NBSOccupiedDeviceManager;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.units.device.minicap.NBSDeviceRotationMonitor;
import com.calvevo.controller.units.device.minicap.NBSScreenCap;
import com.calvevo.controller.units.device.minicap.NBSScreenCapManager;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NBSStartScreenMonitorListener implements DataListener<String> {

    /**
     * 连接客户端集合.
     * key : serialNumber
     * value: WebSocketClientInfo等用户连接的List
     */
    public static Map<String, List<WebSocketClientInfo>> clientMap = new ConcurrentHashMap<>();

    private static void startScreenMonitor(String serialNumber) {
        // A false result is only logged; the rotation monitor is still added, so every accepted
        // CONTROL connection goes through both calls.
        if (!NBSDistributeManager.addScreenImageDistribute(serialNumber, true)) {
            NBSLoggerFormat.deviceLogError(serialNumber, "the screen image distribute already exists");
        }
        NBSDeviceRotationMonitor.addRotationMonitorForDevice(serialNumber, true);
    }

    @Override
    public void onData(SocketIOClient client, String serialNumber, AckRequest ackRequest) throws Exception {

    }

    /**
     * Every exception raised here is caught and logged, so the caller learns of a rejection only
     * through the disconnect.
     */
    public void onWebSocketConnect(NBSWebSocketClient client, NBSClientCollection.Pattern pattern) {
        try {
            String serialNumber = client.getSerialNumber();
            if (pattern == NBSClientCollection.Pattern.CONTROL) {
                if (!NBSOccupiedDeviceManager.isAvailable(serialNumber)) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "the device is not available");
                    client.disconnect();
                    return;
                }

                // The current time in milliseconds is passed with the serial number; a false
                // result drops the client before it is put into clientMap.
                if (!NBSOccupiedDeviceManager.addToRemoteControlMap(System.currentTimeMillis(), serialNumber)) {
                    client.disconnect();
                    return;
                }

                // 当已经有人在监控该 Minicap，放入到集合中
                if (clientMap.containsKey(serialNumber)) {
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "the clientMap contains key: " + serialNumber);
                    // Appending to an existing list lets several clients share one device; the
                    // same client connecting twice is listed twice.
                    List<WebSocketClientInfo> list = clientMap.get(serialNumber);
                    list.add(new WebSocketClientInfo(client, NBSClientCollection.Pattern.CONTROL));
                } else {
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "the clientMap does not contain key: " + serialNumber);
                    List<WebSocketClientInfo> list = new ArrayList<>();
                    list.add(new WebSocketClientInfo(client, NBSClientCollection.Pattern.CONTROL));
                    clientMap.put(serialNumber, list);
                }

                startScreenMonitor(serialNumber);
            } else if (pattern == NBSClientCollection.Pattern.WATCH) {
                NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
                // A serial number with no entry in minicapMap makes this call throw, which the
                // outer catch logs without disconnecting the client.
                if (minicap.isMinicapRunning()) {
                    addToClientMap(client, serialNumber, pattern);
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "the minicap is not running already");
                    client.disconnect();
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
    }

    /**
     * Only the WATCH branch calls this, so the hard-coded WATCH for an existing list and the
     * pattern argument for a new list give the same value.
     */
    private void addToClientMap(NBSWebSocketClient client, String serialNumber, NBSClientCollection.Pattern pattern) {
        try {
            if (clientMap.containsKey(serialNumber)) {
                List<WebSocketClientInfo> list = clientMap.get(serialNumber);
                list.add(new WebSocketClientInfo(client, NBSClientCollection.Pattern.WATCH));
            } else {
                List<WebSocketClientInfo> list = new ArrayList<>();
                list.add(new WebSocketClientInfo(client, pattern));
                clientMap.put(serialNumber, list);
            }

            // Passes false where the CONTROL path passes true, and its boolean result is ignored
            // here.
            NBSDistributeManager.addScreenImageDistribute(serialNumber, false);
            // 立刻返回上一帧
            NBSDistributeManager.queueLastImageData(serialNumber);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Pairs a connected websocket client with the pattern it joined under; as a non-static inner
     * class, each instance also refers to the listener that created it.
     */
    public class WebSocketClientInfo {
        public NBSWebSocketClient webSocketClient;

        public NBSClientCollection.Pattern pattern;

        public WebSocketClientInfo(NBSWebSocketClient webSocketClient, NBSClientCollection.Pattern pattern) {
            this.webSocketClient = webSocketClient;
            this.pattern = pattern;
        }
    }

    /**
     * Copies each resolution string of the registered device, in order, into a new JsonArray; for
     * an unknown serial number it only logs an error.
     */
    private void sendResolutions(NBSWebSocketClient client, String serialNumber) {
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity != null) {
            String[] resolutions = deviceEntity.getResolutions();
            JsonArray array = new JsonArray();
            for (String resolution : resolutions) {
                array.add(resolution);
            }
        } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
        }
    }
}
