/*
 * Holds one CPU sample for a device (timestamp, summed CPU percent, user time and a thread count)
 * and turns collections of samples into JSON arrays of {ts, val} pairs, one array per metric.
 * NBSCpuTrack.parseCpuData fills the package-private fields directly.
 */
package com.calvevo.controller.monitor.resource.cpu;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class NBSCpuData extends NBSHarvestableObject {
	long timestamp = 0;
	double cpuUser = 0;
	long cpuUserTime = 0;
	int threadCount = 0;
	
	/**
	 * Emits cpuUser as val in list order; an empty list gives an empty array.
	 */
	public static JsonArray asJsonObject(List<NBSCpuData> cpuDataList) {
		JsonArray jsonArray = new JsonArray();
		for (int i = 0, size = cpuDataList.size(); i < size; i++) {
			NBSCpuData cpuData = cpuDataList.get(i);

			JsonObject object = new JsonObject();
			object.add("ts", new JsonPrimitive(cpuData.timestamp));
			object.add("val", new JsonPrimitive(cpuData.cpuUser));
			jsonArray.add(object);
		}
		return jsonArray;
	}
	/**
	 * Copies the queue into a list first, so the loop walks a snapshot in the queue's iteration
	 * order; val here is threadCount.
	 */
	public static JsonArray getThreadInfo(Queue<NBSCpuData> cpuDatas) {
		JsonArray jsonArray = new JsonArray();
		List<NBSCpuData> datas = new ArrayList<NBSCpuData>(cpuDatas);
		for (int i = 0, size = datas.size(); i < size; i++) {
			NBSCpuData cpuData = datas.get(i);
			JsonObject object = new JsonObject();
			object.add("ts", new JsonPrimitive(cpuData.timestamp));
			object.add("val", new JsonPrimitive(cpuData.threadCount));
			jsonArray.add(object);
		}
		return jsonArray;
	}
	/**
	 * Update cpu user time
	 */
	public void changeCpuUserTime(long userTime) {
		this.cpuUserTime = userTime;
	}

}
