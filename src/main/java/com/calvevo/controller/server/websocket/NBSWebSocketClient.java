package com.calvevo.controller.server.websocket;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.server.websocket.collection.NBSClientCollection;
import com.calvevo.controller.server.websocket.listener.NBSAppOperationListener;
import com.calvevo.controller.server.websocket.listener.NBSClientDisconnectListener;
import com.calvevo.controller.server.websocket.listener.NBSCodeListener;
import com.calvevo.controller.server.websocket.listener.NBSCommandListener;
import com.calvevo.controller.server.websocket.listener.NBSDraggedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSOpenWebsiteListener;
import com.calvevo.controller.server.websocket.listener.NBSPressedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSReleasedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSScreenOperationListener;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener;
import com.calvevo.controller.server.websocket.listener.NBSStartShowActionLogListener;
import com.calvevo.controller.server.websocket.listener.NBSTextListener;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 连接任务平台下发的 websocket 地址，远程控制一台设备：
 * 发送屏幕帧、旋转和日志，收到的文本消息 {"action": 事件名, ...} 交给同名事件的监听器处理
 */
public class NBSWebSocketClient extends WebSocketClient {
    private static final NBSStartScreenMonitorListener startScreenMonitorListener = new NBSStartScreenMonitorListener();
    private static final NBSClientDisconnectListener clientDisconnectListener = new NBSClientDisconnectListener();
    private static final NBSPressedEventListener pressedEventListener = new NBSPressedEventListener();
    private static final NBSDraggedEventListener draggedEventListener = new NBSDraggedEventListener();
    private static final NBSReleasedEventListener releasedEventListener = new NBSReleasedEventListener();
    private static final NBSTextListener textListener = new NBSTextListener();
    private static final NBSCodeListener codeListener = new NBSCodeListener();
    private static final NBSCommandListener commandListener = new NBSCommandListener();
    private static final NBSOpenWebsiteListener openWebsiteListener = new NBSOpenWebsiteListener();
    private static final NBSScreenOperationListener screenOperationListener = new NBSScreenOperationListener();
    private static final NBSAppOperationListener appOperationListener = new NBSAppOperationListener();
    private static final NBSStartShowActionLogListener startShowActionLogListener = new NBSStartShowActionLogListener();

    private final String serialNumber;

    public NBSWebSocketClient(String url, String serialNumber, int width, int height) {
        super(URI.create(url));
        this.serialNumber = serialNumber;
        NBSLoggerFormat.deviceLogInfo(serialNumber, String.format("websocket client %s, screen %dx%d", url, width, height));
    }

    public void connectServer() {
        connect();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void disconnect() {
        close();
    }

    // 地址中带 pattern=WATCH 时为观看，否则为控制
    @Override
    public void onOpen(ServerHandshake handshake) {
        String query = getURI().getQuery();
        NBSClientCollection.Pattern pattern = query != null && query.contains("pattern=WATCH")
                ? NBSClientCollection.Pattern.WATCH : NBSClientCollection.Pattern.CONTROL;
        NBSLoggerFormat.deviceLogInfo(serialNumber, "websocket open, pattern: " + pattern);
        startScreenMonitorListener.onWebSocketConnect(this, pattern);
    }

    @Override
    public void onMessage(String message) {
        try {
            JsonObject jsonObject = new JsonParser().parse(message).getAsJsonObject();
            String action = jsonObject.get("action").getAsString();
            switch (action) {
                case "pressedEvent":
                    pressedEventListener.handleAction(jsonObject);
                    break;
                case "draggedEvent":
                    draggedEventListener.handleAction(jsonObject);
                    break;
                case "releasedEvent":
                    releasedEventListener.handleAction(jsonObject);
                    break;
                case "text":
                    textListener.handleAction(jsonObject);
                    break;
                case "code":
                    codeListener.handleAction(jsonObject);
                    break;
                case "command":
                    commandListener.handleAction(this, jsonObject);
                    break;
                case "openWebsite":
                    openWebsiteListener.handleAction(jsonObject);
                    break;
                case "screenOperation":
                    screenOperationListener.onData(null, message, null);
                    break;
                case "appOperation":
                    appOperationListener.handleAction(this, jsonObject);
                    break;
                case "startShowActionLog":
                    startShowActionLogListener.handleAction(this, serialNumber, jsonObject.get("type").getAsInt());
                    break;
                default:
                    NBSLoggerFormat.deviceLogError(serialNumber, "unknown websocket action: " + action);
                    break;
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, "invalid websocket message: " + message + ", " + e);
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        NBSLoggerFormat.deviceLogInfo(serialNumber, String.format("websocket closed, code: %d, reason: %s", code, reason));
        clientDisconnectListener.onDisconnect(this);
    }

    @Override
    public void onError(Exception e) {
        NBSLoggerFormat.deviceLogError(serialNumber, e);
    }

    public void sendData(byte[] data) {
        if (isOpen()) {
            send(data);
        }
    }

    public void sendData(String data) {
        if (isOpen()) {
            send(data);
        }
    }

    public void sendRotation(int rotation) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("rotation", new JsonPrimitive(rotation));
        sendData(jsonObject.toString());
    }

    public void sendLogCat(String logCat) {
        sendData(logCat);
    }
}
