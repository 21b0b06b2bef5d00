/*
 * Installs a per-ABI minitouch binary on an Android device, runs it through adb shell on a
 * background reader thread, and exposes it on a local TCP port through adb forward. install pushes
 * the binary and makes it executable. start and restart call startMinitouch, which blocks in
 * waitForMinitouchStart until the reader thread signals the shared output list after the "detected
 * on" banner. createMinitouchForward then maps a port to the device's localabstract:minitouch
 * socket, and the resulting entity is registered in NBSSocketCollection. When the output ends
 * while the device is online and the thread was not interrupted, the reader thread restarts
 * minitouch itself; stop interrupts that thread, destroys the process and unregisters the touch.
 */
package com.calvevo.controller.units.device.minitouch;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSDeviceErrorType;
import com.calvevo.controller.entity.NBSScreenTouchEntity;
import com.calvevo.controller.server.websocket.collection.NBSSocketCollection;
import com.calvevo.controller.units.device.base.NBSAbstractDeviceService;
import com.calvevo.controller.units.device.base.port.NBSTouchPortProvider;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NBSScreenTouchManager extends NBSAbstractDeviceService {

	/**
	 * Caps automatic restarts by the reader thread. The counter goes back to zero whenever a
	 * banner line is read, so only consecutive failures count toward the limit.
	 */
	private static int MAX_RESTART_MINITOUCH_COUNT = 3;
	/**
	 * Caps the recursive retries in createMinitouchForward. The counter resets on success and when
	 * retrying stops.
	 */
	private static int MAX_CREATE_FORWARD_ERROR_COUNT = 3;

	private static final String ANDROID_TMP_FOLDER = "/data/local/tmp/";
	private static final String MINITOUCH_START_COMMAND = "/data/local/tmp/";
	private static final String COMMAND_CHMOD = "chmod 777 %s";

	/**
	 * Takes width, height and contact count from the banner; for example "... (1079x1919 with 10
	 * contacts)" gives groups 1079, 1919 and 10.
	 */
	private final String regexBanner = ".*\\((\\d+)x(\\d+) with (\\d+) contacts\\)";

	private String minitouchFile = "";

	private String cpuAbi;
	private String serialNumber;
	private IDevice iDevice;
	private NBSDeviceEntity deviceEntity;
	private int apiLevel;

	private int createForwardErrorCount = 0;
	private int restartMinitouchCount = 0;

	private int maxX = 0;
	private int maxY = 0;
	private int maxContacts = 0;

	/**
	 * It is volatile because the reader thread writes it and stop reads it from another thread.
	 */
	private volatile Process minitouchProcess;

	public NBSScreenTouchManager(NBSDeviceEntity deviceEntity) {
		this.deviceEntity = deviceEntity;
		this.iDevice = deviceEntity.getIdevice();
		this.serialNumber = deviceEntity.getSerialNumber();
		this.cpuAbi = deviceEntity.getCpuAbi();
		this.apiLevel = deviceEntity.getAndroidVersion().getApiLevel();

		// API level 16 and above use "minitouch", lower levels use "minitouch-nopie". The same
		// name is used for the local vendor path and for the path on the device.
		if (apiLevel >= 16) {
			minitouchFile = "minitouch";
		} else {
			minitouchFile = "minitouch-nopie";
		}
	}

	/**
	 * 等待 minitouch 进程真的启动
	 */

	private static boolean waitForMinitouchStart(String serialNumber, List<String> minitouchOutput) {

		// Waits at most 10 seconds, and the reader thread's notifyAll after the banner ends the
		// wait early. If that notify comes before the wait begins, the full timeout runs, but the
		// list is already non-empty, so the check below still passes.
		synchronized (minitouchOutput) {
			try {
				minitouchOutput.wait(10000);
			} catch (Exception e) {
				NBSLoggerFormat.deviceLogError(serialNumber, e);
			}
		}

		// An empty list means minitouch printed no line at all within the timeout.
		if (minitouchOutput.isEmpty()) {
			NBSLoggerFormat.deviceLogError(serialNumber, "wait for minitouch start for a long time");
			return false;
		}
		/*
		 * 有返回内容，检查 minitouch 进程是否在运行
		 */
		String cmd = "";
		int count = 0;
		String[] command = null;
		// The pipe needs a shell, so this uses cmd with findstr on Windows and /bin/sh with grep
		// elsewhere.
		switch (NBSGlobals.OPERATING_SYSTEM) {
		case WINDOWS:
			cmd = String.format("adb -s %s shell ps | findstr minitouch", serialNumber);
			command = new String[] { "cmd", "/c", cmd };
			break;
		default:
			cmd = String.format("adb -s %s shell ps | grep minitouch", serialNumber);
			command = new String[] { "/bin/sh", "-c", cmd };
			break;
		}
		String output = NBSShellCommand.getCommandOutput(command);
		// Succeeds if the first ps output or one of the next two reruns mentions minitouch. There
		// is no delay between attempts.
		while (!output.contains("minitouch")) {
			output = NBSShellCommand.getCommandOutput(command);
			if (++count > 2) {
				// 无法启动 minitouch
				NBSLoggerFormat.deviceLogError(serialNumber, "cannot: start minitouch");
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces any touch already registered for this serial with a new NBSScreenTouch built from
	 * the entity, so the entity's touch entity must be set before this is called.
	 */
	public static void addMinitouchToMinitouchMap(NBSDeviceEntity deviceEntity) {
		String serialNumber = deviceEntity.getSerialNumber();
		if (NBSSocketCollection.hasMiniTouch(serialNumber)) {
			NBSSocketCollection.removeMiniTouch(serialNumber);
		}

		NBSScreenTouch touch = new NBSScreenTouch(deviceEntity);
		NBSSocketCollection.addMiniTouch(serialNumber, touch);
	}

	/**
	 * 上传 minitouch 到相应的手机端并执行赋权
	 */
	@Override
	public boolean install() {
		String binFolder = "vendor/minitouch/" + cpuAbi + "/";
		String binpath = binFolder + minitouchFile;

		if (!NBSFileUtil.isFileExist(binpath)) {
			NBSLoggerFormat.deviceLogError(serialNumber, "can not find minitouch binary");
			deviceEntity.addError(NBSDeviceErrorType.MINITOUCH_INSTALL_ERROR);
			return false;
		}

		CollectingOutputReceiver receiver = new CollectingOutputReceiver();

		try {
			iDevice.pushFile(binpath, ANDROID_TMP_FOLDER + minitouchFile);
		} catch (Exception e) {
			NBSLoggerFormat.deviceLogError(serialNumber, e);
			deviceEntity.addError(NBSDeviceErrorType.MINITOUCH_INSTALL_ERROR);
			return false;
		}

		try {
			// Makes the pushed file executable so the adb shell launch in startMinitouch can run
			// it.
			String command = String.format(COMMAND_CHMOD, ANDROID_TMP_FOLDER + minitouchFile);
			iDevice.executeShellCommand(command, receiver);
		} catch (Exception e) {
			NBSLoggerFormat.deviceLogError(serialNumber, e);
			deviceEntity.addError(NBSDeviceErrorType.MINITOUCH_INSTALL_ERROR);
			return false;
		}
		NBSLoggerFormat.deviceLogInfo(serialNumber, "minitouch installed successfully");
		return true;
	}

	/**
	 * 启动 minitouch
	 */
	@Override
	public boolean start() {
		// A null thread means minitouch was not confirmed running. The error is recorded, but
		// forwarding is still attempted, and start returns true either way.
		Thread thread = startMinitouch(minitouchFile);
		if (thread == null) {
			deviceEntity.addError(NBSDeviceErrorType.MINITOUCH_START_ERROR);
		}
		// If this returns -1, the entity is not updated and nothing is registered.
		int port = createMinitouchForward();
		if (port != -1) {
			// 执行成功
			NBSScreenTouchEntity minitouchEntity = new NBSScreenTouchEntity("127.0.0.1", port, thread);
			deviceEntity.setNbsScreenTouchEntity(minitouchEntity);
			addMinitouchToMinitouchMap(deviceEntity);
		}
		System.err.println("screen touch初始化完成！");
		return true;
	}

	@Override
	public boolean restart() {
		// Runs on the reader thread when output ends. Forwarding is attempted only if the new
		// process was confirmed running, and failure at either step returns false.
		Thread thread = startMinitouch(minitouchFile);
		if (thread != null) {
			// 执行成功
			int port = createMinitouchForward();
			if (port != -1) {
				// 执行成功
				NBSScreenTouchEntity minitouchEntity = new NBSScreenTouchEntity("127.0.0.1", port, thread);
				deviceEntity.setNbsScreenTouchEntity(minitouchEntity);
				addMinitouchToMinitouchMap(deviceEntity);
				return true;		
			}
		}
		return false;
	}

	/**
	 * 关闭对应的 touchcmd 线程和 minitouch 执行命令工具类
	 */
	@Override
	public boolean stop() {
		boolean result=false;
		// The interrupt is set before the process is destroyed so the reader thread sees the flag
		// when its read loop ends and exits without restarting. A missing entity or process lands
		// in the catch with result false, and the collection cleanup below still runs.
		try{
			// 此处关闭 touchcmd 线程
			deviceEntity.getNbsScreenTouchEntity().getTouchCmdThread().interrupt();
			// interrupt 不能唤醒阻塞的 readLine，结束 minitouch 进程使线程退出
			minitouchProcess.destroy();
			result=true;
		}catch (Exception e) {
			NBSLoggerFormat.deviceLogError(serialNumber, "close touch command thread exception, stackTrack: "+Arrays.toString(e.getStackTrace()));
			result=false;
		}
		if (NBSSocketCollection.getTouchContainsKey(serialNumber)) {
			NBSScreenTouch minitouch = NBSSocketCollection.getMiniTouch(serialNumber);
			if (minitouch != null){
				minitouch.close();
			}
			NBSSocketCollection.removeMiniTouch(serialNumber);
		}
		return result;
	}

	/**
	 * Starts the reader thread and blocks the caller in waitForMinitouchStart. Returns that
	 * thread, or null on timeout or failure; the thread keeps running in both cases.
	 */
	private Thread startMinitouch(String bin) {
		final String serialNumber = this.deviceEntity.getSerialNumber();
		List<String> minitouchOutput = new ArrayList<String>();
		Thread thread = new Thread(() -> {
			try {

				/*
				 * 先清除之前的 minitouch 相关的进程
				 */
				NBSAndroidDeviceUtil.killProcess(serialNumber, "minitouch");

				// Runs the binary through the host adb client. stderr is merged into stdout, so
				// the banner is seen on either stream.
				String[] command = { "adb", "-s", serialNumber, "shell", ANDROID_TMP_FOLDER + bin };
				NBSLoggerFormat.deviceLogInfo(serialNumber, "start minitouch command: "+Arrays.toString(command));

				ProcessBuilder processBuilder = new ProcessBuilder().command(command).redirectErrorStream(true);

				Process process = processBuilder.start();
				// Kept so stop can destroy the process to unblock readLine.
				minitouchProcess = process;

				InputStream inputStream = process.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

				String line;
				// Blocks until the process exits or its stream closes. Every line is kept for the
				// disconnect log and for the wait's empty check.
				while ((line = reader.readLine()) != null) {
					minitouchOutput.add(line);
					// 运行程序的输出（列表）是否包含 detected on 字样
					if (line.contains("detected on")) {
						try {
							// 记录最大点击区域
							Pattern regex = Pattern.compile(regexBanner);
							Matcher match = regex.matcher(line);
							if (match.find()) {
								maxX = Integer.parseInt(match.group(1));
								maxY = Integer.parseInt(match.group(2));
								maxContacts = Integer.parseInt(match.group(3));
								deviceEntity.minitouchMaxX = maxX;
								deviceEntity.minitouchMaxY = maxY;
							}
						} catch (Exception e) {
							NBSLoggerFormat.deviceLogError(serialNumber, e);
						}
						// notifyAll requires the list's monitor. The restart counter is reset here
						// because a banner proves the launch worked.
						synchronized (minitouchOutput) {
							restartMinitouchCount = 0;
							minitouchOutput.notifyAll();
						}
					}
				}
			} catch (Exception e) {
				NBSLoggerFormat.deviceLogError(serialNumber, e);
			}

			String msg = String.format(":minitouch disconnect, output: %s",
					Arrays.toString(minitouchOutput.toArray()));
			NBSLoggerFormat.deviceLogError(serialNumber, msg);
			// The restart runs on this same thread: it spawns a new reader thread, waits for it,
			// and then this thread ends.
			if (deviceEntity != null && deviceEntity.isOnline() && !Thread.currentThread().isInterrupted()) {

				// 设备在线且未被 stop，restart minitouch
				if (restartMinitouchCount < MAX_RESTART_MINITOUCH_COUNT) {
					restartMinitouchCount++;
					restart();
				} else {
					// 重启多次失败
					String message = String.format("fail to start minitouch, restart count: %d",
							restartMinitouchCount);
					NBSLoggerFormat.deviceLogError(serialNumber, message);
				}
			} else {
				// 下线了或被 stop，线程退出
				NBSLoggerFormat.deviceLogInfo(serialNumber, "device is offline");
			}
		}, "MinitouchManager Thread");
		/*
		 * 开启该线程
		 */
		thread.start();
		// 等待 minitouch start
		if (waitForMinitouchStart(serialNumber, minitouchOutput)) {
			return thread;
		}
		return null;
	}

	/**
	 * Removes the forward for the entity's previous port, then forwards a newly pulled port. If an
	 * exception is thrown, it recurses while the device is online, up to three more times, pulling
	 * a new port each time; it returns -1 when there is no entity or when the retries run out.
	 */
	private int createMinitouchForward() {
		if (deviceEntity == null) {
			return -1;
		}
		String serialNumber = deviceEntity.getSerialNumber();
		int port = NBSTouchPortProvider.pullPort();
		try {
			NBSScreenTouchEntity minitouchEntity = deviceEntity.getNbsScreenTouchEntity();
			if (minitouchEntity != null) {// remove
				int previousPort = minitouchEntity.getPort();
				try {
					String removeForwardCommand = String.format("adb -s %s forward --remove tcp:%d", serialNumber,
							previousPort);
					NBSShellCommand.getCommandOutput(removeForwardCommand);
				} catch (Exception e) {
					NBSLoggerFormat.deviceLogError(serialNumber, e);
				}
			}
			String createForwardCommand = String.format("adb -s %s forward tcp:%d localabstract:minitouch",
					serialNumber, port);
			NBSShellCommand.getCommandOutput(createForwardCommand);
			// Resetting on success lets later failures get the full retry count again.
			createForwardErrorCount = 0;
			return port;
		} catch (Exception e) {
			NBSLoggerFormat.deviceLogError(serialNumber, "minitouch createForward failed");
			NBSLoggerFormat.deviceLogError(serialNumber, e);
			if (deviceEntity.isOnline() && createForwardErrorCount < MAX_CREATE_FORWARD_ERROR_COUNT) {
				createForwardErrorCount++;
				return createMinitouchForward();
			} else {
				createForwardErrorCount = 0;
			}
		}
		return -1;
	}

}
