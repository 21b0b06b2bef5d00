/*
 * Names the kinds of activity startup; only cold start is defined.
 */
package com.calvevo.controller.monitor.type;

/**
 * activity启动的类型
 */
public enum NBSStartupType {
    COLD_START,
}
