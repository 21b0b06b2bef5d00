/*
 * Logs each Socket.IO connection with its session id and remote address; the client is not
 * registered anywhere, so connecting only produces a log line.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.ConnectListener;
import com.calvevo.controller.util.NBSLoggerFormat;

public class NBSClientConnectListener implements ConnectListener{

    @Override
    public void onConnect(SocketIOClient client) {
        NBSLoggerFormat.info("websocket client connect:" + client.getSessionId() + " IP:" + client.getRemoteAddress());
    }

}
