/*
 * Turns automated-test requests into prepared test runs. The static parseCommand reads one JSON
 * command and checks that every listed device is connected. It then returns a parser holding
 * derived apk and script paths and download URLs, or null. The instance method parseTaskInfo walks
 * the data array of a server response and overwrites this object's fields with each entry. It
 * makes sure the apk is on disk, writes the decoded script and hands this same object to
 * NBSSysUtils.handleControllerTest once per usable entry.
 */
package com.calvevo.controller.monitor.collection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSApkInfo;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSApkUtil;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;

/**
 * @Title: NBSAutomatedTestCommandParser
 * @Package com.calvevo.controller.monitor.collection
 * @Description: 自动化测试
 */
public class NBSAutomatedTestCommandParser extends NBSTaskCommandParser {

  /**
   * Package-private fields shared by both paths: parseCommand fills them through the private
   * constructor, and parseTaskInfo reassigns them for every entry.
   */
  String projectId = "";
  String taskId = "";
  NBSDeviceTaskInfo.TestMode testMode = null;
  JsonArray serialNumberArray = null;
  String apkPath = "";
  String apkUrl = "";
  int download = 0;
  String mainActivity = "";
  String packageName = "";
  String scriptPath = "";
  String scriptUrl = "";
  String appName = "";



  /**
   * The fields below are set only by parseTaskInfo, and each holds the values of the most recently
   * processed data entry.
   */
  private String appDataServerUrl = "";
  private int taskIdInt = 0;
  private int taskType = 0;
  private long startTime = 0;
  private long endTime = 0;
  private long serverTime = 0;
  private int timeout = 0;
  private String script = "";
  private int scriptSize = 0;
  private String md5 = "";
  private int appId = 0;
  private String appUrl = "";
  private String plistUrl = "";
  private String bundleId = "";
  private String appMd5 = "";
  private String appTitle = "";
  private String appVersionName = "";
  private String appVersionCode = "";
  private String launchBundleId = "";
  /**
   * Starts as an empty object, so getsContext returns a non-null value before any task is parsed.
   */
  private JsonObject sContext = new JsonObject();
  private int hdModelId = 0;
  private int brandId = 0;
  private int cityId = 0;
  private int osId = 0;
  private int ispId = 0;
  private int connectId = 0;



  /**
   * 构造函数
   *
   * @param projectId
   * @param taskId
   * @param testMode
   * @param serialNumberArray
   * @param apkPath
   * @param apkUrl
   * @param mainActivity
   * @param packageName
   * @param scriptPath
   * @param scriptUrl
   */
  private NBSAutomatedTestCommandParser(String projectId,
      String taskId,
      NBSDeviceTaskInfo.TestMode testMode,
      JsonArray serialNumberArray,
      String apkPath,
      String apkUrl,
      String mainActivity,
      String packageName,
      String scriptPath,
      String scriptUrl) {
    this.projectId = projectId;
    this.taskId = taskId;
    this.testMode = testMode;
    this.serialNumberArray = serialNumberArray;
    this.apkPath = apkPath;
    this.apkUrl = apkUrl;
    this.mainActivity = mainActivity;
    this.packageName = packageName;
    this.scriptPath = scriptPath;
    this.scriptUrl = scriptUrl;
  }

  /**
   * Leaves every field at its initial value until parseTaskInfo assigns them.
   */
  public NBSAutomatedTestCommandParser() {
  }

  /**
   * 解析命令
   *
   * @param jsonValue
   * @return
   */
  static NBSAutomatedTestCommandParser parseCommand(String jsonValue) {
    // Declared outside the try so the error message can name the task whenever its id was read
    // before a failure; otherwise it logs as empty.
    String taskId = "";
    JsonParser jsonParser = new JsonParser();
    // A missing key makes get return null and the next call throw. A non-object root, an
    // unparsable devices string or a bad value also throw. Every such failure is logged with the
    // raw command and yields null.
    try {
      //获取信息
      JsonObject jsonObject = (JsonObject) jsonParser.parse(jsonValue);
      String projectId = jsonObject.get("projectId").getAsString();
      taskId = jsonObject.get("taskId").getAsString();
      // The devices value is a string that itself holds a JSON array, so it is parsed a second
      // time below into serial numbers.
      String serialNumberString = jsonObject.get("devices").getAsString();
      // This runs before the device check, so an unknown automation type is logged but does not
      // stop parsing, and the parser is then built with a null test mode.
      NBSDeviceTaskInfo.TestMode testMode = getTestMode(taskId, jsonObject);
      String packageName = jsonObject.get("packageName").getAsString();
      String launchableActivity = jsonObject.get("launchableActivity").getAsString();
      JsonElement element = jsonParser.parse(serialNumberString);
      JsonArray serialNumberArray = element.getAsJsonArray();
      // A single unconnected device rejects the whole command with null.
      boolean isTaskValid = checkTaskValid(taskId, serialNumberArray);
      if (!isTaskValid) {
        return null;
      }

      // 设置apk文件路径
      String apkPath = String.format("%s%s%s.apk", NBSGlobals.NODE_APK_DIRECTORY, File.separator,
          taskId);
      // The script file name is derived from the task id, while the apk file name uses the task id
      // unchanged.
      String testcaseName = getTestcasePath(taskId);
      // 设置脚本文件路径
      String scriptPath = String
          .format("%s%s%s.py", NBSGlobals.NODE_TEST_CASE_DIRECTORY, File.separator, testcaseName);

      String apkTaskId = jsonObject.get("apkTaskId").getAsString();
      // The port goes through Integer.toString because MessageFormat formats a number argument
      // with locale grouping, which would turn a port such as 8080 into "8,080".
      String apkUrl = MessageFormat.format("http://{0}:{1}/uploadfile?id={2}&filetype={3}",
          NBSGlobalConfig.DATA_SERVER_IP, Integer.toString(NBSGlobalConfig.DATA_SERVER_PORT),
          apkTaskId, "apk");

      String scriptTaskId = jsonObject.get("scriptTaskId").getAsString();
      String scriptUrl = MessageFormat.format("http://{0}:{1}/uploadfile?id={2}&filetype={3}",
          NBSGlobalConfig.DATA_SERVER_IP, Integer.toString(NBSGlobalConfig.DATA_SERVER_PORT),
          scriptTaskId, "py");
      logApkScriptInfo(taskId, apkPath, apkUrl, scriptPath, scriptUrl);
      return new NBSAutomatedTestCommandParser(projectId, taskId, testMode, serialNumberArray,
          apkPath,
          apkUrl, launchableActivity, packageName, scriptPath, scriptUrl);
    } catch (Exception e) {
      String errorMessage = String.format("taskId: %s, parse command error, command: %s, message: %s",
          taskId, jsonValue, e.getMessage());
      NBSLoggerFormat.error(errorMessage);
      return null;
    }
  }

  /**
   * 获取脚本相对路径
   * @param taskId
   * @return
   */
  private static String getTestcasePath(String taskId) {
    // Letters are kept, a digit d becomes the letter 'a'+d, '-' becomes 'z', and any other
    // character is dropped. For example, "ab-12" gives "abzbc" and "T_9" gives "Tj".
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < taskId.length(); i++) {
      char currentChar = taskId.charAt(i);

      if (Character.isLetter(currentChar)) {
        result.append(currentChar);
      } else if (Character.isDigit(currentChar)) {
        int digit = Character.getNumericValue(currentChar);
        result.append((char) ('a' + digit));
      } else if (currentChar == '-') {
        result.append('z');
      }
    }

    return result.toString();
  }

  /**
   * 获取测试模式
   *
   * @param taskId
   * @param object
   * @return
   */
  private static NBSDeviceTaskInfo.TestMode getTestMode(String taskId, JsonObject object) {
    // Matching is exact and case-sensitive against two strings; anything else is logged and yields
    // null.
    String automationType = object.get("automationType").getAsString();
    NBSDeviceTaskInfo.TestMode testMode = null;
    if (automationType.equals("Android Appium")) {
      testMode = NBSDeviceTaskInfo.TestMode.AUTO_TEST;
    } else if (automationType.equals("Android Monkey")) {
      testMode = NBSDeviceTaskInfo.TestMode.MONKEY;
    } else {
      String errorInfo = String.format("taskId: %s, unknown automation type: %s", taskId,
          automationType);
      NBSLoggerFormat.error(errorInfo);
    }
    return testMode;
  }

  /**
   * 检查任务是否有效
   *
   * @param taskId
   * @param deviceArray
   * @return
   */
  private static boolean checkTaskValid(String taskId, JsonArray deviceArray) {
    // 检查设备是否都已连接到控制器
    boolean isTaskValid = true;
    // Every entry is checked rather than stopping at the first unconnected device, so the log
    // lists all missing devices for the task.
    for (JsonElement element : deviceArray) {
      String serialNumber = element.getAsString();
      if (!NBSDeviceContainerHandler.hasDevice(serialNumber)) {
        isTaskValid = false;
        String errorMessage = String
            .format("device: %s does not connect to the controller", serialNumber);
        NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, errorMessage);
      }
    }
    if (!isTaskValid) {
      String errorMessage = String
          .format(
              "the controller cannot run the task: %s, because some devices does not connect to the controller",
              taskId);
      NBSLoggerFormat.error(errorMessage);
    }
    return isTaskValid;
  }

  /**
   * 记录apk和脚本信息到日志文件
   *
   * @param taskId
   * @param apkPath
   * @param apkUrl
   * @param scriptPath
   * @param scriptUrl
   */
  private static void logApkScriptInfo(String taskId, String apkPath, String apkUrl,
      String scriptPath, String scriptUrl) {
    NBSLoggerFormat.info(String.format("taskId: %s, apkPath: %s", taskId, apkPath));
    NBSLoggerFormat.info(String.format("taskId: %s, apkUrl: %s", taskId, apkUrl));
    NBSLoggerFormat.info(String.format("taskId: %s, scriptPath: %s", taskId, scriptPath));
    NBSLoggerFormat.info(String.format("taskId: %s, scriptUrl: %s", taskId, scriptUrl));
  }

  /**
   * For each element of response.data, this reads the task, script, app and context values into
   * this object, prepares the local apk and script files, then runs the test. Missing keys or
   * malformed script text throw outside the inner try, which ends the loop for all remaining
   * entries.
   */
  public void parseTaskInfo(JsonObject response, String appDataServerUrl, NBSDeviceEntity deviceEntity) {
    String serialNumber = deviceEntity.getSerialNumber();
    JsonArray data = response.get("data").getAsJsonArray();
    int size = data.size();
    for (int i = 0; i < size; i++) {
      JsonObject d = data.get(i).getAsJsonObject();

      this.appDataServerUrl = appDataServerUrl;
      taskId = d.get("tpID").getAsString();
      // The device records each entry's task id as soon as it is read, even when that entry is
      // later skipped.
      deviceEntity.setCurrentTaskId(taskId);
      taskIdInt = d.get("taskID").getAsInt();
      taskType = d.get("taskType").getAsInt();
      startTime = d.get("startTime").getAsLong();
      endTime = d.get("endTime").getAsLong();
      serverTime = d.get("serverTime").getAsLong();
      timeout = d.get("timeout").getAsInt();

      JsonObject param = d.get("param").getAsJsonObject();
      JsonObject scriptInfo = param.get("scriptInfo").getAsJsonObject();
      String encodeScript = scriptInfo.get("script").getAsString();
      // The basic decoder throws IllegalArgumentException on line breaks or URL-safe characters,
      // and the decoded bytes are read as UTF-8.
      Base64.Decoder decoder = Base64.getDecoder();
      script = new String(decoder.decode(encodeScript), StandardCharsets.UTF_8);

      scriptSize = scriptInfo.get("scriptSize").getAsInt();
      md5 = scriptInfo.get("md5").getAsString();

      JsonObject appInfo = param.get("appInfo").getAsJsonObject();
      appId = appInfo.get("appID").getAsInt();
      appUrl = appInfo.get("appUrl").getAsString();
      plistUrl = appInfo.get("plistUrl").getAsString();
      bundleId = appInfo.get("bundleId").getAsString();
      appMd5 = appInfo.get("appMd5").getAsString();
      appTitle = appInfo.get("appTitle").getAsString();
      appVersionName = appInfo.get("appVersionName").getAsString();
      launchBundleId = appInfo.get("launchBundleId").getAsString();

      sContext = d.get("scontext").getAsJsonObject();
      hdModelId = sContext.get("hdModelID").getAsInt();
      brandId = sContext.get("brandID").getAsInt();
      cityId = sContext.get("cityID").getAsInt();
      osId = sContext.get("osID").getAsInt();
      ispId = sContext.get("ispID").getAsInt();
      connectId = sContext.get("connectID").getAsInt();

      // These values are fixed on this path: a literal project id, the bundle id as package name,
      // automated-test mode, and a one-element device array holding only this device.
      projectId = "projectId";
      packageName = bundleId;
      testMode = NBSDeviceTaskInfo.TestMode.AUTO_TEST;
      serialNumberArray = new JsonArray();
      serialNumberArray.add(serialNumber);

      // 设置apk文件路径
      String apkName = packageName + "_" + appVersionCode + "_" + appMd5;
      // The apk name joins package, version code and app md5 with underscores, so a file already
      // on disk under that name is reused without downloading.
      apkPath = String.format("%s%s%s.apk", NBSGlobals.NODE_APK_DIRECTORY, File.separator,
              apkName);
      // 设置url
      apkUrl = appUrl;

      File apkFile = new File(apkPath);
      if (!apkFile.exists()) {
        // 进行文件下载
        System.err.println("开始下载apk");
        download = NBSSysUtils.getFiles(apkPath, apkUrl);
        System.err.println("apk下载完成");
        // A negative result from getFiles skips this entry without running the test.
        if (download < 0) {
          continue;
        }
      }

      // 读取apk信息, 获取main activity
      try {
        NBSApkInfo apkInfo = (new NBSApkUtil()).getApkInfo(apkPath);
        // A null result means the apk could not be read, so the file is deleted and a later entry
        // with the same name downloads it again instead of reusing it.
        if (null == apkInfo) {
          String errorMessage = "fail to get apk";
          NBSLoggerFormat.automatedTestLogError(taskId, "", errorMessage);
          // 如果获取APK信息失败，则删除下载的文件
          NBSFileUtil.deleteFile(apkPath);
          continue;
        }
        mainActivity = apkInfo.getLaunchableActivity();
      } catch (Exception exception) {
        // An exception while reading the apk is logged and the entry is skipped, but unlike the
        // null case the file stays on disk.
        NBSLoggerFormat.error(exception);
        continue;
      }

      // 设置脚本文件路径
      String scriptName = packageName + "_" + appVersionCode + "_" + md5;
      // Unlike the .py path in parseCommand, this path writes a .js file named from package,
      // version code and script md5.
      scriptPath = String
              .format("%s%s%s.js", NBSGlobals.NODE_TEST_CASE_DIRECTORY, File.separator, scriptName);
      NBSFileUtil.writeToFile(scriptPath, script);

      // The handler receives this same object, whose fields hold the current entry until the next
      // iteration overwrites them.
      NBSSysUtils.handleControllerTest(this);
    }

  }

  public String getAppDataServerUrl() {
    return appDataServerUrl;
  }

  public int getTaskIdInt() {
    return taskIdInt;
  }

  public JsonObject getsContext() {
    return sContext;
  }
}
