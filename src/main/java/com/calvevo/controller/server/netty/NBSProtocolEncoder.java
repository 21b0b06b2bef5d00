package com.calvevo.controller.server.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

/**
 * Desc: 协议编码：协议头、消息体长度、UTF-8 消息体
 */
public class NBSProtocolEncoder extends MessageToByteEncoder<NBSProtocolMsg> {

	@Override
	protected void encode(ChannelHandlerContext ctx, NBSProtocolMsg msg, ByteBuf out) throws Exception {
		byte[] body = msg.getBody() == null ? new byte[0] : msg.getBody().getBytes(StandardCharsets.UTF_8);
		out.writeShort(msg.getProtocolHeader().getVersion());
		out.writeInt(msg.getProtocolHeader().getMsgType());
		out.writeInt(body.length);
		out.writeBytes(body);
	}
}
