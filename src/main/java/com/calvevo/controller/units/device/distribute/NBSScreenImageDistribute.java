/*
 * Receives one device's screen frames, queues them, and sends them through NBSScreenWSSender on a
 * background thread at no more than MAX_FRAME_RATE frames per second. A static map picks, for each
 * serial, the first instance that received a frame, and every later frame for that serial is
 * queued on that instance. stopListener removes that chosen instance from the map and stops it.
 */
package com.calvevo.controller.units.device.distribute;

import com.calvevo.controller.server.websocket.sender.NBSScreenWSSender;
import com.calvevo.controller.units.device.minicap.NBSScreenCapImageDistributeListener;
import com.calvevo.controller.units.device.minicap.NBSScreenImageItem;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBSScreenImageDistribute extends NBSAbstractDistribute implements NBSScreenCapImageDistributeListener {
    private static final int MAX_FRAME_RATE = 20;
    /**
     * 1000 / 20 gives a minimum gap of 50 ms between sent frames.
     */
    private static final int TIME_SPAN = 1000 / MAX_FRAME_RATE;

    /**
     * All instances share this map, which is keyed by serial number.
     */
    private static Map<String, NBSScreenImageDistribute> imageQueueMap = new ConcurrentHashMap<>();

    private final Queue<NBSScreenImageItem> screenImageQueue;

    private String serialNumber;

    private boolean controlDevice = false;

    private long lastTimestamp = 0L;

    /**
     * Once stop sets this flag, add refuses new frames, so the queue stays empty after it is
     * cleared.
     */
    private AtomicBoolean isStop = new AtomicBoolean(false);

    public NBSScreenImageDistribute(String serialNumber) {
        super();
        this.serialNumber = serialNumber;
        this.screenImageQueue = new ConcurrentLinkedQueue<>();
    }

    void add(String serialNumber, byte[] imageBytes) {
        if ((serialNumber != null) && (imageBytes != null) && (!isStop.get())) {
            NBSScreenImageItem screenImageItem = new NBSScreenImageItem(serialNumber, imageBytes);
            screenImageQueue.add(screenImageItem);
            if (!isWork.get()) {
                start();
            }
        }
    }

    @Override
    void work() {
        NBSScreenImageItem screenImageItem = screenImageQueue.poll();
        // A frame handled within 50 ms of the last send is polled and dropped, not delayed. E.g.
        // with a send at t=0, frames handled at 20 and 40 ms are dropped and the one at 60 ms is
        // sent. The first frame always passes because lastTimestamp starts at 0.
        if (screenImageItem != null && (System.currentTimeMillis() - lastTimestamp) >= TIME_SPAN) {
            lastTimestamp = System.currentTimeMillis();
            NBSScreenWSSender.sendScreenImageBinary(screenImageItem.getSerialNumber(), screenImageItem.getBytes());
        }
    }

    @Override
    boolean isLoop() {
        return !screenImageQueue.isEmpty();
    }

    void stop() {
        isStop.set(true);
        if (screenImageQueue != null) {
            screenImageQueue.clear();
        }

        NBSSysUtils.shutDownExecutorServiceGracefully(workerThread);
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public void queueMinicapImageData(String serialNumber, byte[] imageBytes, long timestamp) {
        // 同一序列号的图片统一交给第一个登记的实例分发
        if (imageQueueMap.containsKey(serialNumber)) {
            imageQueueMap.get(serialNumber).add(serialNumber, imageBytes);
        } else {
            imageQueueMap.put(serialNumber, this);
            imageQueueMap.get(serialNumber).add(serialNumber, imageBytes);
        }
    }

    @Override
    public void stopListener() {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "screenImageDistribute start to stop");
        // Only the instance held in the map for this serial is stopped, and it may be a different
        // object from this one.
        if (imageQueueMap.containsKey(serialNumber)) {
            NBSScreenImageDistribute queue = imageQueueMap.remove(serialNumber);
            queue.stop();
        }
    }

    public void setControlDevice(boolean controlDevice) {
        this.controlDevice = controlDevice;
    }

    public boolean isControlingDevice(){
        return this.controlDevice;
    }
}
