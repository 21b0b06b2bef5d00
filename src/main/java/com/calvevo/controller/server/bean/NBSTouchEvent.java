package com.calvevo.controller.server.bean;

import java.util.ArrayList;

public class NBSTouchEvent {
	private int x;
	private int y;
	private ArrayList<String> serialNumList;

	public void addSerialNumber(String serialNumber) {
		if (serialNumList == null) {
			serialNumList = new ArrayList<>();
		}
		serialNumList.add(serialNumber);
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public ArrayList<String> getSerialNumList() {
		return serialNumList;
	}

}
