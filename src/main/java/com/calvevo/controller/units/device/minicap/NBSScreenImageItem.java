package com.calvevo.controller.units.device.minicap;

/**
 * 一帧屏幕图像（JPEG）及其所属设备
 */
public class NBSScreenImageItem {
    private final String serialNumber;
    private final byte[] bytes;

    public NBSScreenImageItem(String serialNumber, byte[] bytes) {
        this.serialNumber = serialNumber;
        this.bytes = bytes;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
