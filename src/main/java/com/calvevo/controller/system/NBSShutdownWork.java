/*
 * Unless NBSAuthConfig.isContinueLockMain() is true, hands an offline notice to
 * NBSSystemWSSender.msg and then stops the socket.io server.
 */
package com.calvevo.controller.system;

import com.calvevo.controller.config.NBSAuthConfig;
import com.calvevo.controller.server.websocket.NBSWebsocketServer;
import com.calvevo.controller.server.websocket.sender.NBSSystemWSSender;

public class NBSShutdownWork implements Runnable {

	@Override
	public void run() {
		if(!NBSAuthConfig.isContinueLockMain()) {
			NBSSystemWSSender.msg("主控服务端系统已下线");
			// 平稳停止 socket.io 服务端，写出尚未发出的消息
			NBSWebsocketServer.getServer().stop();
		}
	}
}
