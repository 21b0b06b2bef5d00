/*
 * Wraps one frame-rate value as a harvestable monitoring sample.
 */
package com.calvevo.controller.monitor.resource.framerate;

import com.calvevo.controller.entity.NBSHarvestableObject;

public class NBSFrameRateData extends NBSHarvestableObject {
	public double frameRate = 0;

	public NBSFrameRateData(double frameRate) {
		this.frameRate = frameRate;
	}

}
