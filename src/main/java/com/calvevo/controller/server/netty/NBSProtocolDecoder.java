package com.calvevo.controller.server.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Desc: 协议解码：按长度字段切出一帧，再解析为 NBSProtocolMsg
 */
public class NBSProtocolDecoder extends LengthFieldBasedFrameDecoder {

	public NBSProtocolDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength,
			int lengthAdjustment, int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (frame == null) {
			return null;
		}
		try {
			short version = frame.readShort();
			int msgType = frame.readInt();
			int length = frame.readInt();
			String body = frame.readCharSequence(length, StandardCharsets.UTF_8).toString();
			return new NBSProtocolMsg(new NBSProtocolHeader(version, msgType), body);
		} finally {
			frame.release();
		}
	}
}
