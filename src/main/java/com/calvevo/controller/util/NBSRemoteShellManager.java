package com.calvevo.controller.util;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.MultiLineReceiver;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;

import java.util.concurrent.TimeUnit;

/**
 * 远程 shell：在设备上执行命令，并把输出逐行发送给 websocket 客户端，直到命令结束或客户端断开
 */
public class NBSRemoteShellManager {

    public static void executeRemoteShellCommand(NBSWebSocketClient client, String serialNumber, String command) {
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "remote shell: deviceEntity is null");
            return;
        }
        IDevice iDevice = deviceEntity.getIdevice();
        try {
            iDevice.executeShellCommand(command, new MultiLineReceiver() {
                @Override
                public void processNewLines(String[] lines) {
                    for (String line : lines) {
                        client.sendData(line);
                    }
                }

                @Override
                public boolean isCancelled() {
                    return client.isClosed();
                }
            }, 0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, "remote shell error: " + e);
        }
    }
}
