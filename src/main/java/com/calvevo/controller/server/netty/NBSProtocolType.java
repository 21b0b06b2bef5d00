/*
 * Message types with the integer each uses in protocol headers. A static map gives reverse lookup
 * from that integer.
 */
package com.calvevo.controller.server.netty;

import java.util.HashMap;
import java.util.Map;

/**
 * Desc: 协议类型
 */
public enum NBSProtocolType {
	PROVIDER_INIT(0), HEARTBEAT(1), DEVICE_ONLINE(2), DEVICE_OFFLINE(3), DEVICE_STATUS(
			4), BROADCAST_TASK(5), KILL_YOURSELF(6), TIME_CALIBRATION(7);

	/**
	 * Filled in the static block, which runs after all constants exist. getProtocolType returns
	 * null for any number outside 0 to 7.
	 */
	private static final Map<Integer, NBSProtocolType> map = new HashMap<>();
	static {
		for (NBSProtocolType protocolType : NBSProtocolType.values()) {
			map.put(protocolType.getNumber(), protocolType);
		}
	}

	private int number;

	NBSProtocolType(int number) {
		this.number = number;
	}

	public static NBSProtocolType getProtocolType(int number) {
		return map.get(number);
	}

	public int getNumber() {
		return number;
	}
}
