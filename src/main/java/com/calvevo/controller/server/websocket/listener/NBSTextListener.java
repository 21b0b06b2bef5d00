/*
 * Forwards text typed by a client to an agent on the device over a local TCP connection.
 * handleData and handleAction both read serialNumber and value from the JSON, wrap the text as
 * {"type":"input","value":...} and queue the send on a shared fixed pool of daemon threads, so the
 * caller never waits on the socket. Each task opens a new socket to localhost at the device's
 * agentLocalPort, writes the JSON as UTF-8 bytes and closes the connection.
 */
package com.calvevo.controller.server.websocket.listener;

import com.android.ddmlib.IDevice;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.util.TextUtils;

/**
 * customer input text listener
 */

public class NBSTextListener extends NBSDeviceControlListener {

    /**
     * Daemon threads named TextSenderThread-0, TextSenderThread-1 and so on do not keep the JVM
     * running at shutdown.
     */
    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("TextSenderThread-%d").setDaemon(true).build();

    /**
     * The pool size is half the CPU count from NBSGlobalConfig; when every thread is busy, further
     * sends wait in the pool's unbounded queue.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(NBSGlobalConfig.getHalfCpuNumber(), threadFactory);

    void handleData(SocketIOClient client, JsonObject jsonObject) {
        // Gson returns null for a missing member, so a request without serialNumber or value
        // throws NullPointerException here, before anything is queued.
        String serialNumber = jsonObject.get("serialNumber").getAsString();
        String inputText = jsonObject.get("value").getAsString();

        JsonObject toAgent = new JsonObject();
        toAgent.add("type", new JsonPrimitive("input"));
        toAgent.add("value", new JsonPrimitive(inputText));
        // Null or zero-length text is dropped after the JSON is built; text "ab" would otherwise
        // become the payload {"type":"input","value":"ab"}.
        if (TextUtils.isEmpty(inputText)) {
            return;
        }
        executorService.execute(() -> {
            // The device is looked up when the task runs, not when the request arrives; an unknown
            // device, or one with no IDevice, produces no send and no log.
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                Socket socket = null;
                IDevice idevice = deviceEntity.getIdevice();
                if (null != idevice) {
                    OutputStream outputStream = null;
                    try {
                        socket = new Socket("localhost", deviceEntity.agentLocalPort);
                        outputStream = socket.getOutputStream();
                        // UTF-8 makes non-ASCII text longer in bytes than in characters; for
                        // example, "é" becomes two bytes.
                        byte[] srtbyte = toAgent.toString().getBytes("UTF-8");
                        outputStream.write(srtbyte);
                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(serialNumber, "IO 异常: " + e.toString());
                    } finally {
                        try {
                            if (outputStream != null) {
                                // The flush, the 5 ms pause and the close happen only if the
                                // stream was opened; a failed connect leaves both the stream and
                                // the socket null, and only the exception above is logged.
                                outputStream.flush();
                                Thread.sleep(5);
                                outputStream.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception e) {
                            NBSLoggerFormat.deviceLogError(serialNumber, "socket 关闭出错: " + e.toString());
                        }
                    }

                }
            }
        });
    }


    /**
     * Same flow as handleData, for callers that have only the JSON object and no Socket.IO client.
     */
    public void handleAction(JsonObject jsonObject) {
        String serialNumber = jsonObject.get("serialNumber").getAsString();
        String inputText = jsonObject.get("value").getAsString();

        JsonObject toAgent = new JsonObject();
        toAgent.add("type", new JsonPrimitive("input"));
        toAgent.add("value", new JsonPrimitive(inputText));
        if (TextUtils.isEmpty(inputText)) {
            return;
        }
        executorService.execute(() -> {
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                Socket socket = null;
                IDevice idevice = deviceEntity.getIdevice();
                if (null != idevice) {
                    OutputStream outputStream = null;
                    try {
                        socket = new Socket("localhost", deviceEntity.agentLocalPort);
                        outputStream = socket.getOutputStream();
                        byte[] srtbyte = toAgent.toString().getBytes("UTF-8");
                        outputStream.write(srtbyte);
                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(serialNumber, "IO 异常: " + e.toString());
                    } finally {
                        try {
                            if (outputStream != null) {
                                outputStream.flush();
                                Thread.sleep(5);
                                outputStream.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (Exception e) {
                            NBSLoggerFormat.deviceLogError(serialNumber, "socket 关闭出错: " + e.toString());
                        }
                    }

                }
            }
        });
    }
}
