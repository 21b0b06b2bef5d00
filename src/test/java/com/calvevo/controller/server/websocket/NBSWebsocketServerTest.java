package com.calvevo.controller.server.websocket;

import static com.calvevo.controller.NBSTestEnvironment.SERIAL;
import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.phone;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.system.NBSShutdownWork;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * socket.io 客户端经由主控的 socket.io 服务端操作手机
 */
public class NBSWebsocketServerTest {

    private static String control(String fields) {
        return "{\"serialNumber\":\"" + SERIAL + "\"" + fields + "}";
    }

    @Test
    public void socketIoClientControlsThePhone() throws Exception {
        NBSTestEnvironment.start();
        awaitLine(phone.printed, "minitouch started");
        NBSTestEnvironment.await("device held", () -> NBSDeviceContainerHandler.hasDevice(SERIAL));

        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        Socket socket = IO.socket("http://127.0.0.1:8080");
        socket.on(SERIAL, args -> received.add("heartbeat answered"));
        socket.on("device.device_list", args -> received.add("device list " + args[0]));
        socket.on("system.msg", args -> received.add("system " + args[0]));
        socket.connect();
        NBSTestEnvironment.await("socket.io connected", socket::connected);

        socket.emit("heartBeat", SERIAL);
        awaitLine(received, "heartbeat answered");
        socket.emit("getDeviceList", "");
        assertTrue(awaitLine(received, "device list").contains(SERIAL));

        socket.emit("pressedEvent", control(",\"event\":\"d 0 10 20 50\""));
        socket.emit("releasedEvent", control(",\"event\":\"u 0\""));
        awaitLine(phone.printed, "minitouch d 0 10 20 50");
        socket.emit("pressedEvent", control(",\"event\":\"d 0 30 40 50\""));
        awaitLine(phone.printed, "minitouch d 0 30 40 50");
        socket.emit("text", control(",\"value\":\"hi\""));
        awaitLine(phone.printed, "input text: hi");
        socket.emit("code", control(",\"type\":\"PRESS\",\"value\":\"4\""));
        awaitLine(phone.printed, "keycode=4");
        socket.emit("openWebsite", control(",\"url\":\"http://127.0.0.1/page\""));
        awaitLine(phone.printed, "open http://127.0.0.1/page");
        // 分辨率修改需要屏幕在推流：平台让手机的 websocket 客户端以控制方式连接
        NBSTestEnvironment.openWebsocket();
        awaitLine(phone.printed, "minicap client connected");
        socket.emit("screenOperation", control(",\"commandType\":0,\"width\":360,\"height\":640"));
        awaitLine(phone.printed, "@360x640");

        // onData 检查并拒绝的消息
        socket.emit("text", "");
        socket.emit("text", "{\"serialNumber\":\"\"}");
        NBSTestEnvironment.await("refusals logged", () -> NBSTestEnvironment.logContains("DeviceControlListener--invalid key string!")
                && NBSTestEnvironment.logContains("DeviceControlListener--no assigned device found!"));

        // 主控退出时（授权为未授权）通知客户端已下线
        new NBSShutdownWork().run();
        awaitLine(received, "system 主控服务端系统已下线");
        socket.close();
    }
}
