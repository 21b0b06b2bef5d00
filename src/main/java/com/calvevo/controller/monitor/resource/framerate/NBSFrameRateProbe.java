/*
 * Command-line probe that repeatedly finds the focused window through adb and measures its frame
 * rate from the SurfaceFlinger latency dump. main loops RUNTIMES times: it parses the focus line,
 * waits WAITTIME ms and calls getFps. getFps walks the latency rows to compute fps and a jank
 * count, prints both and clears the latency data. All state is static, and the commands pass no
 * -s, so they go to adb's default device.
 */
package com.calvevo.controller.monitor.resource.framerate;

import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NBSFrameRateProbe {

	private static int WAITTIME = 1000;
	private static int RUNTIMES = 3000;
	private static String layerName = "com.android.browser/com.tencent.mtt.MainActivity";
	private static String command = "adb shell dumpsys SurfaceFlinger --latency ";
	private static String clearCommand = "adb shell dumpsys SurfaceFlinger --latency-clear";
	private static String upTimeCommand = "adb shell cat /proc/uptime";

	/**
	 * Converts the nanosecond latency values to milliseconds.
	 */
	private static double NANOS_PER_MILLI = 1000000;
	/**
	 * Captures the last token without spaces before the closing brace on the mCurrentFocus line.
	 */
	private static String REGEX_PARSE_WINDOW_NAME = "mCurrentFocus=.*\\s(\\S+)}";

	public static void main(String[] args) throws InterruptedException, ArrayIndexOutOfBoundsException {
		try {
			for (int i = 0; i < RUNTIMES; i++) {
				//get layer name
				String windowCmd ="adb shell dumpsys window windows";
				String info = NBSShellCommand.getCommandOutput(windowCmd);
				Pattern pattern = Pattern.compile(REGEX_PARSE_WINDOW_NAME);
				Matcher matcher = pattern.matcher(info);
				// With no match, layerName keeps the previous iteration's value or its initial
				// value.
				if (matcher.find()) {
					layerName = matcher.group(1);
				}
				if (null == layerName || "".equals(layerName)){
					new RuntimeException("图层获取失败！");
				} else {
					Thread.sleep(WAITTIME);
					NBSFrameRateProbe.getFps(layerName);
				}
				System.out.println("<================"+"第" +(i+1)+"次测试完成！"+"===============>");
			}
		} catch (Exception e) {
			String message = String.format("the exception is %s", e.getMessage());
			System.out.println(message);
		}
	}

	private static double getFps(String layer) {
		double fps;
		String returnInfo = null;
		BufferedReader br = null;
		BufferedReader br2 = null;
		BufferedReader br3 = null;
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
		int count = 1;
		int jank = 0;
		try {
			pt = Runtime.getRuntime().exec(NBSFrameRateProbe.upTimeCommand);
			br2 = new BufferedReader(new InputStreamReader(pt.getInputStream()));
			while ((returnInfo = br2.readLine()) != null) {
				if (returnInfo.length() > 0) {
					upTime = returnInfo.split(" ")[0];
				}
			}
			p = Runtime.getRuntime().exec(NBSFrameRateProbe.command + layer);
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));

			while ((returnInfo = br.readLine()) != null) {
				if ("".equals(returnInfo) || returnInfo.length() <= 0) {
					continue;
				}
				count++;
				// Splits on runs of whitespace: one field is the refresh-period header, three
				// fields are a frame row, and any other count is ignored.
				String[] fields = returnInfo.split("\\s{1,}");
				// jank threshold init
				if (fields.length == 1) {
					//jank允许的阈值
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
					// Rows whose actual present time is non-positive or equals that exact literal
					// are skipped and change no counter.
					if ((actualPresentTime > 0) && !("9223372036854775807".equals(fields[1]))) {
						// The first usable row only sets the baseline and is not counted as a
						// frame.
						if (availableFrameTimestamp == 0) {
							availableFrameTimestamp = actualPresentTime;
							jank = 0;
							continue;
						}
						double frameInterval = (actualPresentTime - availableFrameTimestamp) / NANOS_PER_MILLI;
						// A gap above 500 ms ends the scan once frames have been counted; before
						// that, it only moves the baseline and clears the totals.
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
							// A slow frame adds its real interval and moves the baseline to its
							// present time, e.g. 33.3 ms against a 16.67 ms period; it also counts
							// as jank when ready minus desired time exceeds the period.
							if (frameInterval > refreshPriod) {
								totalFramePeriod += frameInterval;						
								availableFrameTimestamp = actualPresentTime;
								if ((frameReadyTime - desiredPresentTime)/NANOS_PER_MILLI > refreshPriod){
									jank++;
								}
							} else {
								totalFramePeriod += refreshPriod;
								// An on-time frame is charged one full period, and the baseline
								// advances by one period in ns, rounded to one decimal.
								availableFrameTimestamp = Double.parseDouble(df1.format(availableFrameTimestamp + refreshPriod * NANOS_PER_MILLI));
							}
						}
					}

				}
			}
			fps = 0.0;
			if (effectiveFrames > 0) {
				// For example, 60 frames over 1000 ms of accounted time gives 60.00, rounded to
				// two decimals.
				fps = Double.parseDouble(df2.format(effectiveFrames * 1000 / totalFramePeriod));
			}
			System.err.println("fps is: " + fps);
			System.err.println("jank is: " + jank);
			return fps;
		} catch (Exception e) {
			String message = String.format("get frame rate fail, exception: %s", e.getMessage());
			NBSLoggerFormat.error(message);
			NBSLoggerFormat.error(e);
			return 0.0;
		} finally {
			// The latency clear runs only if the dump reader was opened, and it runs before that
			// reader is closed.
			if (null != br) {
				try {
					Runtime.getRuntime().exec(NBSFrameRateProbe.clearCommand);
					br.close();
				} catch (Exception e) {
					String message = String.format("latency clear fail, exception: %s", e.getMessage());
					NBSLoggerFormat.error(message);
					NBSLoggerFormat.error(e);
				}
			}
		}
	}

}
