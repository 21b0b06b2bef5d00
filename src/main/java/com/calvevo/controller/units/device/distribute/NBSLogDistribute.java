/*
 * Drains one device's logcat lines on a background thread and sends each line to every websocket
 * client that NBSStartShowActionLogListener.clientMap lists for that serial. add queues a line and
 * starts the worker if it is idle, and work polls one line per iteration.
 */
package com.calvevo.controller.units.device.distribute;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.server.websocket.listener.NBSStartShowActionLogListener;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jetty.util.StringUtil;

/**
 * 发布log对象，LogDistribute将log发送给客户端的仅有要求的客户端 存有一个key为设备序列号的队列属性 在LogDistribute内部将队列的数据取出来，并将数据分发给相应的客户端
 */
class NBSLogDistribute extends NBSAbstractDistribute {
    /**
     * 存放生成的log
     */
    private Queue<String> logsQueue;

    private String serialNumber;// 设备

    NBSLogDistribute(String serialNumber) {
        super();
        this.serialNumber = serialNumber;
        this.logsQueue = new ConcurrentLinkedQueue<>();
    }

    void add(String log) {
        this.logsQueue.add(log);
        if (!isWork.get()) {
            start();
        }
    }

    @Override
    void work() {
        String log = this.logsQueue.poll();
        // A line is consumed even when it cannot be sent, so lines that arrive while no client is
        // registered are lost rather than kept.
        if ((log != null) && (!StringUtil.isBlank(serialNumber))) {
            sendLogToClient(log);
        }
    }

    private void sendLogToClient(String log) {
        // Null entries in the client list are skipped. Each client gets a fresh JSON object of the
        // form {resultCode: 1, dataType: 5, data: line}.
        if (NBSStartShowActionLogListener.clientMap.containsKey(serialNumber)) {
            List<NBSWebSocketClient> list = NBSStartShowActionLogListener.clientMap.get(serialNumber);
            for (NBSWebSocketClient client : list) {
                if (client != null) {
                    // 封装给客户端的格式
                    JsonObject resultJson = new JsonObject();
                    resultJson.add("resultCode", new JsonPrimitive(1));
                    resultJson.add("dataType", new JsonPrimitive(5));
                    resultJson.add("data", new JsonPrimitive(log));

                    // 将数据发送给客户端
                    client.sendLogCat(resultJson.toString());
                }
            }
        }
    }

    void stop() {
        if (logsQueue != null) {
            // Clearing first ends the drain loop; shutdown then lets the executor finish its
            // submitted run and refuse new ones.
            logsQueue.clear();
        }
        workerThread.shutdown();
    }

    @Override
    boolean isLoop() {
        return !logsQueue.isEmpty();
    }
}
