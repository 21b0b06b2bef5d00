/*
 * Keeps a Netty TCP connection to the protocol server and separately passes JSON to
 * NBSUtil.sendJsonObjectByPost for NBSMessageManager. connect submits a new instance to a
 * single-thread executor, and run builds the event loop and pipeline and blocks until connected.
 * On failure it shuts that loop down, sleeps with a doubling back-off and calls connect again.
 * NBSProtocolClientHandler also calls connect when the channel goes inactive.
 */
package com.calvevo.controller.server.netty;

import com.google.gson.JsonObject;
import com.calvevo.controller.communicate.NBSUtil;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.util.NBSLoggerFormat;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Desc: 协议客户端
 */
public final class NBSProtocolClient implements Runnable {
	/**
	 * 1048576 bytes is 1 MiB, the largest frame the decoder accepts.
	 */
	private static final int MAX_FRAME_LENGTH = 1048576;
	private static final int LENGTH_FIELD_LENGTH = 4;
	private static final int LENGTH_FIELD_OFFSET = 6;
	private static final int LENGTH_ADJUSTMENT = 0;
	private static final int INITIAL_BYTES_TO_STRIP = 0;
	private static final int MAX_WAIT_CONNECT_TIME = 30;
	// 消息最大发送次数
	private static final int MAX_SEND_MESSAGE_ERROR_COUNT = 3;
	/**
	 * Back-off in seconds, shared by every retry and not reset here after a successful connect.
	 */
	private static int await_time = 1;
	private static EventLoopGroup eventLoopGroup = null;

	private static ExecutorService executorService = Executors.newSingleThreadExecutor();

	private NBSProtocolClient() {
	}

	public static void connect() {
		executorService.execute(new NBSProtocolClient());
	}

	/**
	 * Runs on NBSMessageManager's worker thread. Errors are logged and swallowed so one failed
	 * post does not stop the drain loop.
	 */
	static void sendMessage(String url, JsonObject jsonObject) {
		try {
			JsonObject response = NBSUtil.sendJsonObjectByPost(url, jsonObject);
			System.err.println("device update响应结果: " + response);
		} catch (Exception e) {
			NBSLoggerFormat.error("fail to send message to data server");
			NBSLoggerFormat.error(e);
		}
	}

	private static void shutdown() {
		eventLoopGroup.shutdownGracefully();
		eventLoopGroup = null;
	}

	@Override
	public void run() {
		init();
	}

	private void demons() {
		try {
			Thread.sleep(await_time * 1000);
		} catch (InterruptedException e) {
			NBSLoggerFormat.error("protocol client await interrupt!");
		}

		// Sleeps go 1, 2, 4, 8, 16, 32 seconds, then stay at 32, because doubling stops once the
		// value reaches 30.
		if (await_time < MAX_WAIT_CONNECT_TIME) {
			await_time = await_time * 2;
		}

		NBSLoggerFormat.info("start protocol client demons! await time:" + await_time);
		// Resubmits to the single-thread executor, so the next attempt runs after this run returns
		// instead of nesting deeper.
		connect();
	}

	private void init() {
		// Each attempt creates a fresh group and overwrites the static field.
		eventLoopGroup = new NioEventLoopGroup();
		Bootstrap bootstrap = new Bootstrap();
		try {
			bootstrap.group(eventLoopGroup);
			bootstrap.channel(NioSocketChannel.class);
			bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
			bootstrap.handler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					ch.pipeline().addLast("decoder", new NBSProtocolDecoder(MAX_FRAME_LENGTH, LENGTH_FIELD_OFFSET,
							LENGTH_FIELD_LENGTH, LENGTH_ADJUSTMENT, INITIAL_BYTES_TO_STRIP));
					ch.pipeline().addLast("encoder", new NBSProtocolEncoder());
					ch.pipeline().addLast(new NBSProtocolClientHandler());
				}
			});
			// sync blocks the executor thread until the connect succeeds or throws.
			bootstrap.connect(NBSGlobalConfig.PROTOCOL_SERVER_IP, NBSGlobalConfig.PROTOCOL_SERVER_PORT).sync();
			NBSLoggerFormat.info("protocol client connected");

		} catch (Exception e) {
			NBSLoggerFormat.error("connect protocol server exception!" + e.getMessage());
			// Releases the failed attempt's threads before scheduling the next attempt.
			eventLoopGroup.shutdownGracefully();
			demons();
		}
	}

}
