/*
 * Sends the serial numbers of the devices held by NBSDeviceContainerHandler to one socket.io
 * client as a JSON array string under the device.device_list event.
 */
package com.calvevo.controller.server.websocket.sender;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.NBSWebsocketServer;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;

public class NBSDeviceWSSender {
	private static SocketIOServer server = NBSWebsocketServer.getServer();
	
	public static void sendDeviceList(SocketIOClient client) {
		client.sendEvent("device.device_list", deviceListToJson());
	}
	
	/**
	 * Only serial numbers go into the array: two devices give ["A","B"], and an empty container
	 * gives [].
	 */
	private static String deviceListToJson() {
		JsonArray deviceList = new JsonArray();
		for (NBSDeviceEntity deviceEntity : NBSDeviceContainerHandler.getDevices()) {
			deviceList.add(deviceEntity.getSerialNumber());
		}
		return deviceList.toString();
	}
}
