/*
 * Receives captured screen image data for one device serial and can be stopped.
 */
package com.calvevo.controller.units.device.minicap;

public interface NBSScreenCapImageDistributeListener {
    String getSerialNumber();
    void queueMinicapImageData(String key, byte[] data,long sendTime);
    void stopListener();
}
