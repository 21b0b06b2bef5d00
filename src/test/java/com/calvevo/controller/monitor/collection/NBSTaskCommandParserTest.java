package com.calvevo.controller.monitor.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;

/**
 * 任务的两个来源：BROADCAST_TASK 的正文（NBSTaskCommandParser）和任务请求的应答（parseTaskInfo）
 */
public class NBSTaskCommandParserTest {
    /**
     * Added to the device container in broadcastBodies; any other serial stands for a phone this
     * controller does not hold.
     */
    private static final String HELD = "emulator-5554";

    private static String automated(String taskId, String device, String type) {
        // devices is a JSON array encoded as a string inside the body, hence the escaped quotes.
        return String.format("{\"projectId\":\"p1\",\"taskId\":\"%s\",\"devices\":\"[\\\"%s\\\"]\",\"automationType\":\"%s\","
                + "\"packageName\":\"com.example.tiny\",\"launchableActivity\":\"com.example.tiny.MainActivity\","
                + "\"apkTaskId\":\"A1\",\"scriptTaskId\":\"S1\"}", taskId, device, type);
    }

    @Test
    public void broadcastBodies() {
        // A task is made only for serials in the device container; the null for emulator-5556
        // below relies on this.
        NBSDeviceContainerHandler.addDevice(NBSTestEnvironment.deviceEntity(HELD));

        NBSTaskCommandParser monkey = NBSTaskCommandParser.parseTaskCommand(automated("t-19", HELD, "Android Monkey"));
        assertTrue(monkey.isAutomatedTest());
        // "Android Monkey" maps to MONKEY and "Android Appium" maps to AUTO_TEST.
        assertEquals(NBSDeviceTaskInfo.TestMode.MONKEY, monkey.getTestMode());
        assertEquals("[\"" + HELD + "\"]", monkey.getSerialNumberArray().toString());
        assertEquals("http://127.0.0.1:8090/uploadfile?id=A1&filetype=apk", monkey.getApkUrl());
        assertEquals("http://127.0.0.1:8090/uploadfile?id=S1&filetype=py", monkey.getScriptUrl());
        // The apk is named after the task id (t-19.apk), while the script takes the name tzbj.py.
        assertEquals(NBSGlobals.NODE_APK_DIRECTORY + File.separator + "t-19.apk", monkey.getApkPath());
        assertEquals(NBSGlobals.NODE_TEST_CASE_DIRECTORY + File.separator + "tzbj.py", monkey.getScriptPath());
        assertEquals("com.example.tiny.MainActivity", monkey.getMainActivity());
        assertEquals(NBSDeviceTaskInfo.TestMode.AUTO_TEST,
                NBSTaskCommandParser.parseTaskCommand(automated("t2", HELD, "Android Appium")).getTestMode());

        // A body with serialNumber and appName and no automationType is a manual test.
        NBSTaskCommandParser manual = NBSTaskCommandParser.parseTaskCommand("{\"projectId\":\"p1\",\"taskId\":\"m7\","
                + "\"serialNumber\":\"" + HELD + "\",\"packageName\":\"com.example.tiny\",\"appName\":\"tiny\"}");
        assertTrue(manual.isManualTest());
        assertEquals(HELD, manual.getSerialNumber());
        assertEquals("tiny", manual.getAppName());

        // 不属于本主控的手机、非 JSON：不生成任务
        assertNull(NBSTaskCommandParser.parseTaskCommand(automated("t3", "emulator-5556", "Android Monkey")));
        // Input that is not JSON gives null, not an exception.
        assertNull(NBSTaskCommandParser.parseTaskCommand("not json"));
    }

    @Test
    public void taskRequestAnswer() throws Exception {
        // apk 已在本地（按包名_版本号_md5 命名）时不再下载，启动 Activity 由 aapt 读出
        NBSTestEnvironment.buildApk(new File(NBSGlobals.NODE_APK_DIRECTORY, "com.example.tiny__md5a.apk"));
        String script = "input tap 1 2\n";
        // scriptInfo.script is Base64; the decoded text must end up in the script file, as checked
        // at the end.
        JsonObject answer = JsonParser.parseString("{\"resultCode\":0,\"data\":[{\"tpID\":\"tp9\",\"taskID\":9,\"taskType\":1,"
                + "\"startTime\":1,\"endTime\":2,\"serverTime\":1,\"timeout\":600,\"param\":{\"scriptInfo\":{\"script\":\""
                + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8)) + "\",\"scriptSize\":14,\"md5\":\"md5s\"},"
                + "\"appInfo\":{\"appID\":3,\"appUrl\":\"http://127.0.0.1:1/none\",\"plistUrl\":\"\",\"bundleId\":\"com.example.tiny\","
                + "\"appMd5\":\"md5a\",\"appTitle\":\"tiny\",\"appVersionName\":\"1.0\",\"launchBundleId\":\"\"}},"
                + "\"scontext\":{\"hdModelID\":1,\"brandID\":2,\"cityID\":3,\"osID\":4,\"ispID\":5,\"connectID\":6}}]}").getAsJsonObject();
        NBSDeviceEntity entity = NBSTestEnvironment.deviceEntity("emulator-5560"); // 不被持有：任务解析后不执行
        NBSAutomatedTestCommandParser parser = new NBSAutomatedTestCommandParser();
        parser.parseTaskInfo(answer, "http://127.0.0.1:8090/appdatasvr/official/upload", entity);

        assertEquals("tp9", parser.getTaskId());
        // tpID, not taskID, becomes the task id and is also stored on the device entity; the
        // number 9 is kept separately.
        assertEquals("tp9", entity.getCurrentTaskId());
        assertEquals(9, parser.getTaskIdInt());
        assertEquals(NBSDeviceTaskInfo.TestMode.AUTO_TEST, parser.getTestMode());
        assertEquals("com.example.tiny", parser.getPackageName());
        // launchBundleId is empty, so the activity is read from the local apk.
        assertEquals("com.example.tiny.MainActivity", parser.getMainActivity());
        assertEquals("[\"emulator-5560\"]", parser.getSerialNumberArray().toString());
        assertEquals("http://127.0.0.1:8090/appdatasvr/official/upload", parser.getAppDataServerUrl());
        // scontext is kept as a JSON object.
        assertEquals(6, parser.getsContext().get("connectID").getAsInt());
        assertEquals(script, new String(Files.readAllBytes(new File(parser.getScriptPath()).toPath()), StandardCharsets.UTF_8));
    }

    private static String taskItem(String tpID, String appUrl, String appMd5, String script) {
        // Only tpID, appUrl, appMd5 and the script vary between items; the other fields match
        // taskRequestAnswer.
        return "{\"tpID\":\"" + tpID + "\",\"taskID\":9,\"taskType\":1,\"startTime\":1,\"endTime\":2,\"serverTime\":1,\"timeout\":600,"
                + "\"param\":{\"scriptInfo\":{\"script\":\"" + Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_8))
                + "\",\"scriptSize\":14,\"md5\":\"" + tpID + "\"},\"appInfo\":{\"appID\":3,\"appUrl\":\"" + appUrl + "\",\"plistUrl\":\"\","
                + "\"bundleId\":\"com.example.tiny\",\"appMd5\":\"" + appMd5 + "\",\"appTitle\":\"tiny\",\"appVersionName\":\"1.0\","
                + "\"launchBundleId\":\"\"}},\"scontext\":{\"hdModelID\":1,\"brandID\":2,\"cityID\":3,\"osID\":4,\"ispID\":5,\"connectID\":6}}";
    }

    @Test
    public void taskAfterUnusableApkIsStillHandled() throws Exception {
        // 第一个任务的 apk 下载失败，第二个任务的 apk 无法解析，第三个任务照常处理
        NBSGlobals.createTestDirectory();
        // With no local apk for md5none, tp1 has to download from the unreachable URL, and that
        // download fails.
        new File(NBSGlobals.NODE_APK_DIRECTORY, "com.example.tiny__md5none.apk").delete();
        // The file exists under an apk name, so it is not downloaded, but it is plain text and
        // cannot be parsed as an apk.
        Files.write(new File(NBSGlobals.NODE_APK_DIRECTORY, "com.example.tiny__md5bad.apk").toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        NBSTestEnvironment.buildApk(new File(NBSGlobals.NODE_APK_DIRECTORY, "com.example.tiny__md5c.apk"));
        JsonObject answer = JsonParser.parseString("{\"resultCode\":0,\"data\":["
                + taskItem("tp1", "http://127.0.0.1:1/none", "md5none", "input tap 1 1\n") + ","
                + taskItem("tp2", "http://127.0.0.1:1/none", "md5bad", "input tap 2 2\n") + ","
                + taskItem("tp3", "http://127.0.0.1:1/none", "md5c", "input tap 3 3\n") + "]}").getAsJsonObject();
        NBSAutomatedTestCommandParser parser = new NBSAutomatedTestCommandParser();
        parser.parseTaskInfo(answer, "http://127.0.0.1:8090/appdatasvr/official/upload", NBSTestEnvironment.deviceEntity("emulator-5560"));

        // The parser ends on the last item; the failures of tp1 and tp2 do not stop it.
        assertEquals("tp3", parser.getTaskId());
        // 下载失败的 apk 不留下空文件，同一 apk 的下一个任务会重新下载
        assertFalse(new File(NBSGlobals.NODE_APK_DIRECTORY, "com.example.tiny__md5none.apk").exists());
        assertEquals("com.example.tiny.MainActivity", parser.getMainActivity());
        // The script must be tp3's own, not one left over from an earlier item.
        assertEquals("input tap 3 3\n", new String(Files.readAllBytes(new File(parser.getScriptPath()).toPath()), StandardCharsets.UTF_8));
    }
}
