/*
 * Passes disconnects of the project's own websocket client type to NBSClientCollection, which
 * detaches it from the screen and log client maps; the Socket.IO overload has an empty body.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DisconnectListener;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.server.websocket.collection.NBSClientCollection;

public class NBSClientDisconnectListener implements DisconnectListener{

    @Override
    public void onDisconnect(SocketIOClient client) {

    }

    public void onDisconnect(NBSWebSocketClient client){
        NBSClientCollection.connectionClose(client);
    }
}
