package com.calvevo.controller.units.device.base;

import static com.calvevo.controller.NBSTestEnvironment.SERIAL;
import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.platform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;

import java.util.ArrayList;

import org.junit.Test;

/**
 * 节点管理器：登录、心跳、上报设备信息、请求任务；登录被拒绝时重试并退避
 */
public class NBSDeviceNodeManagerTest {

    private static int count(String text) {
        int count = 0;
        for (String line : new ArrayList<>(platform.printed)) {
            if (line.contains(text)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void logsInHeartbeatsReportsAndRequestsTasksThenBacksOffRefusedLogins() throws Exception {
        NBSTestEnvironment.start();
        awaitLine(platform.printed, "login udid=stubphone-5555");
        awaitLine(platform.printed, "POST /apptasksvr/official/heartbeat");
        String update = awaitLine(platform.printed, "POST /apptasksvr/official/deviceupdate");
        assertTrue(update, update.contains("hardwareInfo") && update.contains("deviceStatus") && update.contains("appLists"));
        awaitLine(platform.printed, "POST /apptasksvr/official/taskrequest");

        // 登录被拒绝：连续两次失败后，跳过之后的周期，第 11 次再重试
        platform.command("login 1");
        NBSDeviceNodeManager nodeManager = new NBSDeviceNodeManager(NBSDeviceContainerHandler.getDevice(SERIAL));
        int before = count("POST /apptasksvr/official/login");
        for (int i = 0; i < 10; i++) {
            nodeManager.run();
        }
        assertEquals(2, count("POST /apptasksvr/official/login") - before);
        nodeManager.run();
        assertEquals(3, count("POST /apptasksvr/official/login") - before);
    }
}
