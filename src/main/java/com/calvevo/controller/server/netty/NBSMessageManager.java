/*
 * Queues outbound messages as JSON strings and drains them on one background thread, handing each
 * entry that carries a url to NBSProtocolClient.sendMessage. Both add methods enqueue, then call
 * start if no worker is flagged as running. The worker sets isStart, drains the queue, clears the
 * flag, and resubmits itself if messages arrived in between. shutdown sets isShutdown first so
 * later adds return early, then clears the queue and stops the executor.
 */
package com.calvevo.controller.server.netty;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBSMessageManager {
	private static AtomicBoolean isStart = new AtomicBoolean(false);

	private static AtomicBoolean isShutdown= new AtomicBoolean(false);
	
	private static ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<String>();

	private static ExecutorService service = Executors.newSingleThreadExecutor();

	public static void addMessage(NBSProtocolType protocolType, String message) {
		if (isShutdown.get()) {
			return;
		}
		// Entry shape is {protocolType, message}; having no url key, the worker logs it and does
		// not send it.
		JsonObject object = new JsonObject();
		object.add("protocolType", new JsonPrimitive(protocolType.getNumber()));
		object.add("message", new JsonPrimitive(message));
		messageQueue.add(object.toString());
		if (protocolType == NBSProtocolType.PROVIDER_INIT) {
			System.err.println("add controller init message");
			if (messageQueue.isEmpty()) {
				System.err.println("messageQueue is empty after adding controller init message");
			} else {
				System.err.println("messageQueue is not empty after adding controller init message");
			}
		}
		// The check and the set inside the worker are not atomic, so two callers may both submit a
		// worker. The single-thread executor runs them in turn, and the second finds the queue
		// empty and only logs that.
		if (!isStart.get()) {
			start();
		}
	}

	public static void addJsonMessage(String url, String dataVer, JsonObject dataObject) {
		if (isShutdown.get()) {
			return;
		}
		// POST body: dataVer as given, secLevel 0, dataType 1, data the caller's object.
		JsonObject jsonObject = new JsonObject();
		jsonObject.add("dataVer", new JsonPrimitive(dataVer));
		jsonObject.add("secLevel", new JsonPrimitive(0));
		jsonObject.add("dataType", new JsonPrimitive(1));
		jsonObject.add("data", dataObject);
		// Outer wrapper keeps the target url beside the body so the worker can split them apart
		// again.
		JsonObject object = new JsonObject();
		object.add("url", new JsonPrimitive(url));
		object.add("jsonObject", jsonObject);
		System.err.println("update device url: " + url);
		System.err.println("device update请求参数: " + object);
		messageQueue.add(object.toString());
		if (!isStart.get()) {
			start();
		}
	}

	public static void start() {
		service.execute(() -> {
			isStart.set(true);
			if (messageQueue.isEmpty()) {
				System.err.println("queue is empty.");
				NBSLoggerFormat.error("queue is empty", true);
			}
			while (!messageQueue.isEmpty()) {
				String object = messageQueue.poll();
				if (null != object) {
					JsonParser parser = new JsonParser();
					// The cast holds because both add methods only enqueue serialized JsonObjects.
					JsonObject jsonObject = (JsonObject) parser.parse(object);
					// 只有带 url 的消息（addJsonMessage）才能发送给数据服务器
					if (!jsonObject.has("url")) {
						NBSLoggerFormat.error("message without url is not sent: " + object);
						continue;
					}
					String url = jsonObject.get("url").getAsString();
					JsonObject json = jsonObject.get("jsonObject").getAsJsonObject();
					NBSProtocolClient.sendMessage(url, json);
				} else {
					System.err.println("object is null");
				}
			}
			// The flag is cleared before the recheck, so an add at this moment either sees false
			// and starts its own worker or is caught by the check below.
			isStart.set(false);
			// 置位之前加入的消息没有启动新的worker，再发送一次
			if (!messageQueue.isEmpty() && !isShutdown.get()) {
				start();
			}
		});
	}

	public static void shutdown() {
		isShutdown.set(true);
		messageQueue.clear();
		NBSSysUtils.shutDownExecutorServiceGracefully(service);
	}
}
