package com.calvevo.controller.units.device.base;

/**
 * minicap 的 banner 信息（24 字节，小端）
 */
public class NBSBanner {
    private int version;
    private int length;
    private int pid;
    private int realWidth;
    private int realHeight;
    private int virtualWidth;
    private int virtualHeight;
    private int orientation;
    private int quirks;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getRealWidth() {
        return realWidth;
    }

    public void setRealWidth(int realWidth) {
        this.realWidth = realWidth;
    }

    public int getRealHeight() {
        return realHeight;
    }

    public void setRealHeight(int realHeight) {
        this.realHeight = realHeight;
    }

    public int getVirtualWidth() {
        return virtualWidth;
    }

    public void setVirtualWidth(int virtualWidth) {
        this.virtualWidth = virtualWidth;
    }

    public int getVirtualHeight() {
        return virtualHeight;
    }

    public void setVirtualHeight(int virtualHeight) {
        this.virtualHeight = virtualHeight;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setQuirks(int quirks) {
        this.quirks = quirks;
    }
}
