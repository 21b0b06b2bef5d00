package com.calvevo.controller.manualtest;

import static com.calvevo.controller.NBSTestEnvironment.await;
import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.logContains;
import static com.calvevo.controller.NBSTestEnvironment.phone;
import static com.calvevo.controller.NBSTestEnvironment.platform;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;

import java.io.File;

import org.junit.Test;

/**
 * 手动测试：BROADCAST_TASK 下发后启动App，记录websocket客户端的两次点击，关闭控制端后上传步骤、结果包、图标和 manual_test_done（含时长、启动时间）；不持有的手机被拒绝
 */
public class NBSManualTestManagerTest {

    @Test
    public void manualTestRunsToItsEnd() throws Exception {
        NBSTestEnvironment.start();
        // This websocket client is the one closed later with "close 1001".
        NBSTestEnvironment.openWebsocket();

        // 每次运行用新的任务id（temp/ 中上次的视频会让 ffmpeg 等待覆盖确认）
        String taskId = "T9-" + System.currentTimeMillis();
        platform.command("broadcast {\"projectId\":\"P1\",\"taskId\":\"" + taskId + "\",\"serialNumber\":\"emulator-5554\",\"packageName\":\"com.android.browser\",\"appName\":\"Browser\"}");
        // The app is launched through monkey on the phone before any click is sent.
        awaitLine(phone.printed, "monkey com.android.browser");
        for (String xy : new String[]{"100 200", "300 400"}) {
            // A press followed by a release makes one click. The loop waits for the minitouch "d"
            // line before it sends the next click.
            NBSTestEnvironment.send("pressedEvent", ",\"event\":\"d 0 " + xy + " 50\"");
            NBSTestEnvironment.send("releasedEvent", ",\"event\":\"u 0\"");
            awaitLine(phone.printed, "minitouch d 0 " + xy);
        }
        // Closing the controlling websocket ends the manual test and starts the uploads checked
        // below.
        platform.command("close 1001");

        String steps = awaitLine(platform.printed, "POST /sdk/connect {\"projectId\":\"P1\",\"taskId\":\"" + taskId);
        assertTrue(steps, steps.contains("点击(100, 200)") && steps.contains("点击(300, 400)"));
        // 测试用例的结束时间是最后一次点击的时间
        assertTrue(steps, !steps.contains("\"endDeltaTime\":0"));
        String done = awaitLine(platform.printed, "POST /manual_test_done {\"projectId\":\"P1\",\"taskId\":\"" + taskId);
        // 监控时长不足一小时（开始、结束时间为纳秒），启动时长取自测试开始后的 am_activity_launch_time
        assertTrue(done, done.matches(".*\"monitorDuration\":\"(\\d+m)?(\\d+s)?\".*") && !done.contains("\"startupTime\":0"));
        // The result zip is filed under the websocket client id and then the task id.
        assertTrue(new File("target/platform/results/1001/" + taskId + "/" + taskId + ".zip").isFile());
        assertTrue(new File("target/platform/uploadfile/" + taskId + "_emulator-5554/com.android.browser.png").isFile());

        // 不持有的手机：任务被拒绝并记录日志
        platform.command("broadcast {\"projectId\":\"P1\",\"taskId\":\"T10\",\"serialNumber\":\"emulator-9999\",\"packageName\":\"com.android.browser\",\"appName\":\"Browser\"}");
        // The refusal is seen only through the controller log.
        await("refusal logged", () -> logContains("the device: emulator-9999 does not connect to the controller"));
    }
}
