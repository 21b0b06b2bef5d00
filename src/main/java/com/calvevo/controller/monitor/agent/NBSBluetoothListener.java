package com.calvevo.controller.monitor.agent;

import com.google.gson.JsonObject;
import com.calvevo.controller.util.NBSSocketManager;

import java.net.Socket;

/**
 * @Title: NBSBluetoothListener
 * @Package com.calvevo.controller.monitor.agent
 * @Description: 手机bluetooth监听处理
 */
public class NBSBluetoothListener implements NBSAgentManager.AgentMessageListener {

  // 设备序列号
  private String serialNumber;
  // app管理类
  private NBSAppManager appManager;

  /**
   * 构造函数
   *
   * @param serialNumber
   * @param appManager
   */
  NBSBluetoothListener(String serialNumber, NBSAppManager appManager) {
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
  public void handleMessage(Socket clientSocket, JsonObject jsonObject) {
    // Only acknowledges and closes the socket; the message body is not read, and an exception
    // while replying is dropped without logging.
    try {
      //往agent发送一个确认收到的消息
      NBSSocketManager.responseToClient(clientSocket, "ok");
    } catch (Exception e) {
    } finally {
      //关闭socket和输出流
      NBSSocketManager.closeSocketAndStream(clientSocket);
    }
  }
}
