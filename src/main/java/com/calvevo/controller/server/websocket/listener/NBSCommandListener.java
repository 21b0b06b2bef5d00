/*
 * Runs shell commands on an Android device for a web client, off the caller's thread on a
 * three-thread daemon pool. Without a "type" field, the command runs through ddmlib, and its full
 * output is sent to the client in one message and then written to the device log. With "type"
 * present, the work goes to NBSRemoteShellManager. Devices that are unknown or not online are
 * skipped without a reply, and handleData and handleAction share the same body.
 */
package com.calvevo.controller.server.websocket.listener;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSAdbUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSRemoteShellManager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NBSCommandListener extends NBSDeviceControlListener {

    /**
     * Thread names match NBSCodeListener's pool (TextSenderThread-N), so logs cannot tell the two
     * pools apart by name.
     */
    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("TextSenderThread-%d").setDaemon(true).build();
    /**
     * At most three commands run at once across all instances; a long-running command holds a
     * thread while later ones queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3,threadFactory);

    void handleData(NBSWebSocketClient client, JsonObject dataObject) {
        final String serialNumber = dataObject.get("serialNumber").getAsString();
        // Read before queuing, so a request missing serialNumber or command throws on the caller's
        // thread and nothing is queued.
        final String command = dataObject.get("command").getAsString();
        executorService.execute(()->{
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity!=null) {
                IDevice idevice = deviceEntity.getIdevice();
                if (NBSAdbUtil.deviceIsOnline(idevice)) {
                    // Only the field's presence matters; for example, {"type":""} still takes the
                    // remote-shell path.
                    if (!dataObject.has("type")) {
                        CollectingOutputReceiver receiver = new CollectingOutputReceiver();
                        try {
                            // Blocks this pool thread until the shell output is complete, then
                            // sends the output whole.
                            idevice.executeShellCommand(command, receiver);
                            client.sendData(receiver.getOutput());
                        } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
                            NBSLoggerFormat.deviceLogError(serialNumber, "执行命令发送异常: " + e);
                        }
                        receiver.flush();
                        NBSLoggerFormat.deviceLogInfo(serialNumber, receiver.getOutput());
                    } else {
                        NBSRemoteShellManager.executeRemoteShellCommand(client, serialNumber, command);
                    }
                }
            }
        });


    }

    /**
     * Public twin of handleData with the same behaviour.
     */
    public void handleAction(NBSWebSocketClient client,JsonObject dataObject){
        final String serialNumber = dataObject.get("serialNumber").getAsString();
        final String command = dataObject.get("command").getAsString();
        executorService.execute(()-> {
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                IDevice idevice = deviceEntity.getIdevice();
                if (NBSAdbUtil.deviceIsOnline(idevice)) {
                    if (!dataObject.has("type")) {
                        CollectingOutputReceiver receiver = new CollectingOutputReceiver();
                        try {
                            idevice.executeShellCommand(command, receiver);
                            client.sendData(receiver.getOutput());
                        } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
                            NBSLoggerFormat.deviceLogError(serialNumber, "执行命令发送异常: " + e);
                        }
                        receiver.flush();
                        NBSLoggerFormat.deviceLogInfo(serialNumber, receiver.getOutput());
                    } else {
                        NBSRemoteShellManager.executeRemoteShellCommand(client, serialNumber, command);
                    }
                }
            }
        });
    }


}
