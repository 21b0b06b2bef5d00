/*
 * Parses a manual-test command by reading project id, task id, device serial number, package name
 * and app name from JSON. It returns a parser holding them only when that device is connected to
 * the controller. If the device is not connected, a key is missing or the text is not a JSON
 * object, it logs the problem and returns null.
 */
package com.calvevo.controller.monitor.collection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;

/**
 * @Title: NBSManualTestCommandParser
 * @Package com.calvevo.controller.monitor.collection
 * @Description: 手动测试命令解析
 */
public class NBSManualTestCommandParser extends NBSTaskCommandParser {

  /**
   * Public fields, set once by the private constructor from the parsed command.
   */
  public String projectId = "";
  public String taskId = "";
  public String serialNumber = "";
  public String packageName = "";
  public String appName = "";
  /**
   * 构造函数
   *
   * @param projectId
   * @param taskId
   * @param serialNumber
   * @param packageName
   * @param appName
   */
  private NBSManualTestCommandParser(String projectId, String taskId, String serialNumber,
      String packageName, String appName) {
    this.projectId = projectId;
    this.taskId = taskId;
    this.serialNumber = serialNumber;
    this.packageName = packageName;
    this.appName = appName;
  }

  /**
   * 解析命令
   *
   * @param jsonValue
   * @return
   */
  static NBSManualTestCommandParser parseCommand(String jsonValue) {
    // Kept outside the try so the parse-error message can name the task when its id was read
    // before the failure.
    String taskId = "";
    JsonParser jsonParser = new JsonParser();
    try {
      //获取测试信息
      JsonObject jsonObject = (JsonObject) jsonParser.parse(jsonValue);
      String projectId = jsonObject.get("projectId").getAsString();
      taskId = jsonObject.get("taskId").getAsString();
      String serialNumber = jsonObject.get("serialNumber").getAsString();
      String packageName = jsonObject.get("packageName").getAsString();
      String appName = jsonObject.get("appName").getAsString();
      // A disconnected device is logged through the automated-test log with the task and serial
      // number, not through the general error log.
      if (!NBSDeviceContainerHandler.hasDevice(serialNumber)) {
        String errorMessage = String
            .format(
                "the controller cannot run the task: %s, because the device: %s does not connect to the controller",
                taskId, serialNumber);
        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, errorMessage);
        return null;
      }
      return new NBSManualTestCommandParser(projectId, taskId, serialNumber, packageName, appName);
    } catch (Exception e) {
      String errorMessage = String
          .format("taskId: %s, parse command error, command: %s, message: %s", taskId, jsonValue,
              e.getMessage());
      NBSLoggerFormat.error(errorMessage);
      return null;
    }
  }
}
