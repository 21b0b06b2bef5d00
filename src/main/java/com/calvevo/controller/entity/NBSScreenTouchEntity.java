package com.calvevo.controller.entity;

/**
 * minitouch 的本地转发地址及其命令线程
 */
public class NBSScreenTouchEntity {
    private final String host;
    private final int port;
    private final Thread touchCmdThread;

    public NBSScreenTouchEntity(String host, int port, Thread touchCmdThread) {
        this.host = host;
        this.port = port;
        this.touchCmdThread = touchCmdThread;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public Thread getTouchCmdThread() {
        return touchCmdThread;
    }
}
