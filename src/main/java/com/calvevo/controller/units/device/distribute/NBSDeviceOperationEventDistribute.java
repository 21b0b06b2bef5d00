/*
 * Drains one device's queue of touch events on a background thread and replays each event on the
 * matching NBSScreenTouch for every serial number the event names. Events enter through add, which
 * starts the worker if it is idle, and work polls one event per iteration and dispatches it by
 * exact class. Each handler first looks for an existing NBSScreenTouch in NBSSocketCollection. If
 * there is none, it builds one from the device found in NBSDeviceContainerHandler and registers
 * it, so later events for that serial reuse it.
 */
package com.calvevo.controller.units.device.distribute;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.bean.NBSReleasedEvent;
import com.calvevo.controller.server.bean.NBSTouchDraggedEvent;
import com.calvevo.controller.server.bean.NBSTouchEntityEvent;
import com.calvevo.controller.server.bean.NBSTouchEvent;
import com.calvevo.controller.server.websocket.collection.NBSSocketCollection;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.minitouch.NBSScreenTouch;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

class NBSDeviceOperationEventDistribute extends NBSAbstractDistribute {
    /**
     * This queue is concurrent because add runs on the callers' threads while work polls on the
     * worker thread.
     */
    private Queue<Object> queue;

    NBSDeviceOperationEventDistribute() {
        super();
        this.queue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Null events are dropped. The isWork check keeps the runnable from being submitted again
     * while a drain is in progress.
     */
    void add(Object event) {
        if (event != null) {
            queue.add(event);
            if (!isWork.get()) {
                start();
            }
        }
    }

    @Override
    void work() {
        // poll can return null if stop cleared the queue after isLoop saw it non-empty, so the
        // result is checked before dispatch.
        Object item = queue.poll();
        if (item != null) {
            handleQueueEvent(item);
        }
    }

    void stop() {
        if (queue != null) {
            // Clearing first makes isLoop false, so a running drain exits after the event it is
            // handling.
            queue.clear();
        }
        workerThread.shutdown();
    }

    @Override
    boolean isLoop() {
        return !queue.isEmpty();
    }

    private void handleQueueEvent(Object event) {
        // Matching uses class equality, so subclasses of these event types, and any other object,
        // are ignored without error.
        Class aClass = event.getClass();
        if (aClass.equals(NBSTouchEntityEvent.class)) {
            touchEntityEvent((NBSTouchEntityEvent) event);
        } else if (aClass.equals(NBSTouchEvent.class)) {
            touchEvent((NBSTouchEvent) event);
        } else if (aClass.equals(NBSReleasedEvent.class)) {
            touchReleased((NBSReleasedEvent) event);
        } else if (aClass.equals(NBSTouchDraggedEvent.class)) {
            touchDragged((NBSTouchDraggedEvent) event);
        }
    }

    private void touchDragged(NBSTouchDraggedEvent event) {
        for (String serialNumber : event.getSerialNumList()) {
            NBSScreenTouch screenTouch = NBSSocketCollection.getMiniTouch(serialNumber);
            if (screenTouch == null) {
                // A serial with neither a cached touch nor a known device is skipped, and the
                // other serials in the list are still handled.
                NBSDeviceEntity nbsDeviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (nbsDeviceEntity == null) {
                    continue;
                }
                screenTouch = new NBSScreenTouch(nbsDeviceEntity);
                NBSSocketCollection.addMiniTouch(serialNumber, screenTouch);
                // Coordinates are narrowed with an int cast, which truncates any fractional part.
                screenTouch.dragged((int) event.getX(), (int) event.getY());
            } else {
                screenTouch.dragged((int) event.getX(), (int) event.getY());
            }

        }
    }

    private void touchReleased(NBSReleasedEvent event) {
        List<String> serialNumList = event.getSerialNumList();
        // A null serial list ends handling here and no release is sent.
        if (null == serialNumList) return;
        for (String serialNumber : event.getSerialNumList()) {
            NBSScreenTouch screenTouch = NBSSocketCollection.getMiniTouch(serialNumber);
            if (screenTouch == null) {
                NBSDeviceEntity nbsDeviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (nbsDeviceEntity == null) {
                    continue;
                }
                screenTouch = new NBSScreenTouch(nbsDeviceEntity);
                NBSSocketCollection.addMiniTouch(serialNumber, screenTouch);
                screenTouch.released();
            } else {
                screenTouch.released();
            }
        }
    }

    private void touchEvent(NBSTouchEvent event) {
        for (String serialNumber : event.getSerialNumList()) {
            NBSScreenTouch screenTouch = NBSSocketCollection.getMiniTouch(serialNumber);
            if (screenTouch == null) {
                NBSDeviceEntity nbsDeviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (nbsDeviceEntity == null) {
                    continue;
                }
                screenTouch = new NBSScreenTouch(nbsDeviceEntity);
                // The new touch is registered before use, so the next event for this serial finds
                // it in the collection.
                NBSSocketCollection.addMiniTouch(serialNumber, screenTouch);
                screenTouch.pressed((int) event.getX(), (int) event.getY());
            } else {
                screenTouch.pressed((int) event.getX(), (int) event.getY());
            }
        }
    }

    private void touchEntityEvent(NBSTouchEntityEvent touchEntityEvent) {
        for (String serialNumber : touchEntityEvent.getSerialNumList()) {
            NBSScreenTouch screenTouch = NBSSocketCollection.getMiniTouch(serialNumber);
            if (screenTouch == null) {
                NBSDeviceEntity nbsDeviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
                if (nbsDeviceEntity == null) {
                    continue;
                }
                screenTouch = new NBSScreenTouch(nbsDeviceEntity);
                NBSSocketCollection.addMiniTouch(serialNumber, screenTouch);
                // The entity key is passed to clickEntity unchanged.
                screenTouch.clickEntity(touchEntityEvent.getEntityKey());
            } else {
                screenTouch.clickEntity(touchEntityEvent.getEntityKey());
            }
        }
    }
}
