package com.calvevo.controller.monitor.resource.network.traffic;

/**
 * 流量信息
 *
 */
public class TrafficData {
    /**
     * 网络类型
     */
    public int networkType = 0;
    /**
     * 流量值
     */
    public int data = 0;
}
