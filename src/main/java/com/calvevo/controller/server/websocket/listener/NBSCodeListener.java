/*
 * Forwards key events from web clients to the agent running for an Android device. Each request is
 * rewritten into a small JSON message of type "key" and queued on a shared daemon pool. The task
 * looks the device up, opens a fresh TCP connection to localhost at the device's agentLocalPort,
 * writes the message as UTF-8 and closes the connection. handleData and handleAction do the same
 * work, and handleData makes no use of its Socket.IO client. Nothing is read back from the agent.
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

public class NBSCodeListener extends NBSDeviceControlListener {

    /**
     * Daemon threads do not keep the JVM running; threads are named TextSenderThread-0,
     * TextSenderThread-1 and so on, the same pattern NBSCommandListener uses.
     */
    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("TextSenderThread-%d").setDaemon(true).build();
    /**
     * Static, so every instance shares one pool sized by getHalfCpuNumber, and extra tasks wait in
     * its queue. With more than one thread, two events for the same device can reach the agent in
     * a different order than they arrived.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(NBSGlobalConfig.getHalfCpuNumber(),threadFactory);

    void handleData(SocketIOClient client, JsonObject jsonObject) {
        final String serialNumber = jsonObject.get("serialNumber").getAsString();
        // For example, {serialNumber:'S1', type:'down', meta:1, value:'66'} becomes
        // {"type":"key","event":"down","meta":1,"keycode":"66"}. meta and value are optional, but
        // serialNumber and type must be present or the read throws on the caller's thread.
        String eventType = jsonObject.get("type").getAsString();
        JsonObject toProvider = new JsonObject();
        toProvider.add("type",new JsonPrimitive("key"));
        toProvider.add("event",new JsonPrimitive(eventType));
        if (jsonObject.has("meta")) {
            toProvider.add("meta", new JsonPrimitive(jsonObject.get("meta").getAsInt()));
        }
        if (jsonObject.has("value")) {
            toProvider.add("keycode", new JsonPrimitive(jsonObject.get("value").getAsString()));
        }
        // The device is looked up when the task runs, so a device removed while the task waited is
        // skipped silently, as is one without an IDevice.
        executorService.execute(()->{
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity!=null) {
                Socket socket = null;
                IDevice idevice = deviceEntity.getIdevice();
                if (idevice !=null){
                    OutputStream outputStream = null;
                    try {
                        // Each event gets its own connection, and no delimiter follows the
                        // message.
                        socket = new Socket("localhost", deviceEntity.agentLocalPort);
                        outputStream = socket.getOutputStream();
                        byte[] srtbyte = toProvider.toString().getBytes("UTF-8");
                        outputStream.write(srtbyte);
                    } catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber,e);
                    } finally {
                        // After flushing, the task waits 5 ms before closing the stream and
                        // socket; errors during this close are logged against the device.
                        try {
                            outputStream.flush();
                            Thread.sleep(5);
                            outputStream.close();
                            socket.close();
                        }catch (Exception e){
                            NBSLoggerFormat.deviceLogError(serialNumber,e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same as handleData, for callers without a Socket.IO client.
     */
    public void handleAction(JsonObject jsonObject){
        final String serialNumber = jsonObject.get("serialNumber").getAsString();
        String eventType = jsonObject.get("type").getAsString();
        JsonObject toProvider = new JsonObject();
        toProvider.add("type",new JsonPrimitive("key"));
        toProvider.add("event",new JsonPrimitive(eventType));
        if (jsonObject.has("meta")) {
            toProvider.add("meta", new JsonPrimitive(jsonObject.get("meta").getAsInt()));
        }
        if (jsonObject.has("value")) {
            toProvider.add("keycode", new JsonPrimitive(jsonObject.get("value").getAsString()));
        }
        executorService.execute(()->{
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity!=null) {
                Socket socket = null;
                IDevice idevice = deviceEntity.getIdevice();
                if (idevice !=null){
                    OutputStream outputStream = null;
                    try {
                        socket = new Socket("localhost", deviceEntity.agentLocalPort);
                        outputStream = socket.getOutputStream();
                        byte[] srtbyte = toProvider.toString().getBytes("UTF-8");
                        outputStream.write(srtbyte);
                    } catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber,e);
                    } finally {
                        try {
                            outputStream.flush();
                            Thread.sleep(5);
                            outputStream.close();
                            socket.close();
                        }catch (Exception e){
                            NBSLoggerFormat.deviceLogError(serialNumber,e);
                        }
                    }
                }
            }
        });

    }

}
