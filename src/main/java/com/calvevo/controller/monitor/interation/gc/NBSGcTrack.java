/*
 * Turns logcat lines into garbage-collection records for one monitored app. The constructor uses
 * the device API level to choose Dalvik or ART parsing and the log tag to filter on. Once listen
 * registers the receiver with a logcat tracker, each line is filtered by tag and checked against
 * the app's main process id. Its timestamp is then read and it is matched by a runtime-specific
 * regex, and the filled NBSGcData is enrolled with NBSMonitorDataCenter under the device serial
 * number. Parsing exceptions are logged per line and kept inside the receiver.
 */
package com.calvevo.controller.monitor.interation.gc;

import com.calvevo.controller.monitor.collection.NBSCommonData;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSIOutputReceiver;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSNumericUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.StringUtil;

public class NBSGcTrack {
    /**
     * In the Dalvik patterns, group 1 is the freed KB, and the optional '<' accepts 'freed <1K'.
     * Groups 2 and 3 are the two KB figures after 'free', stored as used and total heap. Group 4
     * is the pause in ms, and the explicit and concurrent forms add a second pause as group 5.
     */
    private final String regex_for_dalvik_vm_gc_for_alloc ="" 
    		
    		+".*GC_FOR_ALLOC freed [<]{0,1}(\\d+)K, \\d+?% free (\\d+)K\\/(\\d+)K, paused (\\d+)ms*";
    private final String regex_for_dalvik_vm_gc_explicit ="" 
    		+".*GC_EXPLICIT freed [<]{0,1}(\\d+)K, \\d+?% free (\\d+)K\\/(\\d+)K, paused (\\d+)ms\\+(\\d+)ms*";
    private final String regex_for_dalvik_vm_gc_concurrent ="" 
    		+".*GC_CONCURRENT freed [<]{0,1}(\\d+)K, \\d+?% free (\\d+)K\\/(\\d+)K, paused (\\d+)ms\\+(\\d+)ms*";
    private final String regex_for_dalvik_vm_gc_before_oom ="" 
    		+".*GC_BEFORE_OOM freed [<]{0,1}(\\d+)K, \\d+?% free (\\d+)K\\/(\\d+)K, paused (\\d+)ms*";
    private final String regex_for_dalvik_vm_gc_wait_for_concurent ="" 
    		+".*WAIT_FOR_CONCURRENT_GC blocked (\\d+)ms*";

    /**
     * The whole match, such as '05-12 10:11:12.345', is used as the timestamp, not only the
     * groups.
     */
    private final String regex_logcatTime = "\\d\\d-\\d\\d (\\d\\d:\\d\\d:\\d\\d)\\.(\\d\\d\\d)*";
    /**
     * The greedy prefix makes find() take the last '(digits):' header in the line, so '(  1234):'
     * yields 1234.
     */
    private final String regex_pid = ".*\\(\\s*(\\d+)\\)\\:.*";

//    WaitForGcToComplete blocked for 286.897ms for cause young_alloc_gc
    private final String regex_for_art_gc ="" 
            +".*\\): (.*) GC freed (\\d+)\\((\\d+)(M|K|)B\\) AllocSpace objects, (\\d+)\\((\\d+)(M|K|)B\\) LOS objects, \\d+?% free, (\\d+)MB\\/(\\d+)MB, paused (\\d*[.]?\\d*)(u|m)s total (\\d*[.]?\\d*)(u|m)s*";

    private final String regex_for_art_block_gc ="" 
            +"WaitForGcToComplete blocked for (\\d*[.]?\\d*)(u|m)s for cause";

	private NBSDeviceTaskInfo taskInfo;
	private String taskId;
	private String serialNumber;
	private String packageName;
	private NBSCommonData commonData;
    /**
     * Both fields are fixed by the constructor and read for every incoming line.
     */
    private boolean isDalvik =false;
    private String gcTag ="";

	public NBSGcTrack(NBSCommonData commonData, NBSDeviceTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
		this.taskId = taskInfo.taskId;
		this.serialNumber = taskInfo.serialNumber;
		this.packageName = taskInfo.packageName;
		this.commonData = commonData;
		// For example, API 23 is not below 21, so ART parsing is used with the tag 'I/art', while
		// API 19 gives Dalvik with the tag 'dalvikvm'.
		int apiLevel = taskInfo.iDevice.getVersion().getApiLevel();
		isDalvik = apiLevel<21;
		if (isDalvik){
		    gcTag = "dalvikvm";
        }else if (apiLevel<26){
            gcTag = "I/art";
        }else{
		    gcTag = "I/zygote";
        }
    }

	public void listen(NBSLogCatTrack logCatTrack) {
		logCatTrack.addLogCatOutputListener(gcReceiver);
	}

	public void stop() {
	}

	/**
	 * Registered through listen; nothing is parsed until then.
	 */
	private NBSIOutputReceiver gcReceiver = new NBSIOutputReceiver() {

		@Override
		public void processNewLine(String line) {
			try {
			    // This is a plain substring test, so any line containing the tag text anywhere is
			    // passed on.
			    if (line.contains(gcTag)){
                    trackData(line);
                }
			} catch (Exception e) {
				NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
			}
		}
	};

	/**
	 * Lines from other processes are dropped by comparing the parsed pid with the app's main pid,
	 * which is looked up again for each line; a line without a pid gives -1 and is ignored.
	 */
	private void trackData(String line) {
	    try{
	        int pid = parsePid(line);
	        if (-1!=pid){
                int mainPid = commonData.getMainPid(packageName);
                if (pid == mainPid){
                    NBSGcData gcData = parseGcData(line, taskInfo.startTime, isDalvik);
                    if (null != gcData) {
                        NBSMonitorDataCenter.enrollMonitorData(serialNumber, gcData);
                    }
                }
            }
        }catch (Exception e){
	        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
	}

	/**
	 * Returns -1 when no header matches or the digits do not fit an int, for example an 11-digit
	 * value that makes parseInt throw.
	 */
	private int parsePid(String logCatString){
	    int pid = -1;
        Pattern compile = Pattern.compile(regex_pid);
        Matcher pidMatcher = compile.matcher(logCatString);
        if (pidMatcher.find()) {
            try {
                String substring = pidMatcher.group(1);
                pid = Integer.parseInt(substring);
            }catch (Exception e){
                String message = String.format("parse pid error: %s",logCatString);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber,message);
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
            }
        }
        return pid;
    }

	/**
	 * Returns null in three cases: the line has no logcat timestamp, the runtime pattern returns
	 * no matcher, or no reason was set.
	 */
	private NBSGcData parseGcData(String logCatString, long startTime, boolean dalvik) {
		Pattern compile = Pattern.compile(regex_logcatTime);
		Matcher timeMatcher = compile.matcher(logCatString);
		if (timeMatcher.find()) {
			String time = timeMatcher.group();
			time = NBSTimeUtil.addYearToTimestamp(time);
			NBSGcData data = new NBSGcData();
            Matcher m = patternLogcat(logCatString, data,dalvik);
			if (null == m) {
				return null;
			}
			// The Dalvik branch and the ART blocked-wait branch return a matcher even when find()
			// failed, which leaves reason empty, so this check is what drops those lines.
			if (StringUtil.isBlank(data.reason)) {
				String remark = "dalvik";
				if (!dalvik){remark = "art";}
				NBSLoggerFormat.info("not record gc log for "
						+ remark + "-" + logCatString);
				return null;
			}
			data.timestamp = time;
			// This is in seconds, unlike pauseTime, which is in milliseconds.
			data.deltaTime = getDeltaTime(startTime, time);

			return data;
		}

		return null;
	}

    private Matcher patternLogcat(String gc,NBSGcData gcData, boolean dalvik){
        Matcher matcher;
        if (dalvik) {
            matcher = dalvikPattern(gc, gcData);
        }else{
            matcher = artPattern(gc, gcData);
        }
        return matcher;
    }

    /**
     * Blocked-wait lines are only checked with find(), so a miss still returns the matcher with
     * reason left empty. Regular GC lines return null on a miss.
     */
    private Matcher artPattern(String gc,NBSGcData gcData){
        Matcher art;
        if (gc.contains("WaitForGcToComplete")) {
            art = Pattern.compile(regex_for_art_block_gc).matcher(gc);
            if (art.find()) {
                gcData.reason = "WaitForGcToComplete";
                String pauseUnit = art.group(2);
                if (pauseUnit.equals("m")) {
                    gcData.pauseTime = Float.parseFloat(art.group(1));
                } else {
                    // microseconds converted to milliseconds
                    gcData.pauseTime = Float.parseFloat(art.group(1)) / 1000.0f;
                }
            }
        }else{
            // Group 1 is the collector description before ' GC freed'. Groups 2 to 7 are the
            // object counts, sizes and units. Groups 8 and 9 are the used and total heap, already
            // in MB, group 10 is the pause with its unit in group 11, and groups 12 and 13 are the
            // total time and its unit.
            art = Pattern.compile(regex_for_art_gc).matcher(gc);
            if (art.find()) {
                gcData.reason = art.group(1);
                gcData.usedHeapSize = Integer.parseInt(art.group(8));
                gcData.totalHeapSize = Integer.parseInt(art.group(9));
                String pauseUnit = art.group(11);
                // The unit group can only be 'u' or 'm', so 850us gives a pause of 0.85 ms and
                // 2.5ms gives 2.5.
                if (pauseUnit.equals("m")) {
                    gcData.pauseTime = Float.parseFloat(art.group(10));
                } else {
                    // microseconds converted to milliseconds
                    gcData.pauseTime = Float.parseFloat(art.group(10)) / 1000.0f;
                }
            }else{
                return null;
            }
        }
        return art;
    }

	/**
	 * Only the first keyword found in the line picks the pattern. Null is returned only when none
	 * of the five keywords appears.
	 */
	private Matcher dalvikPattern(String gc,NBSGcData gcData){
        Matcher matcher=null;
        if (gc.contains("GC_FOR_ALLOC")) {
            matcher = Pattern.compile(regex_for_dalvik_vm_gc_for_alloc).matcher(gc);

            if (matcher.find()) {
                gcData.reason = "GC_FOR_ALLOC";
                // Integer division turns KB into whole MB: 30720K gives 30, and anything under
                // 1024K gives 0.
                gcData.usedHeapSize = Integer.parseInt(matcher.group(2)) / 1024;
                gcData.totalHeapSize = Integer.parseInt(matcher.group(3)) / 1024;
                gcData.pauseTime = Integer.parseInt(matcher.group(4));

            }
        } else if (gc.contains("GC_EXPLICIT")) {
            matcher = Pattern.compile(regex_for_dalvik_vm_gc_explicit).matcher(gc);
            if (matcher.find()) {
                gcData.reason = "GC_EXPLICIT";
                gcData.usedHeapSize = Integer.parseInt(matcher.group(2)) / 1024;
                gcData.totalHeapSize = Integer.parseInt(matcher.group(3)) / 1024;
                // Two-part pauses are added together, so 'paused 3ms+5ms' gives 8.
                gcData.pauseTime = Integer.parseInt(matcher.group(4)) + Integer
                        .parseInt(matcher.group(5));
            }
        } else if (gc.contains("GC_CONCURRENT")) {
            matcher = Pattern.compile(regex_for_dalvik_vm_gc_concurrent).matcher(gc);
            if (matcher.find()) {
                gcData.reason = "GC_CONCURRENT";
                gcData.usedHeapSize = Integer.parseInt(matcher.group(2)) / 1024;
                gcData.totalHeapSize = Integer.parseInt(matcher.group(3)) / 1024;
                gcData.pauseTime = Integer.parseInt(matcher.group(4)) + Integer
                        .parseInt(matcher.group(5));
            }
        } else if (gc.contains("GC_BEFORE_OOM")) {
            matcher = Pattern.compile(regex_for_dalvik_vm_gc_before_oom).matcher(gc);
            if (matcher.find()) {
                gcData.reason = "GC_BEFORE_OOM";
                gcData.usedHeapSize = Integer.parseInt(matcher.group(2)) / 1024;
                gcData.totalHeapSize = Integer.parseInt(matcher.group(3)) / 1024;
                gcData.pauseTime = Integer.parseInt(matcher.group(4));
			}
        } else if (gc.contains("WAIT_FOR_CONCURRENT_GC")) {
            matcher = Pattern.compile(regex_for_dalvik_vm_gc_wait_for_concurent).matcher(gc);
            if (matcher.find()) {
                gcData.reason = "WAIT_FOR_CONCURRENT_GC";
                gcData.pauseTime = Integer.parseInt(matcher.group(1));
            }
		}
        return matcher;
    }

	/**
	 * For example, a gap of 12345 ms is returned as 12.345 seconds.
	 */
	private float getDeltaTime(long startTime, String timestamp) {
		int milliseconds = (int) NBSTimeUtil.getDeltaTime(startTime, timestamp);
		return milliseconds / 1000.0f;
	}

	/**
	 * Strips the units and scales to milliseconds, so '850us' gives 0.85 after rounding to 3
	 * places and '2.5s' gives 2500. Any text that does not parse is logged and returns 0.
	 */
	@Deprecated
	private float parseTime(String timeString) {
		float gcTime = 0;
		String str = timeString.replace("ms", "").replace("us", "").replace("s",
				"");
		try {
			gcTime = Float.parseFloat(str);
			if (-1 < timeString.indexOf("us")) {
				gcTime = (float) NBSNumericUtil.round(gcTime / 1000f, 3);
			} else if (-1 == timeString.indexOf("ms")
					&& -1 < timeString.indexOf("s")) {
				gcTime *= 1000;
			}
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
		}

		return gcTime;
	}

	/**
	 * The phrases are checked in a fixed order and the first one present wins, whatever its
	 * position in the line. When none matches, the pair is (-1, "").
	 */
	@Deprecated
	private IndexValuePair getIndexNamePair(String logCatString) {
		String cms = "concurrent mark sweep";
		String cpms = "concurrent partial mark sweep";
		String csms = "concurrent sticky mark sweep";
		String mss = "mark sweep + semispace";
		int cmsIndex = logCatString.indexOf(cms);
		int cpmsIndex = logCatString.indexOf(cpms);
		int csmsIndex = logCatString.indexOf(csms);
		int mssIndex = logCatString.indexOf(mss);
		IndexValuePair pair = null;

		if (0 <= cmsIndex) {
			pair = new IndexValuePair(cmsIndex, cms);
		} else if (0 <= cpmsIndex) {
			pair = new IndexValuePair(cpmsIndex, cpms);
		} else if (0 <= csmsIndex) {
			pair = new IndexValuePair(csmsIndex, csms);
		} else if (0 <= mssIndex) {
			pair = new IndexValuePair(mssIndex, mss);
		} else {
			pair = new IndexValuePair(-1, "");
		}
		return pair;
	}

	/**
	 * Pairs the position where a collector phrase was found with the phrase itself.
	 */
	private class IndexValuePair {
		int index = 0;
		String value = "";

		public IndexValuePair(int i, String v) {
			this.index = i;
			this.value = v;
		}
	}

}
