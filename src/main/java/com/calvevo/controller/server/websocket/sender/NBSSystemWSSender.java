package com.calvevo.controller.server.websocket.sender;

import com.calvevo.controller.server.websocket.NBSWebsocketServer;

/**
 * 向所有 socket.io 客户端发送系统消息
 */
public class NBSSystemWSSender {

	public static void msg(String message) {
		NBSWebsocketServer.getServer().getBroadcastOperations().sendEvent("system.msg", message);
	}

	public static void error(String message) {
		NBSWebsocketServer.getServer().getBroadcastOperations().sendEvent("system.error", message);
	}
}
