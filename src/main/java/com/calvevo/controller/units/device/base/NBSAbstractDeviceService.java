package com.calvevo.controller.units.device.base;

/**
 * NBSAbstractDeviceService ，抽象类，所有设备服务公共抽象接口
 *
 */
public abstract class NBSAbstractDeviceService {
    /**
     * 设备服务安装接口，在设备服务安装时调用
     * */
    public abstract boolean install();

    /**
     * 设备服务开启接口，在设备服务开启时调用
     * */
    public abstract boolean start();

    /**
     * 设备服务重启接口，在设备服务重启时调用
     * */
    public abstract boolean restart();


    /**
     * 设备服务关闭接口，在设备服务结束时调用
     * */
    public abstract boolean stop();
}
