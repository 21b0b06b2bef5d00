package com.calvevo.controller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 以用户的方式启动主控（新的 JVM，工作目录为项目根目录）
 */
public class NBSControllerTest {

    @Test
    public void startsOnceAndRefusesSecondStartAndMissingConfig() throws Exception {
        File root = new File(System.getProperty("user.dir"));
        Process first = NBSTestEnvironment.startController(root);
        try {
            String output = NBSTestEnvironment.readUntil(first, "current IP address is");
            assertTrue(output, output.contains("check environmet successfully"));
            assertTrue(output, output.contains("current IP address is"));
            assertTrue(new File(root, "log/controller.log").exists());

            Process second = NBSTestEnvironment.startController(root);
            String refused = NBSTestEnvironment.readUntil(second, "no such line");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());
            assertTrue(refused, refused.contains("Provider already running, a machine can only runs one controller"));
        } finally {
            first.destroy();
            first.waitFor();
        }

        File noConfig = Files.createTempDirectory("controller").toFile();
        Process third = NBSTestEnvironment.startController(noConfig);
        String output = NBSTestEnvironment.readUntil(third, "no such line");
        assertTrue(third.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, third.exitValue());
        assertTrue(output, output.contains("读取全局配置文件出错"));
    }
}
