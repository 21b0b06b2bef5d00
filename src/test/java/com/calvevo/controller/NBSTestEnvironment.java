package com.calvevo.controller;

import static org.junit.Assert.assertTrue;

import com.calvevo.controller.main.NBSController;
import com.calvevo.stubs.NBSPhoneStub;
import com.calvevo.stubs.NBSPlatformStub;

import java.io.File;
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

    public static void start() throws Exception {
        platform = NBSPlatformStub.start(8090, 8091, 8092, new File("target/platform"));
        phone = NBSPhoneStub.start(5555);
        NBSController.main(new String[0]);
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
}
