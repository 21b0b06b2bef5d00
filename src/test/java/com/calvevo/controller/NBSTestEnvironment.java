package com.calvevo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.ddmlib.IDevice;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.main.NBSController;
import com.calvevo.stubs.NBSPhoneStub;
import com.calvevo.stubs.NBSPlatformStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 测试环境：任务平台替身、一台手机替身，以及在本 JVM 中按用户方式启动的主控（每个测试类一个 JVM）
 */
public class NBSTestEnvironment {
    public static final String SERIAL = "emulator-5554";
    public static NBSPlatformStub platform;
    public static NBSPhoneStub phone;
    public static final String APK_MANIFEST = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"com.example.tiny\" android:versionCode=\"1\" android:versionName=\"1.0\"><application>"
            + "<activity android:name=\".MainActivity\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
            + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>";

    public static void start() throws Exception {
        platform = NBSPlatformStub.start(8090, 8091, 8092, new File("target/platform"));
        phone = NBSPhoneStub.start(5555);
        NBSController.main(new String[0]);
    }

    // 平台让手机的 websocket 客户端以控制方式连接（平台给手机的 deviceID 为 1001）
    public static void openWebsocket() throws Exception {
        awaitLine(platform.printed, "login udid=stubphone-5555");
        platform.command("ws stubphone-5555");
        awaitLine(platform.printed, "ws 1001 open");
    }

    // 平台在 websocket 上发送一个动作
    public static void send(String action, String fields) {
        platform.command("send 1001 {\"action\":\"" + action + "\",\"serialNumber\":\"" + SERIAL + "\"" + fields + "}");
    }

    // 以用户的方式在新的 JVM 中启动主控
    public static Process startController(File workDir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", new File(System.getProperty("java.class.path")).getAbsolutePath(),
                NBSController.class.getName()).directory(workDir).redirectErrorStream(true).start();
    }

    // 读取进程输出直到出现 text，返回读到的全部输出
    public static String readUntil(Process process, String text) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (line.contains(text)) {
                break;
            }
        }
        return output.toString();
    }

    public static void await(String what, BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
    }

    // 等待 printed 中出现含 text 的一行
    public static String awaitLine(List<String> printed, String text) throws Exception {
        await(text, () -> find(printed, text) != null);
        return find(printed, text);
    }

    public static String find(List<String> printed, String text) {
        synchronized (printed) {
            for (String line : new ArrayList<>(printed)) {
                if (line.contains(text)) {
                    return line;
                }
            }
        }
        return null;
    }

    // 主控的日志 log/controller.log 中是否有 text
    public static boolean logContains(String text) {
        try {
            return new String(Files.readAllBytes(new File("log/controller.log").toPath()), "UTF-8").contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    // 用 aapt 构建一个小 apk：com.example.tiny，启动 Activity 为 com.example.tiny.MainActivity
    public static File buildApk(File apk) throws Exception {
        File manifest = new File("target/tiny/AndroidManifest.xml");
        manifest.getParentFile().mkdirs();
        Files.write(manifest.toPath(), APK_MANIFEST.getBytes(StandardCharsets.UTF_8));
        Process process = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return apk;
    }

    // 不连手机的设备对象：它的 IDevice 只回答序列号
    public static NBSDeviceEntity deviceEntity(String serialNumber) {
        IDevice device = (IDevice) Proxy.newProxyInstance(IDevice.class.getClassLoader(), new Class<?>[]{IDevice.class},
                (proxy, method, args) -> method.getName().equals("getSerialNumber") ? serialNumber : null);
        return new NBSDeviceEntity(device);
    }
}
