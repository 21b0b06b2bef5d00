/*
 * Names a package, an activity within it and a list of serial numbers. It exposes them only
 * through getters, with no setters or constructor.
 */
package com.calvevo.controller.server.bean;

import java.util.List;

public class NBSOpenActivityBean {
	private String packageName;
	private String activityName;
	private List<String> serialNumList;

	public String getActivityName() {
		return activityName;
	}

	public List<String> getSerialNumList() {
		return serialNumList;
	}

	public String getPackageName(){
		return packageName;
	}
}
