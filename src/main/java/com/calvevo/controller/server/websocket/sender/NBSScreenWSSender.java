/*
 * Forwards one device's screen output to each monitoring client registered under its serial number
 * in the shared NBSStartScreenMonitorListener.clientMap. Image bytes and orientation values are
 * sent to each client in turn. Entries with a null client are logged and skipped. A serial number
 * with no map entry is logged by both sending methods and is not treated as an error.
 */
package com.calvevo.controller.server.websocket.sender;

import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener.WebSocketClientInfo;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.List;

public class NBSScreenWSSender {

  public static void sendScreenImageBinary(String serialNumber, byte[] imageByte) {
    if (NBSStartScreenMonitorListener.clientMap.containsKey(serialNumber)) {
      List<WebSocketClientInfo> list = NBSStartScreenMonitorListener.clientMap.get(serialNumber);
      NBSLoggerFormat.deviceLogInfo(serialNumber, "the socket io list size is " + list.size());
      // An empty list is only logged, and the loop below then sends nothing.
      if(list.isEmpty()) {
        NBSLoggerFormat.deviceLogError(serialNumber, "client list is empty");
      }
      for (WebSocketClientInfo webSocketClientInfo : list) {
        NBSWebSocketClient client = webSocketClientInfo.webSocketClient;
        if(client != null) {
          // Each send is wrapped on its own, so a failing client is logged and the remaining
          // clients still receive the frame.
          try {
            client.sendData(imageByte);
          } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
          }
        } else {
          String message = String.format("the client is null, serialNumber: %s", serialNumber);
          NBSLoggerFormat.deviceLogError(serialNumber, message);
        }
      }
    } else {
      NBSLoggerFormat.deviceLogError(serialNumber, "clientMap does not contain the key: " + serialNumber);
    }
  }

  public static void sendScreenOritation(String serialNumber, int oritation) {
    if (!NBSStartScreenMonitorListener.clientMap.containsKey(serialNumber)) {
      NBSLoggerFormat.deviceLogError(serialNumber, "the clientMap does not contain key: " + serialNumber);
      return;
    }
    List<WebSocketClientInfo> list = NBSStartScreenMonitorListener.clientMap.get(serialNumber);
    for (WebSocketClientInfo webSocketClientInfo : list) {
      // Unlike the image path, a null holder is checked here, but sendRotation is not wrapped in a
      // try, so an exception from it ends the loop and reaches the caller.
      if(webSocketClientInfo != null) {
        NBSWebSocketClient client = webSocketClientInfo.webSocketClient;
        if (client != null) {
          client.sendRotation(oritation);
        } else {
          NBSLoggerFormat.deviceLogError(serialNumber, "client is null");
        }
      } else {
        NBSLoggerFormat.deviceLogError(serialNumber, "webSocketClientInfo is null");
      }
    }
  }

  public static void stopSendScreenImage(String serialNumber) {
    if (NBSStartScreenMonitorListener.clientMap.containsKey(serialNumber)) {
      List<WebSocketClientInfo> list = NBSStartScreenMonitorListener.clientMap.get(serialNumber);
      for (WebSocketClientInfo webSocketClientInfo : list) {
        NBSWebSocketClient client = webSocketClientInfo.webSocketClient;
        if(client != null) {

        } else {
          NBSLoggerFormat.deviceLogError(serialNumber, "client is null");
        }
      }
    }
  }
}
