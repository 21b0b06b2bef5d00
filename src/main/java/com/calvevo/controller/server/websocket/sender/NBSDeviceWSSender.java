package com.calvevo.controller.server.websocket.sender;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.calvevo.controller.server.websocket.NBSWebsocketServer;

public class NBSDeviceWSSender {
	private static SocketIOServer server = NBSWebsocketServer.getServer();
	
	public static void sendDeviceList(SocketIOClient client) {
		client.sendEvent("device.device_list", deviceListToJson());
	}
	
	private static String deviceListToJson() {
		return null;
	}
}
