/*
 * Computes a device's frame rate in two ways. getFps divides the frame count that
 * NBSVideoImageDistribute keeps for this serial by NBSMonitorTrack.HARVEST_INTERVAL, then resets
 * the counter. getLatencyFps derives fps from a SurfaceFlinger latency dump read through the
 * command field. It walks frames by the same rules as NBSFrameRateProbe.getFps, but logs against
 * the task and serial instead of printing.
 */
package com.calvevo.controller.monitor.resource.framerate;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorTrack;
import com.calvevo.controller.units.device.distribute.NBSVideoImageDistribute;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class NBSFrameRateTrack {
	private String command = null;
	private String clearCommand = null;
	private String upTimeCommand = null;
	private String taskId = null;
	private NBSDeviceEntity entity;
	private String serialNumber = null;

	private static double NANOS_PER_MILLI = 1000000;

	/**
	 * The read and the reset must stay paired, so each call counts only frames since the previous
	 * call; e.g. 30 frames over an interval of 1 gives 30.
	 */
	private double getFps() {
		int frameCount = NBSVideoImageDistribute.getFrameCount(this.serialNumber);
		NBSVideoImageDistribute.resetFrameCount(this.serialNumber);
		return  (frameCount / NBSMonitorTrack.HARVEST_INTERVAL);
	}
	
	/**
	 * Returns 0.0 both when no frame qualified and when running or parsing the command fails.
	 */
	private double getLatencyFps(String layer) {
		double fps;
		BufferedReader br = null;
		BufferedReader br2 = null;
		BufferedReader br3 = null;
		String returnInfo = null;
		Process p = null;
		Process pt = null;
		String upTime = "";
		DecimalFormat df1 = new DecimalFormat("#.0");
		DecimalFormat df2 = new DecimalFormat("#.00");
		DecimalFormat df3 = new DecimalFormat("#.000");
		double refreshPriod = 0;
		double actualPresentTime = 0, availableFrameTimestamp = 0;
		double totalFramePeriod = 0;
		int effectiveFrames = 0;
		int jank = 0;
		int count = 1;
		try {
			pt = Runtime.getRuntime().exec(upTimeCommand);
			br2 = new BufferedReader(new InputStreamReader(pt.getInputStream()));
			while ((returnInfo = br2.readLine()) != null) {
				if (returnInfo.length() > 0) {
					upTime = returnInfo.split(" ")[0];
				}
			}
			p = Runtime.getRuntime().exec(this.command);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((returnInfo = br.readLine()) != null) {
				if ("".equals(returnInfo) || returnInfo.length() <= 0) {
					continue;
				}
				count++;
				String[] fields = returnInfo.split("\\s{1,}");
				// refresh period line, also the jank threshold
				if (fields.length == 1) {
					// The header period, converted from ns to ms, is both the slot charged per
					// on-time frame and the jank threshold; each header also restarts the baseline
					// and frame count.
					refreshPriod = Double.parseDouble(fields[0]) / NANOS_PER_MILLI;
					availableFrameTimestamp = 0;
					effectiveFrames = 0;
					continue;
				}
				// frame line: desired present, actual present and frame ready time
				if (fields.length == 3) {
					double desiredPresentTime = Double.parseDouble(fields[0]);
					actualPresentTime = Double.parseDouble(fields[1]);
					double frameReadyTime = Double.parseDouble(fields[2]);
					if ((actualPresentTime > 0) && !("9223372036854775807".equals(fields[1]))) {
						
						// The baseline starts at the first valid row, and that row adds no frame.
						if (availableFrameTimestamp == 0) {
							availableFrameTimestamp = actualPresentTime;
							jank = 0;
							continue;
						}
						
						double frameInterval = (actualPresentTime - availableFrameTimestamp) / NANOS_PER_MILLI;
						// More than 500 ms between frames stops the walk if frames were counted;
						// otherwise everything restarts from this row.
						if (frameInterval > 500) {
							if (effectiveFrames > 0 ) {
								break;
							}else{
								availableFrameTimestamp = actualPresentTime;
								effectiveFrames = 0;
								totalFramePeriod = 0;
								jank = 0;
							}
						} else {
							effectiveFrames++;
							// Late frames add their measured interval and on-time frames add
							// exactly one period, so each counted frame adds at least one period
							// to totalFramePeriod.
							if (frameInterval > refreshPriod) {
								totalFramePeriod += frameInterval;
								if ((frameReadyTime - desiredPresentTime) / NANOS_PER_MILLI > refreshPriod) {
									jank++;
								}
								availableFrameTimestamp = actualPresentTime;
							} else {
								totalFramePeriod += refreshPriod;
								availableFrameTimestamp = Double.parseDouble(df1.format(availableFrameTimestamp + refreshPriod * NANOS_PER_MILLI));
							}
						}
					}
				}
			}
			fps = 0.0;
			if (effectiveFrames > 0) {
				// This is frames per second of accounted time, e.g. 30 frames over 600 ms gives
				// 50.00.
				fps = Double.parseDouble(df2.format(effectiveFrames * 1000 / totalFramePeriod));
			}
			return fps;
		} catch (Exception e) {
			String message = String.format("get frame rate fail, exception: %s", e.getMessage());
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, message);
		} finally {
			// Clears the latency data only if the dump was opened; failures here are logged, not
			// thrown.
			if (null != br) {
				try {
					Runtime.getRuntime().exec(clearCommand);
					br.close();
				} catch (Exception e) {
					String message = String.format("latency clear fail, exception: %s", e.getMessage());
					NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, message);
				}
			}
		}
		return 0.0;
	}

}
