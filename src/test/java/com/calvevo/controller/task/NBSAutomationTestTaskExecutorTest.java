package com.calvevo.controller.task;

import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static com.calvevo.controller.NBSTestEnvironment.phone;
import static com.calvevo.controller.NBSTestEnvironment.platform;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.automatedtest.NBSTaskResult;
import com.calvevo.controller.monitor.collection.NBSAutomatedTestCommandParser;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.server.websocket.listener.NBSStartScreenMonitorListener;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * 广播下发的 monkey 任务：下载 apk 和脚本，运行中拒绝远程控制，跑完后平台收到 zip，其中 TASK_task.json 含结果与性能序列，mp4 为视频；
 * 指定了本主控没有的手机的任务被忽略，apk 下载失败（404）的任务不运行；等待手机时手机下线的任务失败，执行器照常停止；结果中的失败步骤序号
 */
public class NBSAutomationTestTaskExecutorTest {
    private static final String TASK = "{\"projectId\":\"p1\",\"taskId\":\"%s\",\"devices\":\"[\\\"%s\\\"]\","
            + "\"automationType\":\"Android Monkey\",\"packageName\":\"com.example.tiny\","
            + "\"launchableActivity\":\"com.example.tiny.MainActivity\",\"apkTaskId\":\"A1\",\"scriptTaskId\":\"S1\"}";

    @Test
    public void monkeyTaskFromBroadcastEndsWithTheZipOnThePlatform() throws Exception {
        NBSTestEnvironment.start();
        awaitLine(platform.printed, "login udid=stubphone-5555");
        File apk = NBSTestEnvironment.buildApk(new File("target/tiny/app.apk"));
        File script = new File("target/tiny/script.txt");
        Files.write(script.toPath(), "input tap 100 200\nsleep 10\n".getBytes(StandardCharsets.UTF_8));
        platform.command("file A1 apk " + apk.getPath());
        platform.command("file S1 py " + script.getPath());

        platform.command("broadcast " + String.format(TASK, "x0", "emulator-5556"));
        awaitLine(platform.printed, "POST /manual_test_done");
        // 平台上没有的 apk（404）：下载失败，任务不运行
        platform.command("broadcast " + String.format(TASK, "x1", NBSTestEnvironment.SERIAL).replace("A1", "A0"));
        awaitLine(platform.printed, "/uploadfile?id=A0&filetype=apk -> 404");
        NBSTestEnvironment.await("download failed", () -> NBSTestEnvironment.logContains("fail to get apk or get script"));
        String taskId = "m" + System.currentTimeMillis(); // 新的任务号：temp 下同名任务的视频片段会让 ffmpeg 停在覆盖提示
        platform.command("broadcast " + String.format(TASK, taskId, NBSTestEnvironment.SERIAL));
        // 任务占用手机时，远程控制被拒绝，任务照常结束
        awaitLine(phone.printed, "input tap 100 200");
        platform.command("ws stubphone-5555");
        NBSTestEnvironment.await("remote control refused", () -> NBSTestEnvironment.logContains("the device is not available"));
        String stored = awaitLine(platform.printed, "(" + taskId + ".zip) stored at ");
        String path = stored.substring(stored.indexOf("stored at ") + 10, stored.lastIndexOf(" ("));

        try (ZipFile zip = new ZipFile(path)) {
            JsonObject task = JsonParser.parseReader(new InputStreamReader(zip.getInputStream(zip.getEntry(taskId + "_task.json")),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject result = task.getAsJsonObject("result");
            assertEquals(0, result.get("status").getAsInt());
            assertEquals(3, result.getAsJsonArray("steps").size()); // 脚本两步 + monkey
            assertTrue(result.get("install").getAsInt() > 0 && result.get("launch").getAsInt() > 0);
            JsonObject performance = task.getAsJsonObject("performance");
            for (String series : new String[]{"cpu", "mem", "battery", "totalTraffic", "fps"}) {
                assertTrue(series, performance.getAsJsonArray(series).size() > 0);
            }
            double voltage = performance.getAsJsonArray("battery").get(0).getAsJsonObject().get("voltage").getAsDouble();
            assertTrue("voltage " + voltage, voltage > 3600 && voltage <= 4200);
            ZipEntry video = zip.stream().filter(e -> e.getName().endsWith(".mp4")).findFirst().orElse(null);
            assertNotNull(video);
            byte[] head = new byte[8];
            assertEquals(8, zip.getInputStream(video).read(head));
            assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
            // 任务的 logcat（不足 200 行）在停止时写入文件
            ZipEntry logCat = zip.stream().filter(e -> e.getName().contains("system_")).findFirst().orElse(null);
            assertNotNull(logCat);
            String lines = new BufferedReader(new InputStreamReader(zip.getInputStream(logCat), StandardCharsets.UTF_8))
                    .lines().collect(Collectors.joining("\n"));
            assertTrue(lines, lines.contains("D/tiny"));
        }

        // 手机被远程控制占用时下发的任务在等待中手机下线：任务失败，执行器照常停止
        platform.command("ws stubphone-5555");
        NBSTestEnvironment.await("phone under remote control", () -> NBSStartScreenMonitorListener.clientMap.containsKey(NBSTestEnvironment.SERIAL)
                && !NBSStartScreenMonitorListener.clientMap.get(NBSTestEnvironment.SERIAL).isEmpty());
        String waiting = "w" + System.currentTimeMillis();
        platform.command("broadcast " + String.format(TASK, waiting, NBSTestEnvironment.SERIAL));
        NBSTestEnvironment.await("task waits for the phone", () -> NBSTestEnvironment.logContains("start execute task: " + waiting));
        phone.stop();
        NBSTestEnvironment.await("executor stopped", () -> NBSTestEnvironment.logContains("taskId: " + waiting + ", serialNumber: "
                + NBSTestEnvironment.SERIAL + ", message: !!stop executor of device"));
    }

    // 失败步骤的序号是该步骤自己的序号（从0开始）
    @Test
    public void failIndexIsTheIndexOfTheFailedStep() {
        NBSDeviceTaskInfo taskInfo = new NBSDeviceTaskInfo("p1", "fail-index", null, "", "", "com.example.tiny", "",
                NBSDeviceTaskInfo.TestMode.AUTO_TEST, new NBSAutomatedTestCommandParser());
        NBSTaskResult result = new NBSTaskResult(taskInfo);
        for (String line : new String[]{"stepBegin title = input tap 100 200", "stepEnd state = 0", "stepBegin title = false",
                "stepEnd state = 1", "stepBegin title = sleep 1", "stepEnd state = 0"}) {
            result.parseLog(System.currentTimeMillis(), line);
        }
        assertEquals(1, result.getFailIndex());
    }
}
