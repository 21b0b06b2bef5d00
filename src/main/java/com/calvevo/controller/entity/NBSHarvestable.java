package com.calvevo.controller.entity;

/**
 * 有效收割采集接口
 */
public interface NBSHarvestable {
}
