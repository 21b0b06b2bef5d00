/*
 * Bundles one device's services (the minicap and minitouch managers and the entity's agent
 * manager) and drives them as a single unit. The constructor registers all three. install and
 * start walk the set and stop at the first service that reports failure. onDeviceOffline stops
 * every service and then forwards the offline event to registered listeners. Both sets are
 * concurrent, and the mutators and the offline callback are synchronized on the manager, so
 * registration and offline handling cannot interleave.
 */
package com.calvevo.controller.units.device.base;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.units.device.minicap.NBSScreenCapManager;
import com.calvevo.controller.units.device.minitouch.NBSScreenTouchManager;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Iterator;
import java.util.Set;

import org.eclipse.jetty.util.ConcurrentHashSet;

/**
 *NBSDeviceConnectListenerManager, 安卓设备对应所有服务的管理类，监听设备状态变化
 *
 */
public class NBSDeviceConnectListenerManager extends NBSAbstractDeviceService implements INBSDeviceConnectListener {
    private Set<NBSAbstractDeviceService> deviceServices;//存放所有注册到该类中的设备服务对象
    private Set<INBSDeviceConnectListener> deviceConnectListeners;//存放所有监听设备状态变化的触发器
    /**
     * Services are only registered here; nothing is installed or started until install and start
     * are called.
     */
    public NBSDeviceConnectListenerManager(NBSDeviceEntity deviceEntity){
        deviceServices = new ConcurrentHashSet<>();
        deviceConnectListeners = new ConcurrentHashSet<>();
        //所有的设备服务都在这里添加
        NBSScreenCapManager minicapManager = new NBSScreenCapManager(deviceEntity);//minicap设备进程服务
        NBSScreenTouchManager minitouchManager = new NBSScreenTouchManager(deviceEntity);//minitouch设备进程服务
        NBSAgentManager agentManager = deviceEntity.getControllerAgentManagerInstance();
        addDeviceService(minicapManager);
        addDeviceService(minitouchManager);
        addDeviceService(agentManager);
    }

    /**
     * 监听到设备下线后的回调函数
     */
    @Override
    public synchronized void onDeviceOffline() {
        //停止所有设备服务，并通知所有监听者
        for(NBSAbstractDeviceService service : deviceServices){
            // A false result does not end the loop, and listeners are told only after every
            // service has been asked to stop.
            service.stop();
        }
        for(INBSDeviceConnectListener listener: deviceConnectListeners){
            listener.onDeviceOffline();
        }
    }

    /**
     * 设备服务安装接口，在设备服务安装时调用
     */
    @Override
    public boolean install() {
        // The concurrent set has no fixed order, so which services ran before a failure can vary;
        // services already installed are left as they are when a later one fails.
        for(NBSAbstractDeviceService service : deviceServices){
            boolean result = service.install();
            if(!result)
                return false;
        }
        return true;
    }

    /**
     * 设备服务开启接口，在设备服务开启时调用
     */
    @Override
    public boolean start() {
        // Same short-circuit as install: the first false result ends the loop and the whole call.
        for(NBSAbstractDeviceService service : deviceServices){
            boolean result= service.start();
            if(!result)
                return false;
        }
        return true;
    }

    /**
     * 设备服务重启接口，在设备服务重启时调用
     */
    @Override
    public boolean restart() {
        return false;
    }

    /**
     * 设备服务关闭接口，在设备服务结束时调用
     */
    @Override
    public boolean stop() {
        return false;
    }

    /**
     * A null service is logged and dropped, and a service already present is not added again.
     */
    public synchronized void addDeviceService(NBSAbstractDeviceService service){
        if(service==null){
            NBSLoggerFormat.error("service is null");
            return;
        }
        if(!deviceServices.contains(service)){
            deviceServices.add(service);
        }
    }
    /**
     * A null listener is logged and dropped, and a listener already present is not added twice.
     */
    public synchronized void addDeviceConnectListener(INBSDeviceConnectListener listener){
        if(listener==null){
            NBSLoggerFormat.error("listener is null");
            return;
        }
        if(!deviceConnectListeners.contains(listener)){
            deviceConnectListeners.add(listener);
        }
    }
    /**
     * Removing a listener that is not registered does nothing beyond the membership check.
     */
    public synchronized void removeDeviceConnectListener(INBSDeviceConnectListener listener){
        if(listener==null){
            NBSLoggerFormat.error("listener is null");
            return;
        }
        if(deviceConnectListeners.contains(listener)){
            deviceConnectListeners.remove(listener);
        }
    }
}
