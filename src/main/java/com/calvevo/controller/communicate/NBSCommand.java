/*
 * Integer command codes for heartbeat, opening a connection and closing it.
 */
package com.calvevo.controller.communicate;

public class NBSCommand {
    /**
     * 命令值
     */
    // 心跳
    public static final int heartbeat = 0;
    // 建立连接
    public static final int connect = 1;
    // 关闭连接
    public static final int close = 9999;
}
