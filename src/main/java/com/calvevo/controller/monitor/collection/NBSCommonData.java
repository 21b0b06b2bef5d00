/*
 * Gathers per-device figures for a test task over adb. The constructor builds a ps command
 * filtered by package name and at once reads total, free and available RAM from /proc/meminfo. The
 * network type is fixed to "wifi". processPids maps package names to process info, which
 * getMainPid reads. getUid looks up a process's uid from its /proc status file.
 */
package com.calvevo.controller.monitor.collection;

import com.android.ddmlib.IDevice;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Title: NBSCommonData
 * @Package com.calvevo.controller.monitor.collection
 * @Description: 公共数据
 */
public class NBSCommonData {

  //进程id
  public Map<String, NBSProcessInfo> processPids = new ConcurrentHashMap<>();
  //cpu使用率
  public double cpuUser = 0.0;
  public long cpuUserTime = 0;
  public double totalPss = 0;
  //手机RAM内存总量
  public long ramTotal = 0;
  //手机空闲RAM内存大小
  public long ramFree = 0;
  //手机可用RAM内存大小
  public long ramAvailable = 0;
  //手机总内存大小
  public long romTotal = 0;
  //手机剩余内存大小
  public long romFree = 0;
  //网络类型
  public String networkType = "";

  private String taskId = null;
  private IDevice iDevice = null;
  private String serialNumber = null;
  /**
   * The ps command piped through a filter on the package name, built once in the constructor.
   */
  private String[] command = null;

  /**
   * 构造函数
   *
   * @param taskId
   * @param device
   * @param packageName
   */
  NBSCommonData(String taskId, IDevice device, String packageName) {
    this.taskId = taskId;
    this.iDevice = device;
    // getSerialNumber is called on the device here, so a null device fails before any command is
    // built.
    this.serialNumber = device.getSerialNumber();

    String cmd = String.format("adb -s %s shell ps", serialNumber);
    //构建按包名过滤进程列表的命令
    this.command = NBSShellCommand.getCommandWithPipe(cmd, packageName);
    initialize();
  }

  /**
   * 初始化
   */
  private void initialize() {
    //初始化手机RAM内存总量,手机RAM内存大小
    initializeRamMemory();
    //手机网络类型
    networkType = getNetworkType();
  }

  /**
   * 手机网络类型
   *
   * @return
   */
  private String getNetworkType() {
    //待定
    return "wifi";
  }

  /**
   * Static, so RAM can be read for any device. Returns {total, free, available} in kB, with each
   * value left at 0 if its line was not seen.
   */
  public static long[] getRamInfo(IDevice iDevice) {
    //获取RAM数据
    String command = "cat /proc/meminfo";
    String output = NBSShellCommand.getShellCommandOutput(iDevice, command);
    BufferedReader bufferedReader = new BufferedReader(new StringReader(output));
    String line;
    String serialNumber = iDevice.getSerialNumber();

    long ramTotal = 0L;
    long ramFree = 0L;
    long ramAvailable = 0L;
    try {
      // Lines are matched by substring, so "MemTotal:  3809284 kB" loses its label and unit and
      // parses as 3809284. Reading stops at MemAvailable; if that line is absent, the whole output
      // is scanned and available stays 0.
      while ((line = bufferedReader.readLine()) != null) {
        int index;
        //获取RAM总量
        index = line.indexOf("MemTotal");
        if (0 <= index) {
          String memText = line.replace("MemTotal:", "").replace("kB", "")
              .trim();
          ramTotal = Long.parseLong(memText);
        }

        //获取RAM内存大小
        index = line.indexOf("MemFree");
        if (0 <= index) {
          String memText = line.replace("MemFree:", "").replace("kB", "")
              .trim();
          ramFree = Long.parseLong(memText);
        }

        //获取RAM可用内存大小, 读到后结束
        index = line.indexOf("MemAvailable");
        if (0 <= index) {
          String memText = line.replace("MemAvailable:", "").replace("kB", "")
              .trim();
          ramAvailable = Long.parseLong(memText);
          break;
        }
      }
    } catch (Exception e) {
      // A line that fails to parse ends the scan; values read before it are kept and the rest stay
      // 0.
      String errorMessage = String
          .format("fail to get ram memory, message: %s", e.getMessage());
      NBSLoggerFormat.deviceLogError(serialNumber, errorMessage);
    }
    return new long[]{ramTotal, ramFree, ramAvailable};
  }


  /**
   * 初始化手机RAM内存总量,手机RAM内存大小
   */
  private void initializeRamMemory() {
    long[] ram = getRamInfo(iDevice);
    this.ramTotal = ram[0];
    this.ramFree = ram[1];
    this.ramAvailable = ram[2];
  }

  /**
   * 获取主进程pid
   *
   * @return
   */
  public int getMainPid(String packageName) {
    int pid = -1;
    try {
      // Returns -1 when the package has no entry. If the entry is removed between containsKey and
      // get, the resulting exception is logged and -1 is returned as well.
      if (!processPids.containsKey(packageName)) {
        return pid;
      }
      NBSProcessInfo processInfo = processPids.get(packageName);
      return processInfo.pid;
    } catch (Exception e) {

      String errorInfo = String
          .format("fail to get processInfo.pid, exception: %s",
              e.getMessage());
      NBSLoggerFormat.deviceLogError(serialNumber, errorInfo);
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    }
    return pid;
  }

  /**
   * 获取app的Uid
   *
   * @param pid
   * @return
   */
  public int getUid(int pid) {
    String statusCommand = String.format("adb -s %s shell cat /proc/%d/status", serialNumber, pid);
    String statusInfo = NBSShellCommand.getCommandOutput(statusCommand);
    String uidText = "Uid:";
    // Takes the first "Uid:" line, whose fields are tab-separated, so col[1] is the first uid
    // listed. Returns -1 when that line is missing, has no following newline, or its value does
    // not parse.
    int startIndex = statusInfo.indexOf(uidText);
    if (startIndex > -1) {
      int nIndex = statusInfo.indexOf('\n', startIndex);
      if (nIndex > startIndex) {
        String line = statusInfo.substring(startIndex, nIndex).trim();
        //Uid:
        String[] col = line.split("\t");
        try {
          return Integer.parseInt(col[1]);
        } catch (Exception e) {
          NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
      }
    }
    return -1;
  }
}
