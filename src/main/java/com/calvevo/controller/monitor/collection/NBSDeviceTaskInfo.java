package com.calvevo.controller.monitor.collection;

import com.android.ddmlib.IDevice;
import com.calvevo.controller.entity.NBSDeviceEntity;

/**
 * @Title: NBSDeviceTaskInfo
 * @Package com.calvevo.controller.monitor.collection
 * @Description: 设备任务
 */
public class NBSDeviceTaskInfo {

  //项目id
  public String projectId = "";
  //任务id
  public String taskId = "";
  public NBSDeviceEntity deviceEntity = null;
  public IDevice iDevice = null;
  //设备序列号
  public String serialNumber = "";
  /**
   * True for the automated-task constructor, false for the manual one.
   */
  public boolean controlDevice = false;
  public String apkPath = "";
  public String scriptPath = "";
  //启动Activity
  public String mainActivity = "";
  //统一包名
  public String packageName = "";
  /**
   * Both public constructors overwrite this default.
   */
  public TestMode testMode = TestMode.MONKEY;
  public NBSAutomatedTestCommandParser taskCommandParser;
  public long startTime = -1;
  public long endTime = -1;

  /**
   * 构造函数
   *
   * @param projectId
   * @param taskId
   * @param deviceEntity
   * @param packageName
   */
  public NBSDeviceTaskInfo(String projectId, String taskId, NBSDeviceEntity deviceEntity,
      String packageName) {
    // A manual test has no apk, activity or script, hence the empty strings.
    this(projectId, taskId, deviceEntity, false, "", "", packageName, "");
    testMode = TestMode.MANUAL_TEST;
  }

  /**
   * 构造函数
   *
   * @param projectId
   * @param taskId
   * @param deviceEntity
   * @param controlDevice
   * @param apkPath
   * @param mainActivity
   * @param packageName
   * @param scriptPath
   */
  private NBSDeviceTaskInfo(String projectId, String taskId, NBSDeviceEntity deviceEntity,
      boolean controlDevice, String apkPath, String mainActivity, String packageName,
      String scriptPath) {
    this.projectId = projectId;
    this.taskId = taskId;
    this.deviceEntity = deviceEntity;
    this.controlDevice = controlDevice;
    // A null entity leaves iDevice null and serialNumber empty.
    if (null != deviceEntity) {
      this.iDevice = deviceEntity.getIdevice();
      this.serialNumber = iDevice.getSerialNumber();
    }
    this.apkPath = apkPath;
    this.mainActivity = mainActivity;
    this.packageName = packageName;
    this.scriptPath = scriptPath;
  }

  /**
   * 构造函数
   *
   * @param projectId
   * @param taskId
   * @param deviceEntity
   * @param apkPath
   * @param mainActivity
   * @param packageName
   * @param scriptPath
   * @param testMode
   * @param taskCommandParser
   */
  public NBSDeviceTaskInfo(String projectId, String taskId, NBSDeviceEntity deviceEntity,
      String apkPath, String mainActivity, String packageName,
      String scriptPath, TestMode testMode, NBSAutomatedTestCommandParser taskCommandParser) {
    // Calls the private constructor with controlDevice true, then sets the mode and parser it does
    // not take.
    this(projectId, taskId, deviceEntity, true, apkPath, mainActivity, packageName, scriptPath);
    this.testMode = testMode;
    this.taskCommandParser = taskCommandParser;
  }

  public enum TestMode {
    //自动化测试
    AUTO_TEST,
    MONKEY,
    MANUAL_TEST
  }
}
