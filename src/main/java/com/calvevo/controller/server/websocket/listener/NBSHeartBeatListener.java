/*
 * Handles heartbeats whose payload is itself the device serial number: it logs receipt and echoes
 * an event back to the same client.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.calvevo.controller.util.NBSLoggerFormat;

import io.netty.util.internal.StringUtil;

public class NBSHeartBeatListener implements DataListener<String> {

    public NBSHeartBeatListener() {
        super();
    }

    @Override
    public void onData(SocketIOClient socketIOClient, String data, AckRequest ackRequest) throws Exception {
        NBSLoggerFormat.info("onData in heart beat");
        // Null or empty data gets no reply, only the info log above.
        if (!StringUtil.isNullOrEmpty(data)){
            // For example, data "ABC123" writes a log entry for that device and sends an event
            // named "ABC123" to this client.
            String serialNumber = data;

            NBSLoggerFormat.deviceLogInfo(serialNumber, "recevice heartbeat from:" + serialNumber);

            // 响应心跳，事件名为设备序列号
            socketIOClient.sendEvent(serialNumber);
        }
    }
}
