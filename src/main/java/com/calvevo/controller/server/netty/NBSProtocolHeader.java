package com.calvevo.controller.server.netty;

/**
 * Desc: 协议头（6 字节：2 字节版本号 + 4 字节消息类型，其后是 4 字节消息体长度）
 */
public class NBSProtocolHeader {
	private short version;
	private int msgType;

	public NBSProtocolHeader(short version, int msgType) {
		this.version = version;
		this.msgType = msgType;
	}

	public short getVersion() {
		return version;
	}

	public int getMsgType() {
		return msgType;
	}
}
