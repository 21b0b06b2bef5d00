package com.calvevo.controller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 以用户的方式启动主控（新的 JVM，工作目录为项目根目录）
 */
public class NBSControllerTest {

    static Process startController(File workDir) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        return new ProcessBuilder(java, "-cp", new File(System.getProperty("java.class.path")).getAbsolutePath(),
                NBSController.class.getName()).directory(workDir).redirectErrorStream(true).start();
    }

    // 读取输出直到出现 text，返回读到的全部输出
    static String readUntil(Process process, String text) throws Exception {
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

    @Test
    public void startsOnceAndRefusesSecondStartAndMissingConfig() throws Exception {
        File root = new File(System.getProperty("user.dir"));
        Process first = startController(root);
        try {
            String output = readUntil(first, "current IP address is");
            assertTrue(output, output.contains("check environmet successfully"));
            assertTrue(output, output.contains("current IP address is"));
            assertTrue(new File(root, "log/controller.log").exists());

            Process second = startController(root);
            String refused = readUntil(second, "no such line");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());
            assertTrue(refused, refused.contains("Provider already running, a machine can only runs one controller"));
        } finally {
            first.destroy();
            first.waitFor();
        }

        File noConfig = Files.createTempDirectory("controller").toFile();
        Process third = startController(noConfig);
        String output = readUntil(third, "no such line");
        assertTrue(third.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, third.exitValue());
        assertTrue(output, output.contains("读取全局配置文件出错"));
    }
}
