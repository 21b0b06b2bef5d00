/*
 * Handles package-change messages from a device agent. It reads the numeric message type, answers
 * "ok", passes the type and the JSON to the app manager, and closes the socket whether or not any
 * of this fails.
 */
package com.calvevo.controller.monitor.agent;

import com.google.gson.JsonObject;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSocketManager;

import java.net.Socket;

/**
 * @Title: NBSAppChangedListener
 * @Package com.calvevo.controller.monitor.agent
 * @Description: 手机app变化监听处理
 */
class NBSAppChangedListener implements NBSAgentManager.AgentMessageListener {

  /**
   * Serial number used only to tag error log entries for this device.
   */
  private String serialNumber;
  private NBSAppManager appManager;

  /**
   * 构造函数
   *
   * @param serialNumber
   * @param appManager
   */
  NBSAppChangedListener(String serialNumber, NBSAppManager appManager) {
    this.serialNumber = serialNumber;
    this.appManager = appManager;
  }

  /**
   * 处理agent发送的消息
   *
   * @param clientSocket
   * @param jsonObject
   */
  @Override
  public synchronized void handleMessage(Socket clientSocket, JsonObject jsonObject) {
    // The type number indexes NBSMessageType by declaration order, so 0 is PACKAGE_ADD and 3 is
    // BLUETOOTH_OFF. A missing key or a value outside 0..3 throws, and the error is logged below.
    try {
      //获取消息的类型
      NBSMessageType messageType = NBSMessageType.values()[jsonObject.get("type").getAsInt()];
      //往agent发送一个确认收到的消息
      NBSSocketManager.responseToClient(clientSocket, "ok");
      // The acknowledgement has already been sent, so the agent gets "ok" even when this call
      // fails.
      appManager.handleAppChanged(messageType, jsonObject);
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    } finally {
      //关闭socket和输出流
      NBSSocketManager.closeSocketAndStream(clientSocket);
    }
  }
}
