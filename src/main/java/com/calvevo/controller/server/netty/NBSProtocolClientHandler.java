/*
 * Handles inbound objects from the protocol server. A BROADCAST_TASK body goes to
 * NBSSysUtils.parseTaskEvent. KILL_YOURSELF stops the heartbeat, shuts down NBSMessageManager and
 * exits the JVM with status -1. Other types, and objects that are not NBSProtocolMsg, are only
 * printed.
 */
package com.calvevo.controller.server.netty;

import com.calvevo.controller.heartbeat.NBSHeartbeatClient;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Desc: 客户端协议消息的处理
 */
public class NBSProtocolClientHandler extends SimpleChannelInboundHandler<Object> {

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object obj) {
		Channel incoming = ctx.channel();
		System.out.println("Server->Client:" + incoming.remoteAddress() + obj.toString());
		if (obj instanceof NBSProtocolMsg) {
			NBSProtocolMsg msg = (NBSProtocolMsg) obj;
			NBSProtocolHeader protocolHeader = msg.getProtocolHeader();
			int type = protocolHeader.getMsgType();
			// An unknown number yields null, which matches neither branch below.
			NBSProtocolType protocolType = NBSProtocolType.getProtocolType(type);
			if (protocolType == NBSProtocolType.BROADCAST_TASK) {
				String jsonValue = msg.getBody();
				NBSLoggerFormat.info(String.format("jsonValue: %s", jsonValue));
				NBSSysUtils.parseTaskEvent(jsonValue);
			} else if (protocolType == NBSProtocolType.KILL_YOURSELF) {
				NBSHeartbeatClient.stopHeartbeat();
				// Queued messages are cleared here, not sent, before the JVM exits.
				NBSMessageManager.shutdown();
				NBSLoggerFormat.info("exit VM.");
				// exit VM
				System.exit(-1);
			}
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		// 重连
		NBSProtocolClient.connect();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {

	}
}
