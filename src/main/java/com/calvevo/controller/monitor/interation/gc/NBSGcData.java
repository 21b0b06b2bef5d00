/*
 * Holds one parsed garbage-collection event as public mutable fields with non-null defaults;
 * NBSGcTrack fills some of them from a logcat line before enrolling the object with the monitor
 * data center.
 */
package com.calvevo.controller.monitor.interation.gc;

import com.calvevo.controller.entity.NBSHarvestableObject;

public class NBSGcData extends NBSHarvestableObject {
	public String timestamp = "";
	public float deltaTime = 0;
	public String reason = "";
	public String name = "";
	public int freedObjectCount = 0;
	public int freedSize = 0;
	public int bigObjectCount = 0;
	public int bigObjectSize = 0;
	public String idleHeapRatio = "0%";
	/**
	 * Set in MB by NBSGcTrack, for example 30720K on Dalvik becomes 30.
	 */
	public int usedHeapSize = 0;
	public int totalHeapSize = 0;
	public float pauseTime = 0;
	public float gcTime = 0;
	public String step = "";

}
