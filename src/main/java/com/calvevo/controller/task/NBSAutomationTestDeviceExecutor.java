/*
 * Runs the automated test for one device of one task on its own single worker thread.
 * startAutomationTest queues execute, which waits for room in the occupied-devices map and for the
 * device to become available. It then marks the device RUNNING, starts the servers through
 * NBSAutomatedTestManager and runs the mode script, and once the manager's startTask flag is set
 * it initialises monitoring. Release and offline callbacks wake the waits. Failure paths report
 * through deviceTaskFinish to NBSAutomationTestTaskExecutor, which calls stopDeviceExecutor to
 * unregister listeners and tear down the manager and monitoring.
 */
package com.calvevo.controller.task;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.automatedtest.NBSAutomatedTestManager;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.monitor.collection.NBSMonitorDataHarvestCenter;
import com.calvevo.controller.monitor.type.NBSStartupType;
import com.calvevo.controller.units.device.base.INBSDeviceConnectListener;
import com.calvevo.controller.units.device.base.INBSDeviceUsingStatusListener;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.base.NBSOccupiedDeviceManager;
import com.calvevo.controller.units.device.base.port.NBSAutomatedTestPortProvider;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class NBSAutomationTestDeviceExecutor implements INBSDeviceUsingStatusListener, INBSDeviceConnectListener {
	private String taskId = null;
	private String serialNumber = null;
	private NBSDeviceTaskInfo deviceTaskInfo;
	private NBSAutomatedTestManager automatedTestManager;
	/**
	 * execute and its waits run on this thread, so startAutomationTest returns at once, and
	 * stopDeviceExecutor shuts it down.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private Object occupiedDevicesMapReachMaximumLimitLock = new Object();
	private Object deviceOccupiedLock = new Object();
	/**
	 * Starts as WAITING so the task executor can pick this executor before it is started, and it
	 * is changed by execute, deviceTaskFinish and setStatus.
	 */
	private TestDeviceStatus status = TestDeviceStatus.WAITING;
	private boolean isDeviceOffline = false;
	private long executeTime = 0;
	private static final int MAX_WAITING_TIME = 30 * 60 * 1000;
	private static final int MAX_TASK_TEST_TIME = 30 * 60 * 1000;
	
	/**
	 * The listener is registered with the occupied-device manager for all devices and with the
	 * container for this serial number, and only stopDeviceExecutor removes both.
	 */
	NBSAutomationTestDeviceExecutor(NBSDeviceTaskInfo deviceTaskInfo) {
		this.deviceTaskInfo = deviceTaskInfo;
		this.taskId = deviceTaskInfo.taskId;
		this.serialNumber = deviceTaskInfo.serialNumber;
		NBSOccupiedDeviceManager.addDeviceUsingStatusListener(this);
		NBSDeviceContainerHandler.addDeviceConnectListener(serialNumber, this);
	}
	
	@Override
	public void onDeviceOffline() {
		// While WAITING, wakes the availability wait in execute so its re-check runs at once
		// instead of after the timeout, and while RUNNING the manager handles the event. FAIL and
		// SUCCESS ignore it.
		isDeviceOffline = true;
		if(status == TestDeviceStatus.WAITING) {
			synchronized(deviceOccupiedLock) {
				deviceOccupiedLock.notify();
			}
		} else if(status == TestDeviceStatus.RUNNING) {
			if(automatedTestManager != null) {
				automatedTestManager.handleDeviceOffline();
			} else {
				NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "automatedTestManager is null");
			}
		}
	}
	
	@Override
	public void onDeviceOccupied(String serialNumber) {
		//do nothing
	}

	@Override
	public void onDeviceRelease(String serialNumber) {
		// The listener hears releases of every device, so those of other serial numbers are
		// ignored.
		if (deviceTaskInfo.serialNumber.equals(serialNumber)) {
			synchronized (deviceOccupiedLock) {
				deviceOccupiedLock.notify();
			}
		}
	}
	
	public enum TestDeviceStatus{
		FAIL,
		SUCCESS,
		RUNNING,
		WAITING,
	}
	
	void startAutomationTest() {
		status = TestDeviceStatus.WAITING;
		// Read by checkOvertimeTask. It is taken before any waiting, so time spent waiting for the
		// device counts toward the 30-minute limit.
		executeTime = System.currentTimeMillis();
		executor.execute(() -> execute());
	}
	
	private void execute() {
		// Waits with no timeout until NBSOccupiedDeviceManager notifies the registered lock, and
		// an interrupt fails the device.
		if(NBSOccupiedDeviceManager.hasOccupiedDevicesMapReachedMaximumLimit()) {
			synchronized(occupiedDevicesMapReachMaximumLimitLock) {
				// 持有锁时登记，释放设备的通知要等到本线程进入wait后才能发出
				NBSOccupiedDeviceManager.addTowaitForOccupiedDevicesMap(serialNumber, occupiedDevicesMapReachMaximumLimitLock);
				try {
					occupiedDevicesMapReachMaximumLimitLock.wait();
				} catch(Exception e) {
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
					deviceTaskFinish(TestDeviceStatus.FAIL);
					return;
				}
			}
		}
		if(!NBSOccupiedDeviceManager.isAvailable(serialNumber)) {
			status = TestDeviceStatus.WAITING;
             synchronized(deviceOccupiedLock) {
            	try {            		
            		// A timeout of 30 * 60 * 1000 = 1,800,000 ms returns normally, so the catch
            		// handles only interruption. After a timeout or a notify, the re-check below
            		// decides the outcome.
            		deviceOccupiedLock.wait(MAX_WAITING_TIME);
            	} catch(Exception e) {
            		NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "device task wait out time");
            		NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
    				deviceTaskFinish(TestDeviceStatus.FAIL);
    				return;
            	}
			}
		}
		// Availability is checked again because both waits can end without the device being free,
		// and in that case the device fails before any server is started.
		if(NBSOccupiedDeviceManager.isAvailable(serialNumber)) {
			status = TestDeviceStatus.RUNNING;
			NBSOccupiedDeviceManager.addToMonitorTaskMap(System.currentTimeMillis(), serialNumber);
		} else {
			NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "the device fails to execute task");
			deviceTaskFinish(TestDeviceStatus.FAIL);
			return;
		}
		if(startAppiumServer()) {
			startExecuteScript();
		} else {
			NBSOccupiedDeviceManager.removeFromMonitorTaskMap(serialNumber, isDeviceOffline);
			deviceTaskFinish(TestDeviceStatus.FAIL);
			return;
		}
	}
	
	/**
	 * Fills a missing start or end time with the current time. If both are 0, both become roughly
	 * the same moment, so the monitored duration is about zero.
	 */
	public void updateTaskInfo() {
		// 补全任务的开始和结束时间
		if (this.deviceTaskInfo.startTime <= 0) {
			this.deviceTaskInfo.startTime = System.currentTimeMillis();
		}
		if (this.deviceTaskInfo.endTime <= 0) {
			this.deviceTaskInfo.endTime = System.currentTimeMillis();	
		}
	}
	
	/**
	 * Synchronized because it is reached from this executor's own worker thread through
	 * deviceTaskFinish and from the thread running checkOvertimeTask. An exception in any step is
	 * logged and skips the steps after it.
	 */
	synchronized void stopDeviceExecutor() {
		try {
			NBSSysUtils.shutDownExecutorServiceGracefully(executor); // 关闭任务执行线程
			if (automatedTestManager != null) {
				automatedTestManager.stopServer();                    // 停止托管执行任务
			}
			NBSOccupiedDeviceManager.removeDeviceUsingStatusListener(this, serialNumber);
			NBSDeviceContainerHandler.removeDeviceConnectListener(serialNumber, this);
			// 托管还没有创建时，本执行器没有占用设备，也没有开始采集
			if (automatedTestManager != null) {
				NBSOccupiedDeviceManager.removeFromMonitorTaskMap(serialNumber, isDeviceOffline);
				// 停止数据采集
				NBSMonitorDataHarvestCenter.removeHarvester(serialNumber);
				// 停止数据中心并提交任务结果
				NBSMonitorDataCenter.stopCenter(serialNumber, automatedTestManager.getTaskResult());
			}
			NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "!!stop executor of device");
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
		}
	}
	
	private void startExecuteScript() {
		// Any other test mode runs no script here.
		if(deviceTaskInfo.testMode == NBSDeviceTaskInfo.TestMode.MONKEY) {
			automatedTestManager.runTestScript(NBSGlobals.MONKEY_MODE_SCRIPT);
		} else if(deviceTaskInfo.testMode == NBSDeviceTaskInfo.TestMode.AUTO_TEST) {
			automatedTestManager.runTestScript(NBSGlobals.AUTOTEST_MODE_SCRIPT);
		}
		// Waits on the manager's startTask flag for up to MAX_TASK_TEST_TIME. Because the body
		// returns whenever the flag is still false after a wait, at most one wait happens, and
		// monitoring is initialised only once the flag is set.
		while(!automatedTestManager.startTask.get()) {
			synchronized(automatedTestManager.startTask) {
				try {
					automatedTestManager.startTask.wait(MAX_TASK_TEST_TIME);
				}catch(Exception e) {
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "wait apk install finish interrupt!");
				}
				if(!automatedTestManager.startTask.get()) {
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "force to stop the task");
					// 超时检查已结束本执行器时（等待被中断），不再重复结束
					if(status == TestDeviceStatus.RUNNING) {
						deviceTaskFinish(TestDeviceStatus.FAIL);
					}
					return;
				}
			}
		}
		NBSMonitorDataCenter.initCenterForDevice(deviceTaskInfo);
		NBSMonitorDataHarvestCenter.initCenterForDevice(deviceTaskInfo);
	} 
	
	/**
	 * Runs on the worker thread, and the task executor then calls stopDeviceExecutor on this same
	 * executor, so the worker shuts down its own executor service.
	 */
	private void deviceTaskFinish(TestDeviceStatus status) {
		this.status = status;
		NBSAutomationTestTaskExecutor.notifyDeviceExecutorFinish(deviceTaskInfo.taskId, deviceTaskInfo.serialNumber, status);
	}
	
	private boolean startAppiumServer() {
		// pullAppiumPort is called twice: the first value is used as the Appium server port and
		// the second as the bootstrap port.
		int appiumServerPort = NBSAutomatedTestPortProvider.pullAppiumPort();
		int bootstrapPort = NBSAutomatedTestPortProvider.pullAppiumPort();
		int httpServerPort = NBSAutomatedTestPortProvider.pullHttpServerPort();
		// The manager is assigned before startServer, so stopDeviceExecutor runs the monitoring
		// teardown even when the start fails.
		automatedTestManager = new NBSAutomatedTestManager(deviceTaskInfo);
		return automatedTestManager.startServer(appiumServerPort, bootstrapPort, NBSGlobals.START_HTTP_SERVER_SCRIPT, httpServerPort);
	}

	public TestDeviceStatus getStatus() {
		return status;
	}

	public void setStatus(TestDeviceStatus status) {
		this.status = status;
	}

	public String getSerialNumber() {
		return deviceTaskInfo.serialNumber;
	}
	
	public long getExecuteTime() {
		return executeTime;
	}
	
	/**
	 * Returns 0 until a manager exists, which checkOvertimeTask treats as no output time to check.
	 */
	public long getLastOutputTime() {
		if(automatedTestManager != null) {
			return automatedTestManager.getLastOutputTime();
		} else {
			return 0l;
		}
	}
	
	/**
	 * Needs automatedTestManager to be set, because install and launch times come from it.
	 * dalvikLimit and heapSize are fixed at 180 and 1900, and startupType is always the COLD_START
	 * ordinal.
	 */
	JsonObject deviceFinishedInformation() {
		int dalvikLimit = 180;
		int heapSize = 1900;
		JsonObject deviceObject = new JsonObject();
		deviceObject.add("serialNumber", new JsonPrimitive(deviceTaskInfo.serialNumber));
		deviceObject.add("monitorDuration", new JsonPrimitive(NBSSysUtils.parseDuration(deviceTaskInfo.endTime - deviceTaskInfo.startTime)));
		deviceObject.add("installTime", new JsonPrimitive(automatedTestManager.installTime));
		deviceObject.add("startupType", new JsonPrimitive(NBSStartupType.COLD_START.ordinal()));
		deviceObject.add("startupTime", new JsonPrimitive(automatedTestManager.launchTime));
		deviceObject.add("dalvikLimit", new JsonPrimitive(dalvikLimit));
		deviceObject.add("heapSize", new JsonPrimitive(heapSize));
		return deviceObject;
	}
}
