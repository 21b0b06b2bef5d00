/*
 * Polls the adb bridge on each timer run and reacts to disconnect events, keeping the device
 * container in step with attached Android devices. Each run hands every online device to
 * onDeviceOnline. That method either admits a new serial number within the configured limit and
 * queues its initialization on a shared four-thread pool, or re-checks the screen and agent of a
 * device already running. A disconnect removes the device from the container and the
 * remote-control map, broadcasts it as offline, and stops its services through the
 * connect-listener manager created during initialization. After the device pass, each run syncs
 * with the node manager and checks overtime tasks.
 */
package com.calvevo.controller.units.device.base;

import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.IDevice;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvevo.controller.config.NBSAuthConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.task.NBSAutomationTestTaskExecutor;
import com.calvevo.controller.util.NBSAdbUtil;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NBSDeviceConnectListenerTask extends TimerTask implements AndroidDebugBridge.IDeviceChangeListener {
    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("DeviceConnectListenerChildThread-%d")
            .setDaemon(true).build();
    /**
     * Static, so every instance shares four daemon workers; further initializations queue here
     * instead of holding up the timer thread.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(4, threadFactory);
    /**
     * Fetched once when the class loads, so every run polls the same bridge instance.
     */
    private static AndroidDebugBridge bridge = NBSAdbUtil.getADBInstance();
    public NBSDeviceConnectListenerTask(){
        // Registration happens on construction, so disconnect events arrive even before the first
        // timer run.
        AndroidDebugBridge.addDeviceChangeListener(this);
    }
    @Override
    public void run() {
        try {
            // If the bridge is not connected or has no initial device list yet, the run exits
            // early and also skips the node-manager sync and the overtime check.
            if (!bridge.isConnected() || !bridge.hasInitialDeviceList()) {
                NBSLoggerFormat.error("no device found, thread id:" + Thread.currentThread().getId());
                return;
            }
            IDevice[] devices = bridge.getDevices();

            for (IDevice iDevice : devices) {
                // Only online devices are processed; devices in other states are left alone on
                // this run.
                if (NBSAdbUtil.deviceIsOnline(iDevice)) {
                    //如果检查已连接的设备为online状态，则对应处理这个设备的上线事宜
                    try {
                        onDeviceOnline(iDevice);
                    } catch (Exception e) {
                        NBSLoggerFormat.deviceLogError(iDevice.getSerialNumber(), e);
                    }
                }

            }

            // Runs whenever the bridge check passed, even if no device was online.
            NBSDeviceContainerHandler.synWithNodeManager();
            NBSAutomationTestTaskExecutor.checkOvertimeTask();
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }

    }

    @Override
    public void deviceConnected(IDevice iDevice) {
    }

    @Override
    public void deviceDisconnected(IDevice iDevice) {
        NBSLoggerFormat.deviceLogInfo(iDevice.getSerialNumber(), "device is disconnected");
        // This is the only bridge event acted on; new connections are picked up by the periodic
        // poll in run instead.
        onDeviceOffline(iDevice);
    }

    @Override
    public void deviceChanged(IDevice iDevice, int changeMask) {
    }

    private void onDeviceOnline(IDevice iDevice) {
        String serialNumber = iDevice.getSerialNumber();
        // Unknown serial numbers take the admission path; known ones are re-checked.
        if (!NBSDeviceContainerHandler.hasDevice(serialNumber)) {
            //限制可控设备的数量（已连接的设备照常处理）
            if (NBSDeviceContainerHandler.getDeviceCount() > NBSAuthConfig.getDeviceLimit()) {
                System.err.println("连接手机数已经超过限制：" + NBSAuthConfig.getDeviceLimit());
                return;
            }
            //新连接的设备
            NBSDeviceEntity deviceEntity = new NBSDeviceEntity(iDevice);
            // Initialization is queued only when addDevice accepts the entity. isRunning stays
            // false until both install and start succeed.
            if (NBSDeviceContainerHandler.addDevice(deviceEntity)) {
                deviceEntity.setIsRunning(false);
                System.err.println("初始化设备");
                //设备没有初始化时，一定是第一次连接，需要先初始化
                initDeviceService(deviceEntity);
            }
        }else {
            //重新连接的设备
            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity == null) {
                System.err.println("deviceEntity为null");
                return;
            }
            // isRunning becomes true only after a full initialization, so this branch covers
            // devices that finished starting earlier.
            if (deviceEntity.getIsRunning()) {
                //这一步取决于，之前设备是正常的 还是有错误的
                synchronized (deviceEntity.restartServiceLocker) {
                    if (!deviceEntity.hasError()) {
                        //设备状态正常
                        //常亮
                        NBSAndroidDeviceUtil.setDeviceScreenOn(iDevice);
                        NBSAgentManager agentManager = deviceEntity.getControllerAgentManagerInstance();
                        // The agent is checked only once its manager reports initialized;
                        // otherwise the problem is just logged.
                        if(agentManager.isInit()){
                            agentManager.checkAgent();//确认ControllerAgent已经启动
                        }else {
                            NBSLoggerFormat.deviceLogError(serialNumber, "ControllerAgentManager is not initial");
                        }
                    } else {
                        //设备状态异常
                        //由断开代码处理
                        NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is not initial");
                    }
                }
            }else {
                //设备上一次连接初始化的过程中失败了
                //目前没有处理
                if (deviceEntity.isOnline()) {
                    if (deviceEntity.hasError()) {
                        //设备之前存在异常
                    }
                }
            }
        }

    }

    private void onDeviceOffline(IDevice iDevice) {
        String serialNumber = iDevice.getSerialNumber();
        try {
            // Disconnects of devices that were never admitted are ignored.
            if (!NBSDeviceContainerHandler.hasDevice(serialNumber)) {
                return;
            }

            //处理设备简单占用问题
            handleDeviceOffline(iDevice);

            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
            if (deviceEntity != null) {
                // Flags are cleared before deletion and broadcast, so the entity passed to
                // sendDeviceInfo already carries the offline, not-running state.
                deviceEntity.setIsRunning(false);
                deviceEntity.setOnline(false);

                //删除设备对象
                NBSDeviceContainerHandler.deleteDevice(serialNumber);
                //广播设备脱机
                broadcastDeviceOffline(deviceEntity);
                // A manager exists only if initialization reached its registration; calling it
                // stops the device's services and informs its listeners.
                if(NBSDeviceContainerHandler.hasDeviceConnectListenerManager(serialNumber)){
                    NBSDeviceConnectListenerManager listener = NBSDeviceContainerHandler.getDeviceConnectListenerManager(serialNumber);
                    listener.onDeviceOffline();
                }
            } else {
                //处理数据不正常
                NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
            }
        }catch (Exception e){
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    private void initDeviceService(NBSDeviceEntity deviceEntity) {
        // Runs on the pool, so the poll thread and bridge callback are not held up by install and
        // start.
        executorService.execute(() -> {
            String serialNumber = deviceEntity.getSerialNumber();

            // The flag is set before any work, so a later initialization for the same entity
            // returns at once.
            if(deviceEntity.onInitializing.get()){
                NBSLoggerFormat.deviceLogInfo(serialNumber, "正在初始化中");
                System.err.println("设备在初始化中！");
                return;
            }else{
                deviceEntity.onInitializing.set(true);
            }

            System.err.println("设备开始初始化");
            try {
                // An entity already marked in error is not initialized at all.
                if (deviceEntity.hasError()) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "device initialized error");
                    System.err.println("设备出现了错误");
                    return;
                }
                NBSDeviceConnectListenerManager deviceConnectListenerManager = new NBSDeviceConnectListenerManager(deviceEntity);
                // Registered before install, so a later disconnect can still stop whatever
                // services were installed even if install or start fails.
                NBSDeviceContainerHandler.addDeviceConnectListenerManager(serialNumber, deviceConnectListenerManager);
                if(!deviceConnectListenerManager.install()) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "fail to install deviceConnectListenerManager");
                    System.err.println("设备安装服务失败！");
                    return;
                }else{
                    System.err.println("设备安装服务成功！");
                }

                if(!deviceConnectListenerManager.start()) {
                    NBSLoggerFormat.deviceLogError(serialNumber, "device initialize with error");
                    System.err.println("设备初始化服务失败！");
                    return;
                }else{
                    System.err.println("设备初始化服务成功！");
                }
                // Set only after both steps succeed; on failure the entity stays not running, and
                // later polls send it to the branch of onDeviceOnline that takes no action.
                deviceEntity.setIsRunning(true);

                //广播设备上线
                System.err.println("广播设备上线");
                broadcastDeviceOnline(deviceEntity);
                // Node-manager registration happens only after the online broadcast.
                NBSDeviceContainerHandler.addNodeManager(deviceEntity);

                //不在充电模式时重置电池状态
                if(!deviceEntity.isBatteryInChargeMode()){
                    deviceEntity.resetBatteryState();
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber,e);
                System.err.println("设备初始化发生了异常："+e);
            }
        });
    }
    //广播设备上线
    private void broadcastDeviceOnline(NBSDeviceEntity deviceEntity) {
        //通知节点调度器
        System.err.println("device online");
        NBSDeviceContainerHandler.sendDeviceInfo(deviceEntity);
    }

    //广播设备下线
    private void broadcastDeviceOffline(NBSDeviceEntity deviceEntity) {
        //给节点调度端发送设备信息
        NBSDeviceContainerHandler.sendDeviceInfo(deviceEntity);
    }

    private void handleDeviceOffline(IDevice device) {
        String serialNumber = device.getSerialNumber();
        NBSLoggerFormat.deviceLogError(serialNumber, "device is offline");
        // Clears the device's remote-control entry by serial number as part of offline handling.
        NBSOccupiedDeviceManager.removeFromRemoteControlMap(serialNumber,false);
    }



}
