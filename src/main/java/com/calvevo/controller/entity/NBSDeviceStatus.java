/*
 * Defines the device status codes and a helper that builds a status message for one device serial
 * number. The helper resolves the data server address and builds a JSON object of type 1 holding
 * the serial number, the status code and the global MAC address. For ERROR it also attaches that
 * device's error array. It then logs whether the device is occupied or available. Any exception,
 * including a failed address lookup, is caught and logged as a data server disconnection, so
 * callers never see it.
 */
package com.calvevo.controller.entity;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.net.InetAddress;

/**
 * 设备状态枚举
 * 
 */
public enum NBSDeviceStatus {

    OCCUPIED(2), // 控制状态
    RELEASE(3), // 空闲
    ERROR(4), // 设备错误
    WAIT(5);          

    private final int number;

    private NBSDeviceStatus(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
    public static void sendDeviceStatusMessage(String serialNumber, NBSDeviceStatus nbsDeviceStatus){
        try {
        	// getByName throws UnknownHostException when the configured IP cannot be resolved,
        	// which goes straight to the catch block before any JSON is built.
        	InetAddress addr = InetAddress.getByName(NBSGlobalConfig.DATA_SERVER_IP);
            JsonObject jo = new JsonObject();
            String address = NBSGlobals.LOCAL_INET_ADDRESS.getHostAddress();
            jo.add("type", new JsonPrimitive(1));
            jo.add("serialNumber", new JsonPrimitive(serialNumber));
            // Sends the enum's own number, not its ordinal: ERROR gives 4, while its ordinal is 2.
            jo.add("status", new JsonPrimitive(nbsDeviceStatus.getNumber()));
            jo.add("macAddress", new JsonPrimitive(NBSGlobals.MAC_ADDRESS));

            if(nbsDeviceStatus == NBSDeviceStatus.ERROR){
                // Only ERROR looks up the device. If it is not in the container, the object has no
                // errors field and the miss is logged.
                NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (deviceEntity != null) {
                    jo.add("errors", deviceEntity.getErrorJsonArray());
                } else {
                	NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
                }
            }

            // Every status other than OCCUPIED, including ERROR and WAIT, is logged as available.
            if(nbsDeviceStatus == NBSDeviceStatus.OCCUPIED){
            	NBSLoggerFormat.deviceLogInfo(serialNumber, "device is occupied");
            }else{
            	NBSLoggerFormat.deviceLogInfo(serialNumber, "device is available");
            }
        } catch (Exception e) {
            String msg = String.format("sendDeviceStatusMessage fail, exception: %s", e.getMessage());
            NBSLoggerFormat.deviceLogError(serialNumber, msg);
            msg = "data server is disconnected";
            NBSLoggerFormat.deviceLogError(serialNumber, msg);
        }
    }
}
