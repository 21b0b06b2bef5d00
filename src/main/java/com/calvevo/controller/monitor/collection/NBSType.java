/*
 * Enumerates the kinds of monitoring data collected: performance metrics and user interaction
 * events.
 */
package com.calvevo.controller.monitor.collection;

public enum NBSType {
    // 性能数据采集
    CPU,
    MEMORY,
    POWER,
    NETWORK,
    LOG,

    // 用户交互采集
    ACTIVITY_LOAD,
    ANR,
    CRASH,
    GC,
    TRAFFIC,
    SMOOTHNESS,
    POINT,
    STEPS
}
