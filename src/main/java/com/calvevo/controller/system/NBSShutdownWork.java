package com.calvevo.controller.system;

import com.calvevo.controller.config.NBSAuthConfig;
import com.calvevo.controller.server.websocket.sender.NBSSystemWSSender;

public class NBSShutdownWork implements Runnable {

	@Override
	public void run() {
		if(!NBSAuthConfig.isContinueLockMain()) {
			NBSSystemWSSender.msg("主控服务端系统已下线");
		}
	}
}
