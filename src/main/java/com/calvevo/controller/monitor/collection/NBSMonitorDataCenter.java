/*
 * Collects per-device performance samples in memory and, when a device's monitoring stops, writes
 * them into a task directory, zips it and posts it to a data server. Samples arrive through
 * enrollMonitorData, which routes each object by runtime type into one queue of that device's
 * SingleDeviceDataHandler. initCenterForDevice must register the handler first, and stopCenter
 * removes it and triggers the upload. The static map keyed by serial number is the state shared
 * across devices. Each handler's queues are concurrent, so producers can keep adding while a drain
 * runs.
 */
package com.calvevo.controller.monitor.collection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.automatedtest.NBSTaskResult;
import com.calvevo.controller.communicate.NBSUtil;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.monitor.interation.activity.NBSActivityLoadData;
import com.calvevo.controller.monitor.interation.anr.NBSAnrData;
import com.calvevo.controller.monitor.interation.crash.NBSCrashData;
import com.calvevo.controller.monitor.interation.gc.NBSGcData;
import com.calvevo.controller.monitor.resource.battery.NBSPowerData;
import com.calvevo.controller.monitor.resource.cpu.NBSCpuData;
import com.calvevo.controller.monitor.resource.framerate.NBSFrameRateData;
import com.calvevo.controller.monitor.resource.memory.NBSMemoryData;
import com.calvevo.controller.monitor.resource.network.http.NBSHttpNetworkData;
import com.calvevo.controller.monitor.resource.network.tcp.NBSNetworkSnapshotData;
import com.calvevo.controller.monitor.resource.smoothness.NBSSmoothnessData;
import com.calvevo.controller.monitor.type.NBSDataType;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.util.StringUtil;

/**
 * @Description: 性能采集数据，均采集到MonitorDataCenter中；
 */
public final class NBSMonitorDataCenter {
	
    /**
     * 设备序列号对应的数据处理器map
     */
	private static Map<String, SingleDeviceDataHandler> deviceDataHandlerMap = new ConcurrentHashMap<>(10);
	
	/**
	 * 存储各项性能数据，包括资源使用和交互信息的各种数据
	 *
	 * @param data 一项性能信息,亦可为异常等信息
	 */
	@SuppressWarnings("unchecked")
	public static void enrollMonitorData(String serialNumber, NBSHarvestableObject data) {
		// A blank serial cannot key the handler map, so the sample is logged and dropped.
		if(StringUtil.isBlank(serialNumber)) {
			NBSLoggerFormat.error("serialNumber is blank");
			return;
		}
		if(data == null) {
			NBSLoggerFormat.deviceLogError(serialNumber,"data is null");
			return;
		}
		// Samples for a device with no registered handler, whether before initCenterForDevice or
		// after stopCenter, are logged and dropped; no handler is created here.
		SingleDeviceDataHandler handler = deviceDataHandlerMap.get(serialNumber);
		if(handler == null) {
			NBSLoggerFormat.deviceLogError(serialNumber,"MonitorDataCenter map does not contains this device: " + serialNumber);
			return;
		}
		// The instanceof chain takes the first matching branch, so an object that matches several
		// tested types goes to whichever is tested first. A type that matches no branch is ignored
		// without a log entry.
		if (data instanceof NBSCpuData) {
			handler.cpuDataQueue.add((NBSCpuData) data);
		} else if (data instanceof NBSMemoryData) {
			handler.memoryDataQueue.add((NBSMemoryData) data);
		} else if (data instanceof NBSPowerData) {
			handler.powerDataQueue.add((NBSPowerData) data);
		} else if (data instanceof NBSHttpNetworkData) {
			handler.httpNetworkData.add((NBSHttpNetworkData)data);
		} else if (data instanceof NBSNetworkSnapshotData) {
			handler.networkSnapshotDataQueue.add((NBSNetworkSnapshotData)data);
		} else if (data instanceof NBSActivityLoadData) {
			handler.activityLoadDataQueue.add((NBSActivityLoadData)data);
		} else if (data instanceof NBSCrashData) {
			handler.crashDataQueue.add((NBSCrashData)data);
		} else if (data instanceof NBSAnrData) {
			handler.anrDataQueue.add((NBSAnrData)data);
		} else if (data instanceof NBSGcData) {
			handler.gcDataQueue.add((NBSGcData)data);
		} else if (data instanceof NBSFrameRateData) {
			//帧率数据不做存储
		} else if (data instanceof NBSSmoothnessData) {
			handler.smoothnessDataQueue.add((NBSSmoothnessData)data);
		}
	}
	
	/**
	 * Adjusts the user CPU time of the queue head, which is the earliest-enrolled CPU sample still
	 * queued, not the latest one. Nothing happens when the queue is empty or the device has no
	 * handler.
	 */
	public static void updateCpuUserTime(String serialNumber, long cpuUserTime) {
		if(StringUtil.isBlank(serialNumber)) {
			NBSLoggerFormat.error("serialNumber is blank");
			return;
		}
		SingleDeviceDataHandler handler = deviceDataHandlerMap.get(serialNumber);
		if(handler == null) {
			NBSLoggerFormat.deviceLogError(serialNumber, "MonitorDataCenter map does not contains this devic: " + serialNumber);
			return;
		}
		if (handler.cpuDataQueue.size() > 0) {
			// The null check covers an upload draining the queue between the size check and this
			// peek.
			NBSCpuData cpuData = handler.cpuDataQueue.peek();
			if(cpuData != null) {
				cpuData.changeCpuUserTime(cpuUserTime);
			}
		}
	}
	
	/**
	 * 新建monitor data数据的处理器，并加入map
	 * @param deviceTaskInfo 设备任务信息
	 */
	public static void initCenterForDevice(NBSDeviceTaskInfo deviceTaskInfo) {
		final String serialNumber = deviceTaskInfo.serialNumber;
		NBSLoggerFormat.deviceLogInfo(deviceTaskInfo.serialNumber, "first init device data handler for " + serialNumber);
		// A second registration for the same serial keeps the existing handler and its queued
		// samples, and the new task info is ignored.
		if (deviceDataHandlerMap.containsKey(serialNumber)) {
			NBSLoggerFormat.deviceLogError(deviceTaskInfo.serialNumber, "Over! device map contains device: " + serialNumber);
			return;
		}
		final SingleDeviceDataHandler handler = new SingleDeviceDataHandler(deviceTaskInfo);
		deviceDataHandlerMap.put(serialNumber, handler);
	}

	/**
	 * 停止本次监控，并且上传监控数据数据
	 * @param serialNumber 设备序列号
	 */
	public static void stopCenter(String serialNumber, NBSTaskResult taskResult) {
		if (serialNumber == null) {
			return;
		}
		// The handler is removed before it is stopped, so a sample enrolled during the upload
		// finds no handler and is dropped instead of landing in queues that are about to be
		// cleared.
		final SingleDeviceDataHandler handler = deviceDataHandlerMap.remove(serialNumber);
		if(handler != null) {
			handler.stopHandler(taskResult);
		}
	}

	/**
	 * 内部数据处理类
	 */
	private static class SingleDeviceDataHandler {
		private final static int UPLOAD_INTERVAL = 60;//结果上传的间隔时间
		private Queue<NBSCpuData> cpuDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSMemoryData> memoryDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSPowerData> powerDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSHttpNetworkData> httpNetworkData = new ConcurrentLinkedQueue<>();
		private Queue<NBSNetworkSnapshotData> networkSnapshotDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSActivityLoadData> activityLoadDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSCrashData> crashDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSAnrData> anrDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSGcData> gcDataQueue = new ConcurrentLinkedQueue<>();
		private Queue<NBSSmoothnessData> smoothnessDataQueue = new ConcurrentLinkedQueue<>();
		/**
		 * Supplies the task id, package name, serial, device entity and command parser used for
		 * paths and the upload payload.
		 */
		private NBSDeviceTaskInfo taskInfo;
		private ScheduledExecutorService timerService = Executors.newScheduledThreadPool(1);

		SingleDeviceDataHandler(NBSDeviceTaskInfo taskInfo) {
			this.taskInfo = taskInfo;
		}

		/**
		 * The order matters. The summary upload drains the resource, page and crash queues, so the
		 * later crash and ANR drains and the clear calls only affect entries enrolled after those
		 * drains.
		 */
		void stopHandler(final NBSTaskResult taskResult) {
			//停止计时任务
			NBSSysUtils.shutDownExecutorServiceGracefully(timerService);
			uploadPeriod(taskResult);
			uploadDetailData(crashDataQueue, NBSDataType.CRASH);
			uploadDetailData(anrDataQueue, NBSDataType.ANR);
			cpuDataQueue.clear();
			memoryDataQueue.clear();
			powerDataQueue.clear();
			httpNetworkData.clear();
			networkSnapshotDataQueue.clear();
			activityLoadDataQueue.clear();
			crashDataQueue.clear();
			anrDataQueue.clear();
			gcDataQueue.clear();
			smoothnessDataQueue.clear();
		}

		private void uploadPeriod(final NBSTaskResult taskResult) {
			uploadMonitorData(taskResult);
			uploadDetailData(httpNetworkData, NBSDataType.NETWORK);
			uploadDetailData(gcDataQueue, NBSDataType.GC);
		}

		private <T extends NBSHarvestableObject> void uploadDetailData(Queue<T> queue, NBSDataType type) {
			//仅清空队列，转换结果未被上传
			convertQueueToArray(queue);
		}

		/**
		 * Polls until empty, so elements come out in FIFO order, each converted by its own
		 * asJsonObject. An element added concurrently while the loop runs is included.
		 */
		private <T extends NBSHarvestableObject> JsonArray convertQueueToArray(Queue<T> queue) {
			JsonArray jsonArray = new JsonArray();
			while (!queue.isEmpty()) {
				jsonArray.add(queue.poll().asJsonObject());
			}
			return jsonArray;
		}

		@SuppressWarnings({"unchecked", "ConstantConditions"})
		private void uploadMonitorData(NBSTaskResult taskResult) {
			// Thread info is read while cpuDataQueue still holds its samples. The next line drains
			// that queue, so swapping the two lines would hand getThreadInfo an empty queue.
			JsonArray threadInfoArray = NBSCpuData.getThreadInfo(cpuDataQueue);
			JsonArray cpuInfoArray = NBSCpuData.asJsonObject(convertMonitorData(cpuDataQueue));
			JsonArray memInfoArray = NBSMemoryData.asJsonObject(convertMonitorData(memoryDataQueue));
			JsonArray powerInfoArray = NBSPowerData.asJsonObject(convertMonitorData(powerDataQueue));
			JsonObject trafficInfoObject = NBSNetworkSnapshotData.asJsonObject(convertMonitorData(networkSnapshotDataQueue));
			JsonObject smoothnessInfoObject = NBSSmoothnessData.asJsonObject(convertMonitorData(smoothnessDataQueue));
			uploadToServer(cpuInfoArray, memInfoArray, powerInfoArray, trafficInfoObject, smoothnessInfoObject, threadInfoArray, taskResult);
		}

		/**
		 * Reads totalTraffic from the traffic summary as an int for the WiFi and cellular split.
		 * It reports that summary's totalData value under both totalTraffic and
		 * wifiDataPerSecondList.
		 */
		private JsonObject getPerformanceObject(JsonArray cpuInfoArray, JsonArray memInfoArray, JsonArray powerInfoArray,
												JsonObject trafficInfoObject, JsonObject smoothnessInfoObject,
												JsonArray threadInfoArray) {
			JsonObject performanceJson = new JsonObject();
			// Network status 1 counts all traffic as WiFi, and any other status moves it to the
			// cellular fields. With a total of 500 and status 1: wifi 500, cellular 0,
			// wifiTaskTotalData 500, cellularTaskTotalData 0. With status 0 the four values are 0,
			// 500, 0, 500.
			int totalData = trafficInfoObject.get("totalTraffic").getAsInt();
			int taskTotalData = totalData;
			int wifiData = taskTotalData;
			int cellularData = 0;
			int taskEmptyData = 0;
			if (taskInfo.deviceEntity.getNetworkStatus() != 1) {//网络状态不是WiFi的都归为数据网络流量
				wifiData = 0;
				cellularData = totalData;
				taskEmptyData = taskTotalData;
				taskTotalData = 0;
			}
			performanceJson.add("wifi", new JsonPrimitive(wifiData));
			performanceJson.add("cellular", new JsonPrimitive(cellularData));
			performanceJson.add("wifiTaskTotalData", new JsonPrimitive(taskTotalData));
			performanceJson.add("cellularTaskTotalData", new JsonPrimitive(taskEmptyData));
			performanceJson.add("cpu", cpuInfoArray);
			performanceJson.add("mem", memInfoArray);
			// These fields are copied by key from the smoothness and traffic summaries. A key
			// missing there yields null, which Gson's add stores as JsonNull.
			performanceJson.add("fps", smoothnessInfoObject.get("frameRate"));
			performanceJson.add("gpu", new JsonArray());
			performanceJson.add("uploadTraffic", trafficInfoObject.get("upstreamData"));
			performanceJson.add("downloadTraffic", trafficInfoObject.get("downstreamData"));
			performanceJson.add("totalTraffic", trafficInfoObject.get("totalData"));
			performanceJson.add("battery", powerInfoArray);
			performanceJson.add("threads", threadInfoArray);
			performanceJson.add("jank", smoothnessInfoObject.get("jank"));
			performanceJson.add("wifiDataPerSecondList", trafficInfoObject.get("totalData"));
			performanceJson.add("cellularDataPerSecondList", trafficInfoObject.get("emptyArray"));
			return performanceJson;
		}

		private void uploadToServer(JsonArray cpuInfoArray, JsonArray memInfoArray, JsonArray powerInfoArray,
									JsonObject trafficInfoObject, JsonObject smoothnessInfoObject,
									JsonArray threadInfoArray,
									NBSTaskResult taskResult) {
			// Builds ROOT/temp/tasks/<taskId>, holding an app.log created empty, a task.log with
			// the task result's log array, and <taskId>_task.json. For task id 42 the JSON goes to
			// .../tasks/42/42_task.json.
			final String taskId = taskInfo.taskId;
			final String taskDirPath = MessageFormat.format("{0}{1}temp{1}tasks{1}{2}", NBSDirConfig.ROOT, File.separator, taskId);
			NBSFileUtil.createDirectoryIfNotExists(taskDirPath);
			final String appLogFilePath = MessageFormat.format("{0}{1}app.log", taskDirPath, File.separator);
			final String taskLogFilePath = MessageFormat.format("{0}{1}task.log", taskDirPath, File.separator);
			final String taskFilePath = MessageFormat.format("{0}{1}{2}_task.json", taskDirPath, File.separator, taskId);
			NBSFileUtil.createFileIfNotExists(appLogFilePath);
			NBSFileUtil.writeToFile(taskLogFilePath, taskResult.getLogArray().toString());
			NBSFileUtil.createFileIfNotExists(taskFilePath);
			//将network目录下对应包名的数据复制到任务目录下
			getNetworkData(taskDirPath);

			// All queued crashes go into one file named after the first crash's occurrence time,
			// one description per line. The loop drains the queue, so stopHandler's later crash
			// drain sees only newer entries.
			if (crashDataQueue.size() > 0) {//将crash信息保存为文件
				String incidenceTime = crashDataQueue.peek().occurrenceTime;
				final String crashFilePath = MessageFormat.format("{0}{1}crash_{2}.log", taskDirPath, File.separator, incidenceTime);
				NBSFileUtil.createFileIfNotExists(crashFilePath);
				StringBuilder stringBuilder = new StringBuilder();
				while (!crashDataQueue.isEmpty()) {
					NBSCrashData crashData = crashDataQueue.poll();
					stringBuilder.append(crashData.description).append('\n');
				}
				NBSFileUtil.writeToFile(crashFilePath, stringBuilder.toString());
			}

			final NBSAutomatedTestCommandParser taskParser = taskInfo.taskCommandParser;
			final JsonObject paramObject = new JsonObject();
			// taskID carries the parser's integer id, while tpID carries the string task id used
			// for paths and the upload form.
			paramObject.add("taskID", new JsonPrimitive(taskParser.getTaskIdInt()));
			paramObject.add("tpID", new JsonPrimitive(taskInfo.taskId));
			paramObject.add("sContext", taskParser.getsContext());
			paramObject.add("nodeInfo", taskInfo.deviceEntity.getNodeInfo());
			paramObject.add("performance", getPerformanceObject(cpuInfoArray, memInfoArray, powerInfoArray, trafficInfoObject, smoothnessInfoObject, threadInfoArray));
			JsonObject pageInfo = new JsonObject();
			// Page-load samples are drained here, so each appears in only one payload.
			pageInfo.add("pageInfos", convertQueueToArray(activityLoadDataQueue));
			paramObject.add("pagePerformance", pageInfo);
			paramObject.add("result", taskResult.asJsonObject());
			NBSFileUtil.writeToFile(taskFilePath, paramObject.toString());
			// The archive is written next to the task directory rather than inside it, for example
			// .../tasks/42.zip.
			final String zipFilePath = taskDirPath + ".zip";
			NBSUtil.pack(taskDirPath, zipFilePath);//压缩为zip包
			String url = taskParser.getAppDataServerUrl();
			if (StringUtil.isBlank(url)) {//广播下发的任务没有数据中心地址，使用设备登录时得到的地址
				url = NBSDeviceContainerHandler.getAppDataServerUrl(taskInfo.serialNumber);
			}
			System.err.println("upload url: " + url);
			//执行文件上传
			if (uploadFilesByPost(url,taskId, 1, taskInfo.deviceEntity,zipFilePath,taskId+".zip")) {
				NBSFileUtil.deleteFile(zipFilePath);//上传成功后，删除压缩包
			}
		}

		/**
		 * 安卓版应用在设备上生成网络测试相关数据到 \sdcard\Android\data\$包名\files\TingYun\network\ 目录
		 *
		 * @param taskDirPath 当前任务原始数据文件所在路径
		 */
		private void getNetworkData(String taskDirPath) {
			// Counts pull attempts; the loop below stops at 30 or at the first attempt that yields
			// a file.
			int networkRetries = 0;
			String taskId = taskInfo.taskId;
			String packageName = taskInfo.packageName;
			// Index 1 appears twice, so the package name is both the app data folder and the last
			// path segment. Task 42 with package com.x gives
			// .../data/com.x/files/.../network/42/com.x.
			String devicePath = MessageFormat.format("/sdcard/Android/data/{1}/files/CalveVo/network/{0}/{1}", taskId, packageName);
			// Pulled files are staged under ROOT/temp/networkRoot/<taskId>, apart from the task
			// directory, and only the copy lands in the task directory.
			String localPath = MessageFormat.format("{0}{1}temp{1}networkRoot{1}{2}", NBSDirConfig.ROOT, File.separator, taskId);
			System.err.println("\u7f51\u7edc\u6570\u636e\u8def\u5f84\uff1a" + devicePath);
			NBSFileUtil.createEmptyDirectory(localPath);
			String targetPath = MessageFormat.format("{0}{1}network.json", taskDirPath, File.separator);
			// With the one-second pause before every attempt, the loop waits at least 30 seconds
			// in total before giving up when nothing arrives.
			do {
				//每次拉取前暂停一秒
				networkRetries++;
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					NBSLoggerFormat.error(e);
				}
				//第15次起改为从/sdcard/CalveVo/network目录拉取
				if (networkRetries == 15) {
					devicePath = MessageFormat.format("/sdcard/CalveVo/network/{0}/{1}", taskId, packageName);
				}
				try {
					runCommand("adb", "-s", taskInfo.serialNumber, "pull", devicePath, localPath);
					// The pulled folder is looked for at localPath/<package>. Only the first entry
					// returned by listFiles is copied to network.json, and listFiles gives no
					// ordering, so with several files the pick is not defined.
					File dir = new File(localPath + File.separator + packageName);
					File[] files = dir.listFiles();
					if (files != null && files.length > 0) {
						File file = files[0];
						if (file.exists()) {
							NBSFileUtil.copyFileAndRename(file.getAbsolutePath(), targetPath);
							break;
						}
					}
				} catch (Exception e) {
					NBSLoggerFormat.error(e);
				}
			} while (networkRetries < 30);//最多尝试30次

			NBSFileUtil.createFileIfNotExists(targetPath);//确保文件存在
		}

		/**
		 * Stderr is merged into stdout and read to the end before waitFor, so a command with a lot
		 * of output cannot stall on a full pipe. The exit status is not returned.
		 */
		private static void runCommand(String... command) throws IOException, InterruptedException {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (InputStream in = process.getInputStream()) {
				byte[] buffer = new byte[4096];
				while (in.read(buffer) != -1) {
					// 读取并丢弃命令输出
				}
			}
			process.waitFor();
		}

		/**
		 * Drains the queue into a raw List in FIFO order. The queue is empty afterwards, so each
		 * sample is reported once.
		 */
		private <T> List convertMonitorData(Queue<T> queue) {
			List<T> list = new ArrayList<>();
			while (!queue.isEmpty()) {
				list.add(queue.poll());
			}
			return list;
		}
		/* 将测试的结果上传*****************************************************************************************************************************/
		public boolean uploadFilesByPost(String url, String taskId, int taskType, NBSDeviceEntity deviceEntity, String filePath, String newFileName) {

			HttpClient httpClient = HttpClientBuilder.create().build();
			HttpPost httpPost = new HttpPost(url);

			File localFile = new File(filePath);

			FileBody fileBody;
			// With a non-empty task id the file part is sent under newFileName with a
			// form-urlencoded content type. Otherwise the local file name and the library's
			// default type are used.
			if (null != taskId && !taskId.isEmpty()) {
				fileBody = new FileBody(localFile, ContentType.APPLICATION_FORM_URLENCODED, newFileName);
			} else {
				fileBody = new FileBody(localFile);
			}

			// If building the form fails, the error is logged and the POST is still sent, with no
			// body attached.
			try {
				String deviceID = deviceEntity.getDeviceId();

				MultipartEntity multipartEntity = new MultipartEntity();

				multipartEntity.addPart("deviceID", new StringBody(deviceID));
				multipartEntity.addPart("tpID", new StringBody(taskId));
				multipartEntity.addPart("type", new StringBody(Integer.toString(taskType)));
				multipartEntity.addPart("dataVer", new StringBody(deviceEntity.getDataVer()));
				multipartEntity.addPart("secLevel", new StringBody(Integer.toString(deviceEntity.getSecLevel())));
				multipartEntity.addPart("dataType", new StringBody(Integer.toString(2)));
				multipartEntity.addPart("file", fileBody);
				httpPost.setEntity(multipartEntity);
			} catch (Exception e) {
				NBSLoggerFormat.error(e);
			}

			try {
				HttpResponse execResponse = httpClient.execute(httpPost);
				String responseString = EntityUtils.toString(execResponse.getEntity());
				System.err.println("\u6570\u636e\u4e0a\u62a5\u7ed3\u679c\uff1a" + responseString);
				// The response body is read and printed before the status is checked, and only
				// status 200 counts as success.
				return 200 == execResponse.getStatusLine().getStatusCode();
			} catch (Exception e) {
				String formatError = String.format("upload file fail, url: %s, filePath: %s, exception: %s", url, filePath, e.getMessage());
				NBSLoggerFormat.error(formatError);
				return false;
			}
		}
	}
}
