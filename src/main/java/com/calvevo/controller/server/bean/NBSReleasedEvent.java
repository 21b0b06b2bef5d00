package com.calvevo.controller.server.bean;

import java.util.ArrayList;

public class NBSReleasedEvent {
	private ArrayList<String> serialNumList;

	public void addSerialNumber(String serialNumber) {
		if (serialNumList == null) {
			serialNumList = new ArrayList<>();
		}
		serialNumList.add(serialNumber);
	}

	public ArrayList<String> getSerialNumList() {
		return serialNumList;
	}

}
