/*
 * Holds details of one installed app and turns part of them into a JSON object.
 */
package com.calvevo.controller.monitor.agent;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

/**
 * @Title: NBSAppInfo
 * @Package com.calvevo.controller.monitor.agent
 * @Description: app信息类
 */
public class NBSAppInfo extends NBSHarvestableObject {

  //app名字
  public String appName = "";
  //app包名
  public String packageName = "";
  //app版本
  public String versionName = "";
  //app版本代码
  public int versionCode = 0;
  //是否系统app
  public boolean isSystemApp = false;
  //app大小
  public String apkSize = "";
  //app路径
  public String apkPath = "";

  public String signature = "";

  public String mainActivity = "";

  public String applicationName = "";

  /**
   * Icon bytes start as an empty array rather than null.
   */
  public byte[] icon = new byte[0];

  /**
   * Only six fields are written: name, package, version name and code, size, and the system flag
   * as 1 or 0. Path, signature, main activity, application name and icon are left out.
   */
  @Override
  public JsonObject asJsonObject() {
    JsonObject jsonObject = new JsonObject();
    jsonObject.add("appName", new JsonPrimitive(this.appName));
    jsonObject.add("packageName", new JsonPrimitive(this.packageName));
    jsonObject.add("versionName", new JsonPrimitive(this.versionName));
    jsonObject.add("versionCode", new JsonPrimitive(this.versionCode));
    jsonObject.add("apkSize", new JsonPrimitive(this.apkSize));
    //boolean 转化 int
    jsonObject.add("isSystemApp", new JsonPrimitive(this.isSystemApp ? 1 : 0));
    return jsonObject;
  }
}
