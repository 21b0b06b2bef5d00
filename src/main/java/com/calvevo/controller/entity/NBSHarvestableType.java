/*
 * Kinds of harvested data: an object, an array or a single value.
 */
package com.calvevo.controller.entity;

/**
 * 采集类型：对象，数组，值
 */
public enum NBSHarvestableType {
    OBJECT,
    ARRAY,
    VALUE
}
