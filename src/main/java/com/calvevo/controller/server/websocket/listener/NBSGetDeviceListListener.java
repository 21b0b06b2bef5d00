/*
 * Answers a device-list request by sending the list back to the requesting client through
 * NBSDeviceWSSender. The payload is ignored, so any data, even null, gets the same reply.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.calvevo.controller.server.websocket.sender.NBSDeviceWSSender;

public class NBSGetDeviceListListener implements DataListener<String> {

    @Override
    public void onData(SocketIOClient client, String data, AckRequest ackRequest) throws Exception {
        NBSDeviceWSSender.sendDeviceList(client);
    }

}
