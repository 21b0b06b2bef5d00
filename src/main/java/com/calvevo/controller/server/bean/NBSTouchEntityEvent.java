/*
 * Pairs an integer entity key with a list of serial numbers, with no setters to change either
 * after construction.
 */
package com.calvevo.controller.server.bean;

import java.util.ArrayList;

public class NBSTouchEntityEvent {
	private int entityKey;
	private ArrayList<String> serialNumList;

	/**
	 * Leaves entityKey at 0 and serialNumList null.
	 */
	public NBSTouchEntityEvent() {
	}

	public NBSTouchEntityEvent(int entityKey, ArrayList<String> serialNumList) {
		super();
		this.entityKey = entityKey;
		this.serialNumList = serialNumList;
	}

	public int getEntityKey() {
		return entityKey;
	}

	public ArrayList<String> getSerialNumList() {
		return serialNumList;
	}

	@Override
	public String toString() {
		return "TouchEntityEvent [entityKey=" + entityKey + ", serialNumList=" + serialNumList + "]";
	}

}
