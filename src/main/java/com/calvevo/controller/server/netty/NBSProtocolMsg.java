package com.calvevo.controller.server.netty;

/**
 * Desc: 协议消息：协议头 + JSON 消息体
 */
public class NBSProtocolMsg {
	private NBSProtocolHeader protocolHeader;
	private String body;

	public NBSProtocolMsg(NBSProtocolHeader protocolHeader, String body) {
		this.protocolHeader = protocolHeader;
		this.body = body;
	}

	public NBSProtocolHeader getProtocolHeader() {
		return protocolHeader;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "NBSProtocolMsg [msgType=" + protocolHeader.getMsgType() + ", body=" + body + "]";
	}
}
