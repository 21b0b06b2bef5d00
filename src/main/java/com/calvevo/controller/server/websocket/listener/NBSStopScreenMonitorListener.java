/*
 * Receives Socket.IO data events whose payload is a device serial number string, along with the
 * sending client and an acknowledgement request.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;

public class NBSStopScreenMonitorListener implements DataListener<String> {

    @Override
    public void onData(SocketIOClient client, String serialNumber, AckRequest ackRequest) throws Exception {

    }

}
