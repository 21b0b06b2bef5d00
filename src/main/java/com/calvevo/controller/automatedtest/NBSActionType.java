package com.calvevo.controller.automatedtest;

/**
 * 测试动作类型
 */
public enum NBSActionType {
    CLICK
}
