/*
 * Checks raw socket payloads for device-control events before subclasses see them. onData rejects
 * blank text, parses the rest as a JSON object, and requires a non-blank serialNumber; only then
 * does it call the handleData hook with the parsed object.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.util.NBSLoggerFormat;

import org.eclipse.jetty.util.StringUtil;

abstract class NBSDeviceControlListener implements DataListener<String> {

    public void onData(SocketIOClient socketIOClient, String data, AckRequest ackRequest) throws Exception {
        if (StringUtil.isBlank(data)){
            NBSLoggerFormat.error("DeviceControlListener--invalid key string!");
            return;
        }

        //获取操作对应的设备
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(data);
        // A missing key yields null, which the blank check below treats like an empty serial, so
        // both cases end the call after logging.
        String serialNumber = jsonObject.has("serialNumber") ? jsonObject.get("serialNumber").getAsString() : null;

        if (StringUtil.isBlank(serialNumber)){
            NBSLoggerFormat.error("DeviceControlListener--no assigned device found!");
            return;
        }
        handleData(socketIOClient, jsonObject);
    }

    /**
     * Does nothing here; subclasses in this package override it and can rely on serialNumber being
     * present and non-blank.
     */
    void handleData(SocketIOClient client, JsonObject jsonObject) {
    }

}
