package com.calvevo.controller.units.device.base;

import static com.calvevo.controller.NBSTestEnvironment.SERIAL;
import static com.calvevo.controller.NBSTestEnvironment.await;
import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.phone;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.server.websocket.collection.NBSSocketCollection;
import com.calvevo.controller.units.device.minicap.NBSScreenCapManager;
import com.calvevo.stubs.NBSPhoneStub;

import org.junit.Test;

/**
 * 手机上线：安装并启动 minicap、minitouch、agent，加入节点管理；第二台手机超出授权上限；下线后服务停止、设备删除，再上线时恢复
 */
public class NBSDeviceConnectListenerTaskTest {

    @Test
    public void phoneOnlineOverLimitOfflineAndBack() throws Exception {
        NBSTestEnvironment.start();
        awaitLine(phone.printed, "push /data/local/tmp/minicap");
        awaitLine(phone.printed, "minitouch started");
        awaitLine(phone.printed, "service started com.appcam.androidclient");
        await("device held with its services", () -> NBSDeviceContainerHandler.hasDevice(SERIAL)
                && NBSDeviceContainerHandler.hasDeviceConnectListenerManager(SERIAL)
                && NBSSocketCollection.hasMiniTouch(SERIAL) && NBSScreenCapManager.minicapMap.containsKey(SERIAL));
        awaitLine(NBSTestEnvironment.platform.printed, "login udid=stubphone-5555");
        // 已连接的设备每个周期检查 agent 是否活着
        awaitLine(phone.printed, "agent heartbeat");

        // 授权上限：第二台手机不被接管，第一台照常处理
        NBSPhoneStub second = NBSPhoneStub.start(5557);
        Thread.sleep(8000);
        assertFalse(NBSDeviceContainerHandler.hasDevice("emulator-5556"));
        assertTrue(NBSDeviceContainerHandler.hasDevice(SERIAL));
        second.stop();

        phone.stop();
        await("device removed", () -> !NBSDeviceContainerHandler.hasDevice(SERIAL));
        assertFalse(NBSSocketCollection.hasMiniTouch(SERIAL));

        NBSTestEnvironment.phone = NBSPhoneStub.start(5555);
        await("device back", () -> NBSDeviceContainerHandler.hasDevice(SERIAL));
        awaitLine(NBSTestEnvironment.phone.printed, "minitouch started");
        assertTrue(NBSDeviceContainerHandler.hasDeviceConnectListenerManager(SERIAL));
    }
}
