/*
 * Turns press messages into NBSTouchEvent objects for the device named by serialNumber, and also
 * passes the coordinates to a manual test recorder when one is registered for that device. onData
 * parses raw text, and handleAction takes an already parsed object. Both need an event field whose
 * text splits on single spaces into exactly five tokens, with tokens 2 and 3 as x and y. The event
 * is queued through NBSDistributeManager before the recorder sees it.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.manualtest.NBSManualTestManager;
import com.calvevo.controller.server.bean.NBSTouchEvent;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.util.NBSLoggerFormat;

import org.apache.http.util.TextUtils;

public class NBSPressedEventListener implements DataListener<String> {

    @Override
    public void onData(SocketIOClient client, String data, AckRequest ackSender) throws Exception {

        if (data != null) {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = (JsonObject) parser.parse(data);
            // This is read before the event check so that the missing-event log names the device.
            String serialNumber = jsonObject.get("serialNumber").getAsString();

            if (!jsonObject.has("event")) {
                String message = String.format("jsonObject does not has 'event', jsonObject: %s",
                        jsonObject.toString());
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                return;
            }

            String eventStr = jsonObject.get("event").getAsString();

            // Null or empty event text ends the call silently.
            if (!TextUtils.isEmpty(eventStr)) {
                String[] tempArray = eventStr.split(" ");

                // For example, "a b 50 75 c" gives x=50 and y=75, while "50 75" has two tokens and
                // is dropped without a log. A non-numeric token at index 2 or 3 makes parseInt
                // throw.
                if (tempArray.length == 5) {
                    NBSTouchEvent event = new NBSTouchEvent();
                    event.addSerialNumber(serialNumber);
                    int x = Integer.parseInt(tempArray[2]);
                    int y = Integer.parseInt(tempArray[3]);
                    event.setX(x);
                    event.setY(y);
                    NBSDistributeManager.queueOperationEvent(serialNumber, event);
                    // Only devices with an entry in manualTestManagerMap record the press; other
                    // devices just get the queued event.
                    if (NBSManualTestManager.manualTestManagerMap.containsKey(serialNumber)) {
                        NBSManualTestManager manualTestManager = NBSManualTestManager.manualTestManagerMap.get(serialNumber);
                        manualTestManager.addAction(x, y);
                    }
                }
            }
        }
    }

    /**
     * Mirrors onData for an object parsed elsewhere; a null object is ignored.
     */
    public void handleAction(JsonObject jsonObject){
        if (jsonObject != null) {
            String serialNumber = jsonObject.get("serialNumber").getAsString();

            if (!jsonObject.has("event")) {
                String message = String.format("jsonObject does not has 'event', jsonObject: %s",
                        jsonObject.toString());
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                return;
            }

            String eventStr = jsonObject.get("event").getAsString();

            if (!TextUtils.isEmpty(eventStr)) {
                String[] tempArray = eventStr.split(" ");

                // Same five-token rule and coordinate positions as onData.
                if (tempArray.length == 5) {
                    NBSTouchEvent event = new NBSTouchEvent();
                    event.addSerialNumber(serialNumber);
                    int x = Integer.parseInt(tempArray[2]);
                    int y = Integer.parseInt(tempArray[3]);
                    event.setX(x);
                    event.setY(y);
                    NBSDistributeManager.queueOperationEvent(serialNumber, event);
                    if (NBSManualTestManager.manualTestManagerMap.containsKey(serialNumber)) {
                        NBSManualTestManager manualTestManager = NBSManualTestManager.manualTestManagerMap.get(serialNumber);
                        manualTestManager.addAction(x, y);
                    }
                }
            }
        }
    }
}
