package com.calvevo.controller.monitor.type;

/**
 * 数据类型
 */
public enum NBSDataType {
    /**
     * cpu, memory, battery
     */
    CPU_MEMORY_POWER,

    /**
     * 网络
     */
    NETWORK,

    /**
     * 打开页面
     */
    ACTIVITY_LOAD,

    /**
     * Declaration order fixes each constant's ordinal, so inserting a constant shifts every later
     * one.
     */
    ANR,

    /**
     * crash exceptions
     */
    CRASH,

    /**
     * gc log
     */
    GC,

    /**
     * steps info
     */
    STEPS;
}
