/*
 * Acts as a static registry that routes each device's data to workers keyed by serial number.
 * Logcat lines go to a lazily created NBSLogDistribute, touch events go to a lazily created
 * NBSDeviceOperationEventDistribute, and screen frames go to every registered listener for that
 * serial. The latest frame of each serial is also kept so it can be read or sent again. Removing
 * frame listeners stops the device's minicap server once no listener for that serial remains. Each
 * stop method removes a worker from its map before stopping it, so the next item queued for that
 * serial creates a fresh worker.
 */
package com.calvevo.controller.units.device.distribute;

import com.calvevo.controller.units.device.minicap.NBSScreenCap;
import com.calvevo.controller.units.device.minicap.NBSScreenCapImageDistributeListener;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.jetty.util.StringUtil;

public final class NBSDistributeManager {
    // 一个设备序列号对应一个队列对象
    private static Map<String, NBSLogDistribute> logQueueMap = new ConcurrentHashMap<>();

    // 一个设备序列号对应一个队列对象
    private static Map<String, NBSDeviceOperationEventDistribute> deviceOperationEventDistributeMap = new ConcurrentHashMap<>();

    /**
     * Holds the latest frame of each serial. Every queued frame overwrites it, and
     * getLastImageData reads it.
     */
    private static Map<String, byte[]> lastImageDataMap = new ConcurrentHashMap<>();

    /**
     * Screen and video listeners share this queue, and one serial may have several of them.
     * Delivery walks the queue in insertion order.
     */
    private static Queue<NBSScreenCapImageDistributeListener> minicapImageDistributeListenerList = new ConcurrentLinkedQueue<>();

    private static void addMinicapImageDistributeListener(NBSScreenCapImageDistributeListener listener) {
        // Duplicates are found with contains, that is with equals, and are logged instead of
        // added.
        if (!minicapImageDistributeListenerList.contains(listener)) {
            minicapImageDistributeListenerList.add(listener);
        } else {
            NBSLoggerFormat.error(String.format("the listener: %s in the list already", listener.toString()));
        }
    }

    /**
     * Only NBSScreenImageDistribute entries count here, so a video listener for the same serial
     * does not block adding a screen listener.
     */
    private static boolean hasScreenImageDistribute(String serialNumber) {
        for (NBSScreenCapImageDistributeListener listener : minicapImageDistributeListenerList) {
            if (listener instanceof NBSScreenImageDistribute) {
                NBSScreenImageDistribute screenImageDistribute = (NBSScreenImageDistribute) listener;
                if (screenImageDistribute.getSerialNumber().equals(serialNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first screen listener registered for the serial, or null if there is none.
     */
    public static NBSScreenImageDistribute getScreenImageDistribute(String serialNumber) {
        for (NBSScreenCapImageDistributeListener listener : minicapImageDistributeListenerList) {
            if (listener instanceof NBSScreenImageDistribute) {
                NBSScreenImageDistribute screenImageDistribute = (NBSScreenImageDistribute) listener;
                if (screenImageDistribute.getSerialNumber().equals(serialNumber)) {
                    return screenImageDistribute;
                }
            }
        }

        return null;
    }

    /**
     * 添加NBSScreenImageDistribute至minicapImageDistributeListenerList中
     *
     * @param serialNumber
     */
    public static synchronized boolean addScreenImageDistribute(String serialNumber, boolean controlDevice) {
        // Synchronization keeps two callers from both passing this check and registering two
        // screen listeners for one serial. When a listener already exists, the method returns
        // false and leaves that listener's controlDevice flag unchanged.
        if (!hasScreenImageDistribute(serialNumber)) {
            NBSScreenImageDistribute screenImageDistribute = new NBSScreenImageDistribute(serialNumber);
            screenImageDistribute.setControlDevice(controlDevice);
            NBSLoggerFormat.deviceLogInfo(serialNumber, "add screenImageDistribute");
            addMinicapImageDistributeListener(screenImageDistribute);
            return true;
        } else {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "already contains the screen image distribute");
            return false;
        }
    }

    /**
     * 添加NBSVideoImageDistribute至minicapImageDistributeListenerList中
     *
     * @param videoImageDistribute
     */
    public static synchronized void addVideoImageDistribute(NBSVideoImageDistribute videoImageDistribute) {
        // No per-serial check is made here; only the very same instance is rejected as a
        // duplicate.
        addMinicapImageDistributeListener(videoImageDistribute);
    }

    /**
     * 删除listener
     *
     * @param listener
     */
    public static void removeMinicapImageDistributeListener(NBSScreenCapImageDistributeListener listener) {
        // The serial is read before removal so that the remaining-listener check and the minicap
        // stop target the right device. The listener itself is stopped last, after the server.
        String serialNumber = listener.getSerialNumber();
        minicapImageDistributeListenerList.remove(listener);
        if (!hasMinicapImageDistributeListener(serialNumber)) {// 如果没有要接收图片的listener，则终止minicap服务
            NBSScreenCap.stopMinicapServer(serialNumber);
        }
        // 停止listener，如果有需要会停止这些线程
        listener.stopListener();
    }

    /**
     * 为指定的设备是否有listener
     *
     * @param serialNumber
     * @return
     */
    public static synchronized boolean hasMinicapImageDistributeListener(String serialNumber) {
        for (NBSScreenCapImageDistributeListener listener : minicapImageDistributeListenerList) {
            if (serialNumber.equals(listener.getSerialNumber())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 将byte[]图片分发给所有listener
     *
     * @param serialNumber 设备序列号
     * @param imageBytes 图片字节数组
     */
    public static void queueMinicapImageData(String serialNumber, byte[] imageBytes, long timestamp) {
        // A null serial or null bytes are ignored, and nothing is stored for them.
        if ((serialNumber != null) && (imageBytes != null)) {
            for (NBSScreenCapImageDistributeListener listener : minicapImageDistributeListenerList) {
                if (serialNumber.equals(listener.getSerialNumber())) {
                    // Every matching listener receives the same array reference.
                    listener.queueMinicapImageData(serialNumber, imageBytes, timestamp);
                }
            }

            // The frame is stored even when no listener matched, so a later reader can still get
            // it.
            lastImageDataMap.put(serialNumber, imageBytes);// 保留最后一帧，如果有的话
        }
    }

    /**
     * 将最后一帧传送出去
     *
     * @param serialNumber
     */
    public static void queueLastImageData(String serialNumber) {
        if (serialNumber != null) {
            // The removed frame is dispatched again through queueMinicapImageData, which stores it
            // once more. After this call the same bytes are still held, and they have been re-sent
            // stamped with the current time.
            byte[] lastImageBytes = lastImageDataMap.remove(serialNumber);
            if (lastImageBytes != null) {
                queueMinicapImageData(serialNumber, lastImageBytes, System.currentTimeMillis());
            }
        }
    }

    /**
     * 获取设备的最后一帧
     *
     * @param serialNumber
     * @return 设备最后一帧的byte[]类型对象
     */
    public static byte[] getLastImageData(String serialNumber) {
        // Returns null for a null serial or when no frame is stored for that serial.
        byte[] data = null;
        if (serialNumber != null) {
            data = lastImageDataMap.get(serialNumber);
        }

        return data;
    }

    /**
     * 停止监听和发送图象数据
     *
     * @param serialNumber
     */
    public static void stopMinicapImageDistribute(String serialNumber) {
        // Blank serials are ignored.
        if ((StringUtil.isBlank(serialNumber))) {
            return;
        }

        Iterator<NBSScreenCapImageDistributeListener> iterator = minicapImageDistributeListenerList.iterator();
        // The queue's iterator allows removal during traversal, and each matching listener is
        // removed. The minicap server stops as soon as the last listener for this serial is gone;
        // e.g. with two matches, only the second removal triggers it.
        while (iterator.hasNext()) {
            NBSScreenCapImageDistributeListener listener = iterator.next();
            if (listener.getSerialNumber().equals(serialNumber)) {
                iterator.remove();
                if (!hasMinicapImageDistributeListener(serialNumber)) {// 如果没有要接收图片的listener，则终止minicap服务
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "start to stop capture");
                    NBSScreenCap.stopMinicapServer(serialNumber);
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "stop capture completely");
                }
                NBSLoggerFormat.deviceLogInfo(serialNumber, "start to stop listener");
                listener.stopListener();
                NBSLoggerFormat.deviceLogInfo(serialNumber, "stop listener completely");
            }
        }
    }

    /**
     * 将LogCat信息分配给LogDistribute的实例
     *
     * @param serialNumber 设备序列号
     * @param log logCat日志
     */
    public static void queueLogData(String serialNumber, String log) {
        if ((serialNumber != null) && (log != null)) {
            // The first log for a serial creates its distributor, whose add starts the worker
            // thread before the distributor is put into the map.
            if (logQueueMap.containsKey(serialNumber)) {
                logQueueMap.get(serialNumber).add(log);
            } else {
                NBSLogDistribute queue = new NBSLogDistribute(serialNumber);
                queue.add(log);
                logQueueMap.put(serialNumber, queue);
            }
        }
    }

    /**
     * 停止LogCat分发，并将对应设备的序列号从logQueueMap中删除
     *
     * @param serialNumber 设备的序列号
     */
    public static void stopLogDistribute(String serialNumber) {
        if((StringUtil.isBlank(serialNumber))){
            return;
        }

        if (logQueueMap.containsKey(serialNumber)) {
            // Removing the distributor before stopping it means a log queued afterwards builds a
            // new distributor instead of reaching the shut-down one.
            NBSLogDistribute distribute = logQueueMap.remove(serialNumber);
            distribute.stop();
        }
    }

    /**
     * 分配操作事件 可处理的操作事件： touch,dragged,release,entity
     *
     * @param serialNumber
     * @param event
     */
    public static void queueOperationEvent(String serialNumber, Object event) {
        if ((serialNumber != null) && (event != null)) {
            // Uses the same lazy per-serial creation as queueLogData. The event type is not
            // checked here, and the distributor skips types it does not handle.
            if (deviceOperationEventDistributeMap.containsKey(serialNumber)) {
                deviceOperationEventDistributeMap.get(serialNumber).add(event);
            } else {
                NBSDeviceOperationEventDistribute queue = new NBSDeviceOperationEventDistribute();
                queue.add(event);
                deviceOperationEventDistributeMap.put(serialNumber, queue);
            }
        }
    }

    /**
     * 关闭事件分发
     *
     * @param serialNumber
     */
    public static void stopOperationEventDistribute(String serialNumber) {
        if((StringUtil.isBlank(serialNumber))){
            return;
        }

        if (deviceOperationEventDistributeMap.containsKey(serialNumber)) {
            // The distributor is removed first, so later events for this serial get a new
            // distributor with its own executor.
            NBSDeviceOperationEventDistribute distribute = deviceOperationEventDistributeMap.remove(serialNumber);
            distribute.stop();
        }
    }
}
