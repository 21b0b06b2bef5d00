package com.calvevo.controller.server.bean;

/**
 * 拖动事件，与按下事件携带相同的坐标与设备列表
 */
public class NBSTouchDraggedEvent extends NBSTouchEvent {
}
