/*
 * Applies a resolution change requested over a Socket.IO device-control channel. handleData looks
 * up the device by serial number and hands the work to a new thread. handle stores the requested
 * width and height on the device entity. onResolutionChange then restarts or starts the
 * screen-capture server for that device.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonObject;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.minicap.NBSScreenCap;
import com.calvevo.controller.units.device.minicap.NBSScreenCapManager;
import com.calvevo.controller.util.NBSLoggerFormat;

public class NBSScreenOperationListener extends NBSDeviceControlListener {

    /**
     * Static and synchronized on the class, so resolution changes for every device run one at a
     * time; a running capture is restarted from the entity, and a stopped one is started by serial
     * number.
     */
    public static synchronized void onResolutionChange(String serialNumber) {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "onResolutionChange");
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (deviceEntity == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
            return;
        }
        NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
        if (minicap.isMinicapRunning()) {
            NBSScreenCap.restartMinicapServer(deviceEntity);
        } else {
            NBSScreenCap.startMinicapServer(serialNumber);
        }
    }

    private enum CommandType {
        CHANGE_RESOLUTION
    }

    @Override
    void handleData(SocketIOClient client, JsonObject dataObject) {
        // Requests for serial numbers with no registered device are dropped without a reply;
        // accepted ones run on a fresh thread so this method returns at once.
        String serialNumber = dataObject.get("serialNumber").getAsString();
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (null != deviceEntity) {
            new Thread(() -> handle(client, dataObject, deviceEntity)).start();
        }
    }

    private void handle(SocketIOClient client, JsonObject jsonObject, NBSDeviceEntity deviceEntity) {
        String serialNumber = deviceEntity.getSerialNumber();
        // commandType is read as an enum ordinal: 0 selects CHANGE_RESOLUTION, and any other
        // number throws ArrayIndexOutOfBoundsException on the worker thread.
        CommandType commandType = CommandType.values()[jsonObject.get("commandType").getAsInt()];
        switch (commandType) {
            case CHANGE_RESOLUTION:
                int width = jsonObject.get("width").getAsInt();
                int height = jsonObject.get("height").getAsInt();
                deviceEntity.setVirtualScreenWidth(width);
                deviceEntity.setVirtualScreenHeight(height);
                onResolutionChange(serialNumber);
                break;
            default:
                break;
        }
    }
}
