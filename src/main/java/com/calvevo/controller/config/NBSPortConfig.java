/*
 * Start and end port numbers bounding separate ranges for touch, screen, apk, appium and HTTP
 * server use; the pairs shown do not overlap.
 */
package com.calvevo.controller.config;

// 端口配置类
public class NBSPortConfig {

	public static final int touchPortStart = 7000;

	public static final int touchPortEnd = 7499;

	public static final int screenPortStart = 7500;

    public static final int screenPortEnd = 7999;

	public static final int apkPortStart = 10000;

	public static final int apkPortEnd = 10500;

    public static final int appiumPortStart = 4800;

    public static final int appiumPortEnd = 6000;

    public static final int httpServerPortStart = 8880;

    public static final int httpServerPortEnd = 8980;
}
