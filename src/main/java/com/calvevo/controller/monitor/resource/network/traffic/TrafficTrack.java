package com.calvevo.controller.monitor.resource.network.traffic;

/**
 * 流量的采集
 *
 */
public class TrafficTrack {
    /**
     * 网络类型号的正则匹配
     */
    private static final String networkTypeRegex = "type=(\\S+), subType";
    /**
     * 需要的字节的正则匹配
     */
    private static final String byteRegex = "Pending bytes: (\\d+)";
}
