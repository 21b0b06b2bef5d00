/*
 * Cleans up after a websocket client closes by detaching it from the screen-monitor and action-log
 * client maps, which are keyed by device serial number. connectionClose runs the screen step, then
 * the log step, then an app-operation step whose body is empty. All three run inside one try, so
 * an exception escaping the screen step skips the log step. Each step matches the client by
 * reference, removes the first match and returns. It then stops per-device streaming, control or
 * log services, depending on the client's role and which clients remain.
 */
package com.calvevo.controller.server.websocket.collection;

import com.calvevo.controller.manualtest.NBSManualTestManager;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener;
import com.calvevo.controller.server.websocket.listener.NBSStartShowActionLogListener;
import com.calvevo.controller.server.websocket.sender.NBSScreenWSSender;
import com.calvevo.controller.units.device.base.NBSOccupiedDeviceManager;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.units.device.distribute.NBSScreenImageDistribute;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对websocket连接的集合类
 *
 */
public final class NBSClientCollection {


    /**
     * 当client关闭时，移出所有有关联的地方
     * @param client 关闭的client
     */
    public static void connectionClose(NBSWebSocketClient client) {
        try {
            closeScreenClient(client);
            closeLogClient(client);
            closeAppOperationClient(client);
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
    }


    /**
     * 关闭控制/观看端
     * @param client 关闭的client
     */
    private static boolean closeScreenClient(NBSWebSocketClient client){
        // Walks every device's list, but returns after the first matching entry across all
        // devices. A client listed under two devices is therefore detached from only one of them
        // per call.
        Set<Map.Entry<String, List<NBSStartScreenMonitorListener.WebSocketClientInfo>>> entrySet = NBSStartScreenMonitorListener.clientMap.entrySet();
        Iterator<Map.Entry<String, List<NBSStartScreenMonitorListener.WebSocketClientInfo>>> stringListIterator = entrySet.iterator();
        while (stringListIterator.hasNext()){
            Map.Entry<String, List<NBSStartScreenMonitorListener.WebSocketClientInfo>> entry = stringListIterator.next();
            String serialNumber = entry.getKey();
            List<NBSStartScreenMonitorListener.WebSocketClientInfo> webSocketClientInfos = entry.getValue();
            Iterator<NBSStartScreenMonitorListener.WebSocketClientInfo> iterator = webSocketClientInfos.iterator();
            while (iterator.hasNext()){
                NBSStartScreenMonitorListener.WebSocketClientInfo webSocketClientInfo = iterator.next();
                // 控制情况下的退出
                if (webSocketClientInfo.webSocketClient == client && webSocketClientInfo.pattern == Pattern.CONTROL){
                    // A controller leaving tears down the device's whole session: operation event
                    // distribution, the remote-control reservation, the manual test, screen
                    // sending and minicap image distribution all stop. Watchers in the same list
                    // are left in place.
                    NBSDistributeManager.stopOperationEventDistribute(serialNumber);
                    NBSOccupiedDeviceManager.removeFromRemoteControlMap(serialNumber,true);
                    NBSManualTestManager.stopManualTest(serialNumber);
                    NBSScreenWSSender.stopSendScreenImage(serialNumber);
                    NBSDistributeManager.stopMinicapImageDistribute(serialNumber);
                    NBSLoggerFormat.deviceLogInfo(serialNumber,"screen clientMap remove client: ");
                    try{
                        // Removal goes through the iterator so the list can change while it is
                        // walked; the device key stays in clientMap even when its list becomes
                        // empty.
                        iterator.remove();
                    }catch (Exception ex){
                        NBSLoggerFormat.deviceLogError(serialNumber,ex);
                    }
                    return true;
                }
                // 退出观看
                else if (webSocketClientInfo.webSocketClient == client && webSocketClientInfo.pattern == Pattern.WATCH) {
                    NBSLoggerFormat.deviceLogInfo(serialNumber,"screen clientMap remove client ");
                    try {
                        iterator.remove();
                    } catch (Exception ex){
                        NBSLoggerFormat.deviceLogError(serialNumber,ex);
                    }
                    try{
                        // Streaming stops only when this watcher was the last client for the
                        // device. For example, closing W1 in [W1, W2] leaves [W2] and streaming
                        // continues. The minicap listener is also kept while the distributor
                        // reports that it is controlling the device.
                        if (webSocketClientInfos.isEmpty()){
                            NBSScreenWSSender.stopSendScreenImage(serialNumber);
                            NBSScreenImageDistribute distribute = NBSDistributeManager.getScreenImageDistribute(serialNumber);
                            if (distribute != null && !distribute.isControlingDevice()) {
                                NBSDistributeManager.removeMinicapImageDistributeListener(distribute);
                            }
                        }
                    }catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber,e);
                    }
                    return true;
                }
            }
        }
        // Returning false only logs here; connectionClose ignores the result and still runs the
        // log step.
        NBSLoggerFormat.error("the screen clientMap does not contain client: ");
        return false;
    }

    /**
     * 关闭日志端
     * @param client 关闭的client
     */
    public static boolean closeLogClient(NBSWebSocketClient client){
        // Same walk over the action-log map: reference match, first hit removed, then return.
        Set<Map.Entry<String, List<NBSWebSocketClient>>> entrySet = NBSStartShowActionLogListener.clientMap.entrySet();
        Iterator<Map.Entry<String, List<NBSWebSocketClient>>> stringListIterator = entrySet.iterator();
        while (stringListIterator.hasNext()) {
            Map.Entry<String, List<NBSWebSocketClient>> entry = stringListIterator.next();
            String serialNumber = entry.getKey();
            List<NBSWebSocketClient> socketClients = entry.getValue();
            Iterator<NBSWebSocketClient> iter = socketClients.iterator();
            while (iter.hasNext()){
                NBSWebSocketClient webSocketClient = iter.next();
                if (webSocketClient == client){
                    iter.remove();
                    // 其他客户端仍在查看该设备的日志时，不停止日志的采集和分发
                    if (socketClients.stream().allMatch(c -> c == client)) {
                        NBSLogCatTrack track = NBSSysUtils.deviceLogTrackMap.remove(serialNumber);
                        System.err.println("移除logcat:"+serialNumber);
                        if (track!=null) {
                            track.stopRemoteLogCat();
                        }
                        NBSDistributeManager.stopLogDistribute(serialNumber);
                    }
                    NBSLoggerFormat.deviceLogInfo(serialNumber,"log clientMap remove client: ");
                    return true;
                }
            }
        }
        NBSLoggerFormat.error("the log clientMap does not contain client ");
        return false;
    }

    /**
     * Role a screen client joined with; closeScreenClient uses it to choose between full session
     * teardown (CONTROL) and plain removal (WATCH).
     */
    public enum Pattern {
        WATCH,CONTROL
    }

    private static void closeAppOperationClient(NBSWebSocketClient client){

    }

}
