/*
 * Samples one package's CPU usage on an Android device by running top once per call through adb
 * and parsing only the lines that mention the package. The constructor picks the top command by
 * API level and reads the core count once. trackData runs the command, filters the lines and
 * passes them to parseCpuData, which dispatches to a per-version parser; it then enrolls the
 * result with NBSMonitorDataCenter. Each matched process line is also recorded into
 * commonData.processPids, keyed by process name.
 */
package com.calvevo.controller.monitor.resource.cpu;

import com.android.ddmlib.IDevice;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSCommonData;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.monitor.collection.NBSProcessInfo;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class NBSCpuTrack {
	private String taskId = null;
	private IDevice iDevice = null;
	private String serialNumber = null;
	private String packageName = null;
	private String[] command = null;

	/**
	 * Stays 0 when the core count could not be read, and then the Oreo parser skips its per-core
	 * division.
	 */
	private int numberOfCpuCores = 0;
	private long firstUtime = 0;
	private long firstStime = 0;
	
	private NBSCommonData commonData;
	
	/**
	 * <pre>
	 * 
	 * Process line of top output below Oreo, e.g.
	 *  PID CPU% S #THR    VSS     RSS PCY UID      Name
	 * 8991   30% R  46 1551636K  99972K  bg u0_a36   com.example.app
	 * 
	 * Process line of top output on Oreo or above, only u0_ users match, e.g.
	 * 8007 u0_a123      20   0 2434584 113196  65252 S  11.8  21.6   2:53.10 com.example.app
	 * 
	 */
	private static final String REGEX_OREO = "^\\s*(\\d+)\\s+(u0_\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)$";
	/**
	 * Captures an integer percentage with whitespace on both sides, e.g. "8991   30% R" yields 30;
	 * a decimal such as 30.5% does not match.
	 */
	private static final String REGEX = "\\s+(\\d+)%\\s+";

	public NBSCpuTrack(String taskID, NBSDeviceEntity entity, NBSCommonData commonData, String packageName) {
		this.taskId = taskID;
		this.iDevice = entity.getIdevice();
		this.serialNumber = entity.getSerialNumber();
		this.packageName = packageName;
		this.commonData = commonData;
		
		this.numberOfCpuCores = getNumberOfCpuCores(this.iDevice);

		String cmd = null;
		// Oreo can not share the same command.
		int apiLevel = iDevice.getVersion().getApiLevel();
		// This API-level test must agree with the one in parseCpuData, since each command's output
		// is read by a different parser.
		if (apiLevel < 26) {
			cmd = String.format("adb -s %s shell top -d 0 -n 1 ", this.serialNumber);
		} else {
			cmd = String.format("adb -s %s shell top -n 1 -b ", this.serialNumber);
		}
		// 不经 shell 执行（包名来自任务），含包名的行在 trackData 中筛选
		this.command = cmd.trim().split("\\s+");
	}

	/**
	 * Counts entries of /sys/devices/system/cpu whose names are cpu followed by digits, e.g. cpu0
	 * through cpu7 give 8; any failure, including non-numeric output, is logged and yields 0.
	 */
	private int getNumberOfCpuCores(IDevice device) {
		int number = 0;
		try {
			String numberCommand = String.format("adb -s %s shell ls /sys/devices/system/cpu", device.getSerialNumber());
			String[] grepCmd = NBSShellCommand.getCommandWithPipe(numberCommand, "-c \"cpu[0-9]\\{1,\\}\"");
			String coreNumbr = NBSShellCommand.getCommandOutput(grepCmd, NBSDirConfig.ROOT);
			number = Integer.parseInt(coreNumbr.trim());
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
		}
		return number;
	}

	/**
	 * Returns null only for null output; an empty string still yields a sample with cpuUser 0.
	 */
	public NBSCpuData parseCpuData(String commandOutput, long userTime, int threadCount, long timeStamp) {
		if (commandOutput == null) {
			return null;
		}
		double sum = 0;
		int apiLevel = iDevice.getVersion().getApiLevel();
		if (apiLevel < 26) {
			sum = parseCpuUsageForVersionBelowOreo(commandOutput);
		} else {
			sum = parseCpuUsageForOreoVersionOrAbove(commandOutput);
		}

		NBSCpuData cpuData = new NBSCpuData();
		cpuData.timestamp = timeStamp;
		cpuData.cpuUser = sum;
		cpuData.cpuUserTime = userTime;
		cpuData.threadCount = threadCount;
		
		return cpuData;
	}

	/**
	 * Parse the process cpu usage, the command output for version below Oreo
	 */
	private double parseCpuUsageForVersionBelowOreo(String commandOutput) {
		double sum = 0;
		try {
			String[] lines = commandOutput.split("\n");
			for (String line : lines) {
				if (line == null) {
					continue;
				}
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// Input lines are already filtered to those containing the package name, so every
				// matching line is summed, including other processes whose names contain it.
				Pattern p = Pattern.compile(REGEX);
				Matcher m = p.matcher(line);
				if (m.find()) {
					double cpu = Double.parseDouble(m.group(1));
					sum += cpu;
					// record the process info of every matching line
					parseProcessInfo(line);
				}
			}
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
		}
		// On this path the summed percentages are not divided by the core count; anything above
		// 100 is clamped to 100 and logged.
		if (sum > 100) {
			sum = 100;
			String errorMsg = String.format("cpu usage is over 100, sum: %s, commandOutput %s", sum, commandOutput);
			NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.serialNumber, errorMsg);
		}

		return sum;
	}

	/**
	 * Parse command <code> top -n 1 -b </code> for versions Oreo(8.) or above
	 */
	private double parseCpuUsageForOreoVersionOrAbove(String commandOutput) {
		List<Double> list = new ArrayList<Double>();
		double sum = 0;
		try {
			String[] lines = commandOutput.split("\n");
			for (String line : lines) {
				if (line == null) {
					continue;
				}
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// REGEX_OREO needs exactly twelve whitespace-separated fields with the second
				// starting u0_; group 1 is the pid, 2 the user, 8 the state, 9 the CPU value and
				// 12 the name.
				Pattern p = Pattern.compile(REGEX_OREO);
				Matcher m = p.matcher(line);
				if (m.find()) {
					double cpu;
					try {
						// group 9 is the CPU% column
						cpu = Double.parseDouble(m.group(9));
						list.add(cpu);
						sum += cpu;
						parseProcessInfoForOreoVersionOrAbove(m);
					} catch (Exception e) {
						NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
					}
				}
			}
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
		}

		// average over the cpu cores
		if (numberOfCpuCores > 0) {
			sum = sum / numberOfCpuCores;
		}

		if (sum > 100) {
			sum = 100;
			String errorMsg = String.format("cpu usage is over 100, sum: %s, commandOutput %s, list: %s", sum, commandOutput, Arrays.toString(list.toArray()));
			NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.serialNumber, errorMsg);
		}

		return sum;
	}

	/**
	 * Cuts fields from a pre-Oreo top line by character positions: pid before the first space, CPU
	 * before '%', VSS before the first 'K', RSS between the first and second 'K', the user from
	 * "u0_a" to the next space, and the name after the last space. A missing marker generally
	 * makes a substring or parse throw, which is logged, and then nothing is put into processPids.
	 */
	private void parseProcessInfo(String line) {
		if (line.isEmpty()) {
			return;
		}
		line = line.trim();
		int pidEnd = line.indexOf(' ');
		int percentIndex = line.indexOf('%');
		int spaceBeforeCpu = line.lastIndexOf(' ', percentIndex);
		int vssEnd = line.indexOf('K');
		int rssEnd = line.indexOf('K', vssEnd+1);				
		int spaceBeforeVss = line.lastIndexOf(' ', vssEnd);
		int userStart = line.indexOf("u0_a");
		int userEnd = line.indexOf(' ', userStart);
		int spaceBeforeName = line.lastIndexOf(' ', line.length()-1);
		// The state starts two characters after '%', skipping "% ", and runs to the next space, so
		// "30% R  46" yields R.
		int stateEnd = line.indexOf(' ', percentIndex+2);
		String state = "";
		if(-1 == stateEnd){
			String errorMsg = String.format("cannot get the state: line: %s", line);
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, errorMsg);
		}else{
			state = line.substring(percentIndex+2, stateEnd);
		}

		NBSProcessInfo process = new NBSProcessInfo();
		try {
			/*
			 * Args from top <pre>         
			 *  PID CPU% S #THR     VSS     RSS PCY UID      Name
			 * 8991  30%  R  46 1551636K  99972K  bg u0_a36   com.example.app </pre>
			 */
			process.pid = Integer.parseInt(line.substring(0, pidEnd));
			process.cpuRate = Double.parseDouble(line.substring(spaceBeforeCpu+1, percentIndex));
			process.vss = Integer.parseInt(line.substring(spaceBeforeVss+1,vssEnd));
			process.rss = Integer.parseInt(line.substring(vssEnd+1,rssEnd).trim());
			process.user = line.substring(userStart,userEnd);
			process.name = line.substring(spaceBeforeName+1, line.length());			
			// Keyed by name, so a later line with the same name replaces the earlier entry.
			commonData.processPids.put(process.name, process);
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
		}
	}

	private void parseProcessInfoForOreoVersionOrAbove(Matcher m) {
		NBSProcessInfo process = new NBSProcessInfo();
		try {
			/*
			 * Args from top <pre>
			 * 8009 u0_a123      20   0 2415848 103688  62004 S   8.8   2.1   0:37.46 com.example.app </pre>
			 */
			process.pid = Integer.parseInt(m.group(1));
			process.cpuRate = Double.parseDouble(m.group(9));
			process.user = m.group(2);
			process.name = m.group(12);
			process.state = m.group(8);

			// record the process info of every matching line
			commonData.processPids.put(process.name, process);
		} catch (Exception e) {
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, e);
		}
	}

	/**
	 * Takes one top snapshot, keeps the lines containing packageName and enrolls one sample for
	 * timeStamp. If the command is null or fails, commandOutput stays empty, so a sample with
	 * cpuUser 0 is still enrolled.
	 */
	public void trackData(long timeStamp) {
		String commandOutput = "";
		long userTime = 0;
		try {
			if (null == this.command) {
				String info = "command is null or empty";
				NBSLoggerFormat.automatedTestLogInfo(this.taskId, this.serialNumber, info);
			}else{
				commandOutput = Arrays.stream(NBSShellCommand.getCommandOutput(this.command).split("\n"))
						.filter(line -> line.contains(packageName)).collect(Collectors.joining("\n"));
				userTime = getUserTime(false, commonData.getMainPid(packageName));
			}
		} catch (Exception e) {
			String errorMsg = String.format("add cpu data to queue error, exception: %s", e.getMessage());
			NBSLoggerFormat.automatedTestLogError(this.taskId, this.serialNumber, errorMsg);
		}
		// The size of processPids is read as an argument before parseCpuData runs, so it counts
		// the entries present before this snapshot is parsed.
		NBSCpuData cpuData = parseCpuData(commandOutput, userTime, commonData.processPids.size(), timeStamp);
		
		NBSMonitorDataCenter.enrollMonitorData(this.serialNumber, cpuData);
	}
	
	public long getUserTime(boolean isEnd, int mainPid){
		return 0;
	}
}
