/*
 * Serves device log requests from websocket clients, choosing the operation by an integer type. 0
 * (INIT) registers the client and starts log receiving. 1 (ACQUIRE) registers the client and
 * requests logcat lines. 2 (DOWNLOAD) sends the whole log file from a separate thread. Clients are
 * kept per serial number in clientMap, and one NBSLogCatTrack per device lives in the shared
 * NBSSysUtils.deviceLogTrackMap; initLogCollect decides whether INIT and ACQUIRE may go ahead.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.listener.DataListener;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端启动获取日志的监听
 */

public class NBSStartShowActionLogListener implements DataListener<String> {

    /**
     * 连接客户端集合.
     * key : serialNumber
     * value: showActionLogSocketClient等用户连接的List
     */
    public static Map<String, List<NBSWebSocketClient>> clientMap = new ConcurrentHashMap<>();

    @Override
    public void onData(SocketIOClient client, String serialNumber, AckRequest ackRequest) throws Exception {

    }

    private enum LogOperationType {
        INIT, ACQUIRE, DOWNLOAD
    }

    /**
     * type is compared with enum ordinals, so a value outside 0 to 2 matches no branch and does
     * nothing; exceptions inside are logged rather than thrown.
     */
    public void handleAction(NBSWebSocketClient client, String serialNumber, int type) throws Exception {
        try {
            if (type == LogOperationType.INIT.ordinal()) {
                // INIT registers the client even when startLogCollect declines to start the track,
                // and a client that sends INIT twice is listed twice.
                if (clientMap.containsKey(serialNumber)) {
                    List list = clientMap.get(serialNumber);
                    list.add(client);
                } else {
                    List<NBSWebSocketClient> list = new ArrayList<>();
                    list.add(client);
                    clientMap.put(serialNumber, list);
                }
                startLogCollect(serialNumber);

            } else if (type == LogOperationType.ACQUIRE.ordinal()) {
                // The line count passed below is fixed at Integer.MAX_VALUE, whatever the client
                // sends.
                int line = Integer.MAX_VALUE;
                // Unlike INIT, ACQUIRE stops before registering the client when initLogCollect
                // returns false, that is, when the track is already running or the device is
                // unknown.
                if (!initLogCollect(serialNumber))
                    return;

                if (clientMap.containsKey(serialNumber)) {
                    List list = clientMap.get(serialNumber);
                    list.add(client);
                } else {
                    List<NBSWebSocketClient> list = new ArrayList<>();
                    list.add(client);
                    clientMap.put(serialNumber, list);
                }
                NBSLogCatTrack logCatTrack = NBSSysUtils.deviceLogTrackMap.get(serialNumber);
                logCatTrack.getLogcatOfFixedLineNumber(line);
            } else if (type == LogOperationType.DOWNLOAD.ordinal()) {
                NBSLogCatTrack logCatTrack = NBSSysUtils.deviceLogTrackMap.get(serialNumber);

                // DOWNLOAD needs a track created earlier by INIT or ACQUIRE; without one, the
                // request is only logged.
                if (logCatTrack != null) {
                    String path = logCatTrack.getLogCatPath();
                    TransferFile transferFile = new TransferFile("Transfer-Log", path, client);
                    transferFile.start();
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "download logcat failed! can not get logcatTrack!");
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.error("parse show action log request fail");
            NBSLoggerFormat.error(e);
        }
    }

    /**
     * Sends one log file as a single binary message on its own named thread, so handleAction
     * returns before the file is read.
     */
    private class TransferFile extends Thread {

        private String path;
        private NBSWebSocketClient client;

        public TransferFile(String name, String path, NBSWebSocketClient client) {
            super(name);
            this.path = path;
            this.client = client;
        }

        @Override
        public void run() {
            super.run();
            // 发送文件的路径
            String filePath = path;
            FileInputStream fileInputStream = null;
            try {
                File f = new File(filePath);
                NBSLoggerFormat.info("download path is " + filePath);
                fileInputStream = new FileInputStream(f);
                // The file is read in 10 KiB chunks, and each chunk is appended into a newly
                // allocated array: a 25,000-byte file read in full chunks yields arrays of 10,240,
                // 20,480 and then 25,000 bytes, all held in memory until the single sendData call.
                byte[] b = new byte[10 * 1024];
                int len;
                byte[] result = new byte[0];
                while ((len = fileInputStream.read(b)) != -1) {
                    result = combineArray(result, b, len);
                }
                client.sendData(result);
            } catch (Exception e) {
                NBSLoggerFormat.error("transfer logcat file error!" + e.toString());
            } finally {
                // Failures while closing are swallowed; a read or send failure has already been
                // logged above.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        /**
         * Copies all of old and only the first length bytes of add, so after a short final read,
         * stale bytes left in the buffer from an earlier read are excluded.
         */
        private byte[] combineArray(byte[] old, byte[] add, int length) {
            byte[] data = new byte[old.length + length];
            System.arraycopy(old, 0, data, 0, old.length);
            System.arraycopy(add, 0, data, old.length, length);
            return data;
        }
    }

    /**
     * 开启日志上传
     *
     * @param serialNumber 设备 序列号
     */
    private void startLogCollect(String serialNumber) {
        // The receiver task starts only when initLogCollect has just prepared the track.
        if (initLogCollect(serialNumber)) {
            NBSLogCatTrack logCatTrack = NBSSysUtils.deviceLogTrackMap.get(serialNumber);
            logCatTrack.runLogCatReceiverTask(false, null);
        }
    }

    /**
     * Returns true in two cases: an existing track that is not running is marked with
     * closeNeedUpload; or, for a device with no track yet, a new track has its buffer set, its log
     * cleared, is marked the same way and is stored. A running track or an unknown device falls
     * through to the message below and returns false.
     */
    private boolean initLogCollect(String serialNumber) {
        if (NBSSysUtils.deviceLogTrackMap.containsKey(serialNumber)) {
            NBSLogCatTrack logCatTrack = NBSSysUtils.deviceLogTrackMap.get(serialNumber);
            if (!logCatTrack.isRunning) {
                logCatTrack.closeNeedUpload();
                return true;
            }
        } else {
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                NBSLogCatTrack logCatTrack = new NBSLogCatTrack(deviceEntity);
                logCatTrack.setLogBuffer();
                logCatTrack.clearLog();
                logCatTrack.closeNeedUpload();
                NBSSysUtils.deviceLogTrackMap.put(serialNumber, logCatTrack);
                return true;
            }
        }
        System.err.println("logcat已init，不需要重新init");
        return false;
    }

}
