/*
 * Queues an NBSReleasedEvent, which carries only the serial number, when a release message's event
 * text splits on single spaces into exactly two tokens. handleData gets its object after the base
 * class checks, while handleAction takes one directly without them.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonObject;
import com.calvevo.controller.server.bean.NBSReleasedEvent;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;

public class NBSReleasedEventListener extends NBSDeviceControlListener {

    void handleData(SocketIOClient client, JsonObject jsonObject) {
        String serialNumber = jsonObject.get("serialNumber").getAsString();
        // The payload must carry an event field; its text is only counted in tokens, and no token
        // is read.
        String eventStr = jsonObject.get("event").getAsString();
        NBSReleasedEvent event = new NBSReleasedEvent();
        event.addSerialNumber(serialNumber);
        String[] tempArrary = eventStr.split(" ");
        // For example, "a b" queues the event, while "a" or "a b c" drops it without a log.
        if(tempArrary.length == 2)
            NBSDistributeManager.queueOperationEvent(serialNumber, event);
    }

    public void handleAction(JsonObject jsonObject){
        String serialNumber = jsonObject.get("serialNumber").getAsString();
        String eventStr = jsonObject.get("event").getAsString();
        NBSReleasedEvent event = new NBSReleasedEvent();
        event.addSerialNumber(serialNumber);
        String[] tempArrary = eventStr.split(" ");
        if(tempArrary.length == 2)
            NBSDistributeManager.queueOperationEvent(serialNumber, event);
    }
}
