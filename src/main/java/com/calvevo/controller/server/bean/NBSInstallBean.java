/*
 * Holds a serial number and an APK path, readable only through getters.
 */
package com.calvevo.controller.server.bean;

public class NBSInstallBean {
	String serialNumber;

	String apkPath;

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getApkPath() {
		return apkPath;
	}
}
