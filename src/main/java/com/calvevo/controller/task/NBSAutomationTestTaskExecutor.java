/*
 * Holds the automated-test tasks in two static maps keyed by task id and runs each task's devices
 * one after another. executeTestTask builds one NBSAutomationTestDeviceExecutor per listed device
 * that this controller holds and starts the first. When a device executor ends through
 * notifyDeviceExecutorFinish, it is stopped, and either the next WAITING executor starts or, once
 * none is RUNNING or WAITING, the task is removed. checkOvertimeTask forces the same finish path
 * for devices that ran too long or went silent.
 */
package com.calvevo.controller.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSAutomatedTestCommandParser;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSTaskCommandParser;
import com.calvevo.controller.task.NBSAutomationTestDeviceExecutor.TestDeviceStatus;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class NBSAutomationTestTaskExecutor {
	/**
	 * Each entry lists the device executors in the order of the command's serial array, and exists
	 * only while the task is being run.
	 */
	private static Map<String, List<NBSAutomationTestDeviceExecutor>> taskMap = new ConcurrentHashMap<String, List<NBSAutomationTestDeviceExecutor>>();
	private static Map<String, NBSTaskCommandParser> taskInfoMap = new ConcurrentHashMap<String, NBSTaskCommandParser>();

    /**
     * 30 * 60 * 1000 = 1,800,000 ms since startAutomationTest, and below, 3 * 60 * 1000 = 180,000
     * ms since the last output.
     */
    private static final int MAX_DEVICE_TEST_TIME = 30 * 60 * 1000;
	private static final int MAX_NO_OUTPUT_TIME = 3 * 60 * 1000;
	
	public static void executeTestTask(NBSTaskCommandParser taskCommandParser) {
		if (taskCommandParser == null) {
			NBSLoggerFormat.error("Error! task command parsar is null!");
			return;
		}

        // 去除相同的task
		if(taskMap.containsKey(taskCommandParser.getTaskId())) {
			NBSLoggerFormat.info("same taskid! this task has ignored! " + taskCommandParser.getTaskId());
			return;
		}

		String taskId = taskCommandParser.getTaskId();
		JsonArray serialNumberArray = taskCommandParser.getSerialNumberArray();
		// A missing or empty serial list returns without storing the task, so the same id can be
		// submitted again.
		if (serialNumberArray == null || serialNumberArray.size() <= 0)
			return;

		List<NBSAutomationTestDeviceExecutor> list = new LinkedList<NBSAutomationTestDeviceExecutor>();
		for (JsonElement ele : serialNumberArray) {
			String serialNumber = ele.getAsString();
			NBSDeviceEntity entity = NBSDeviceContainerHandler.getDevice(serialNumber);
			// Devices this controller's container does not hold are skipped, and if none remain
			// the task is never stored.
			if(entity == null) {
				NBSLoggerFormat.info("the device entity of task is not belongs to me: " + serialNumber);
				continue;
			}
			// The parser is cast for each device, so it must be an NBSAutomatedTestCommandParser,
			// or a ClassCastException leaves the task unstored.
			NBSDeviceTaskInfo deviceTaskInfo = new NBSDeviceTaskInfo(
					taskCommandParser.getProjectId(),
					taskId,
					entity, 
					taskCommandParser.getApkPath(), 
					taskCommandParser.getMainActivity(), 
					taskCommandParser.getPackageName(), 
					taskCommandParser.getScriptPath(), 
					taskCommandParser.getTestMode(),
					(NBSAutomatedTestCommandParser)taskCommandParser);
			NBSAutomationTestDeviceExecutor executor = new NBSAutomationTestDeviceExecutor(deviceTaskInfo);
			list.add(executor);
		}

		if (list.size() > 0) {
			NBSLoggerFormat.info("start execute task: " + taskId);
			taskMap.put(taskId, list);
			taskInfoMap.put(taskId, taskCommandParser);
			execute(taskId);
		} else {
			NBSLoggerFormat.error("controller has no responsible for this task!" + taskId);
		}
	}
	
	/**
	 * Starts only the first WAITING executor in list order. Since it is called again only after a
	 * device ends, a task's devices run one at a time.
	 */
	private static void execute(String taskId) {
		List<NBSAutomationTestDeviceExecutor> list = taskMap.get(taskId);
		for(NBSAutomationTestDeviceExecutor executor : list) {
			if(executor.getStatus() == TestDeviceStatus.WAITING) {
				executor.startAutomationTest();
				break;
			}
		}
	}
	
	public static void notifyDeviceExecutorFinish(String taskId, String serialNumber, TestDeviceStatus status) {
		List<NBSAutomationTestDeviceExecutor> list = taskMap.get(taskId);
		NBSAutomationTestDeviceExecutor executor = null;
		try {
	        // If the task is no longer in taskMap, the null list throws, the exception is logged,
	        // and with executor still null nothing is stopped.
	        for(NBSAutomationTestDeviceExecutor exe : list) {
				if(exe.getSerialNumber().equals(serialNumber)) {
					executor = exe;
					executor.setStatus(status);
					break;
				}
			}
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
		}
		NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "device finished");
		notifyDeviceExecutorFinish(taskId, executor);
	}
	
	private static void notifyDeviceExecutorFinish(String taskId, NBSAutomationTestDeviceExecutor executor) {
		if(executor == null) {
			return;
		}
		// The finished executor already holds FAIL or its final status, so the completion check
		// below no longer counts it as RUNNING or WAITING.
		executor.stopDeviceExecutor();
		if(whetherTaskDone(taskId)) {
			removeTask(taskId);
		} else {			
			execute(taskId);
		}
	}
	
	/**
	 * 定时任务：
	 *     如果执行任务超过最大执行时间或者长时间没有输出，都会杀死任务
	 */
	public static void checkOvertimeTask() {
		try {
			Set<Entry<String, List<NBSAutomationTestDeviceExecutor>>> entrySet = taskMap.entrySet();
			// ConcurrentHashMap iteration is weakly consistent, so removeTask during this loop
			// does not throw.
			for(Entry<String, List<NBSAutomationTestDeviceExecutor>> entry : entrySet) {
				String taskId = entry.getKey();
				List<NBSAutomationTestDeviceExecutor> list = entry.getValue();
				for(NBSAutomationTestDeviceExecutor executor : list) {
					long executeTime = executor.getExecuteTime();
					long lastOutputTime = executor.getLastOutputTime();
					// A time of 0 skips its check: executeTime is 0 before startAutomationTest,
					// and lastOutputTime is 0 before a manager exists. For example, executeTime T
					// checked at T + 1,900,000 gives executeOver.
					boolean executeOver = executeTime > 0 && System.currentTimeMillis() - executeTime >= MAX_DEVICE_TEST_TIME;
					boolean noOutputOver = lastOutputTime > 0 && System.currentTimeMillis() - lastOutputTime >= MAX_NO_OUTPUT_TIME;
					if(executeOver) {
						NBSLoggerFormat.error("任务超时：" + taskId);
					}
					if(noOutputOver){
					   NBSLoggerFormat.error("长时间没操作：" + taskId);	
					}

					if((executeOver || noOutputOver) && (executor.getStatus() == TestDeviceStatus.RUNNING || executor.getStatus() == TestDeviceStatus.WAITING)) {
						// FAIL is set first so whetherTaskDone counts this executor as done and
						// the worker's startExecuteScript does not finish it a second time.
						executor.setStatus(TestDeviceStatus.FAIL);
						NBSLoggerFormat.error("强制退出任务：" + taskId);
						executor.updateTaskInfo();
						notifyDeviceExecutorFinish(taskId, executor);
					}
				}
			}
		} catch(Exception e) {
			NBSLoggerFormat.error(e);
		}
	}
	
	/**
	 * 任务完成时移除任务信息
	 * @param taskId
	 */
	private static void removeTask(String taskId) {
		taskMap.remove(taskId);
		taskInfoMap.remove(taskId);
		String info = "移除任务：" + taskId;
        System.err.println(info);
        NBSLoggerFormat.info(info);
	}
	
	/**
	 * Unstarted executors are still WAITING, so a task counts as done only after every one of its
	 * devices has ended.
	 */
	private static boolean whetherTaskDone(String taskId) {
		List<NBSAutomationTestDeviceExecutor> list = taskMap.get(taskId);
		boolean allDeviceExecutorIsDone = true;
		for(NBSAutomationTestDeviceExecutor executor : list) {	
			if(!(executor.getStatus() == TestDeviceStatus.RUNNING || executor.getStatus() == TestDeviceStatus.WAITING)) {
				continue;
			} else {
				allDeviceExecutorIsDone = false;
				break;
			}
		}
		return allDeviceExecutorIsDone;
	}
	
    /**
     * Unlike whetherTaskDone, an unknown task id returns true instead of throwing.
     */
    public static boolean hasNoTask(String taskId) {
    	List<NBSAutomationTestDeviceExecutor> list = taskMap.get(taskId);
    	if(list == null) {
    		return true;
    	}
    
    	for(NBSAutomationTestDeviceExecutor executor : list) {
    		if(executor.getStatus() == TestDeviceStatus.RUNNING || executor.getStatus() == TestDeviceStatus.WAITING) {
    			return false;
    		}
    	}
    	
    	return true;
    }
}
