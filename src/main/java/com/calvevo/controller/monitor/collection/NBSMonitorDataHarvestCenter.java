/*
 * Keeps one NBSMonitorTrack per device serial in a concurrent map. initCenterForDevice creates and
 * starts a tracker, removeHarvester takes it out and stops it, and the query methods report its
 * scheduled count. A serial stays registered until removeHarvester is called, so a repeated init
 * for it is refused with a log entry.
 */
package com.calvevo.controller.monitor.collection;

import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: 为每个设备打开采集器
 */

public final class NBSMonitorDataHarvestCenter {
	private static Map<String, NBSMonitorTrack> deviceDataHarvesterMap = new ConcurrentHashMap<>();
	
	public static void initCenterForDevice(NBSDeviceTaskInfo deviceTaskInfo) {
		final String serialNumber = deviceTaskInfo.serialNumber;
		// Automated and monkey test modes also check for an added image right after tracking
		// starts.
		if (!deviceDataHarvesterMap.containsKey(serialNumber)) {
			NBSMonitorTrack harvester = new NBSMonitorTrack(deviceTaskInfo);
			deviceDataHarvesterMap.put(serialNumber, harvester);
			harvester.startTrackData();
			//自动化测试和monkey测试模式下检查是否已添加图片
			if (deviceTaskInfo.testMode == NBSDeviceTaskInfo.TestMode.AUTO_TEST
					|| deviceTaskInfo.testMode == NBSDeviceTaskInfo.TestMode.MONKEY) {
				harvester.checkHasAddedImage();
			}
		} else {
			NBSLoggerFormat.deviceLogError(serialNumber, "deviceDataHarvesterMap already contains the device");
		}
	}

	/**
	 * 移除数据采集器
	 * @param serialNumber 设备序列号
	 */
	public static void removeHarvester(String serialNumber) {
		NBSMonitorTrack harvester = deviceDataHarvesterMap.remove(serialNumber);
		if (harvester != null) {
			harvester.stopTrack();
		} else {
			NBSLoggerFormat.deviceLogError(serialNumber, "harvester is null");
		}
	}

	public static boolean hadStartTrack(String serialNumber) {
		NBSMonitorTrack harvester = deviceDataHarvesterMap.get(serialNumber);
		// A registered tracker with zero scheduled runs counts as not started.
		return harvester != null && harvester.getScheduledCount() > 0;
	}

	public static int getScheduledCount(String serialNumber) {
		NBSMonitorTrack harvester = deviceDataHarvesterMap.get(serialNumber);
		if (harvester == null) {
			// -1 separates an unregistered device from a tracker with no runs yet.
			return -1;
		}
		return harvester.getScheduledCount();
	}
}
