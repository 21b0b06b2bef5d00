/*
 * Holds a list of serial numbers with a local path and a remote path. All three are
 * package-visible fields with getters only.
 */
package com.calvevo.controller.server.bean;

import java.util.List;

public class NBSPushBean {
	List<String> serialNumberList;
	String localPath;

	String remotePath;

	public List<String> getSerialNumberList() {
		return serialNumberList;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getRemotePath() {
		return remotePath;
	}
}
