package com.calvevo.controller.server.websocket;

import static com.calvevo.controller.NBSTestEnvironment.SERIAL;
import static com.calvevo.controller.NBSTestEnvironment.await;
import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.phone;
import static com.calvevo.controller.NBSTestEnvironment.platform;
import static com.calvevo.controller.NBSTestEnvironment.send;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener;
import com.calvevo.controller.server.websocket.listener.NBSStartShowActionLogListener;

import org.junit.Test;

/**
 * 任务平台经由 websocket 客户端远程控制手机：屏幕帧、触摸、输入、命令、应用列表、日志、分辨率，关闭后释放手机和日志端
 */
public class NBSWebSocketClientTest {

    /**
     * The phone counts as controlled while clientMap holds a non-empty entry for its serial;
     * closing the socket must empty that entry.
     */
    private static boolean controlled() {
        return NBSStartScreenMonitorListener.clientMap.containsKey(SERIAL)
                && !NBSStartScreenMonitorListener.clientMap.get(SERIAL).isEmpty();
    }

    @Test
    public void platformControlsThePhoneOverTheWebsocket() throws Exception {
        NBSTestEnvironment.start();
        NBSTestEnvironment.openWebsocket();
        // Wait for the first screen frame before sending any input.
        awaitLine(platform.printed, "ws 1001 frame 1:");
        await("phone under control", () -> controlled());

        send("pressedEvent", ",\"event\":\"d 0 10 20 50\"");
        send("draggedEvent", ",\"event\":\"m 0 15 25 50\"");
        send("releasedEvent", ",\"event\":\"u 0\"");
        awaitLine(phone.printed, "minitouch u 0");
        awaitLine(phone.printed, "minitouch m 0 15 25 50");
        send("text", ",\"value\":\"abc\"");
        awaitLine(phone.printed, "input text: abc");
        // Key code 66 sent as PRESS must reach the phone as keycode=66.
        send("code", ",\"type\":\"PRESS\",\"value\":\"66\"");
        awaitLine(phone.printed, "keycode=66");
        send("command", ",\"command\":\"wm size\"");
        // Shell command output returns to the platform as websocket text.
        awaitLine(platform.printed, "ws 1001 text: Physical size: 1080x1920");
        // commandType 3 is answered with the app list.
        send("appOperation", ",\"commandType\":3");
        awaitLine(platform.printed, "\"packageName\":\"com.android.browser\"");
        send("startShowActionLog", ",\"type\":1");
        // type 1 streams log lines back to the platform, where they appear with dataType 5.
        awaitLine(platform.printed, "\"dataType\":5");
        send("screenOperation", ",\"commandType\":0,\"width\":360,\"height\":640");
        // commandType 0 reconnects minicap at the requested 360x640.
        awaitLine(phone.printed, "minicap client connected 360x640");

        platform.command("close 1001");
        await("phone released", () -> !controlled());

        // 只收集日志到文件（type 0）后关闭：日志端被移除
        platform.printed.clear();
        platform.command("ws stubphone-5555");
        awaitLine(platform.printed, "ws 1001 open");
        // type 0 only writes logs to a file, but it still registers a log client that closing must
        // remove.
        send("startShowActionLog", ",\"type\":0");
        await("log client added", () -> !NBSStartShowActionLogListener.clientMap.get(SERIAL).isEmpty());
        platform.command("close 1001");
        await("log client removed", () -> NBSStartShowActionLogListener.clientMap.get(SERIAL).isEmpty());
    }
}
