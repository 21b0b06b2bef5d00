package com.calvevo.controller.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 以用户的方式启动主控（新的 JVM，工作目录为项目根目录）
 */
public class NBSControllerTest {

    @Test
    public void startsOnceAndRefusesSecondStartAndMissingConfig() throws Exception {
        // The controller reads its global config relative to the working directory; the temp
        // directory below has none.
        File root = new File(System.getProperty("user.dir"));
        Process first = NBSTestEnvironment.startController(root);
        try {
            String output = NBSTestEnvironment.readUntil(first, "current IP address is");
            assertTrue(output, output.contains("check environmet successfully"));
            assertTrue(output, output.contains("current IP address is"));
            assertTrue(new File(root, "log/controller.log").exists());

            Process second = NBSTestEnvironment.startController(root);
            // The controller never prints this marker, so everything the refused start prints
            // before it exits is collected.
            String refused = NBSTestEnvironment.readUntil(second, "no such line");
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            // Exit code 1 marks a refused start, both for a second instance and for a missing
            // config.
            assertEquals(1, second.exitValue());
            assertTrue(refused, refused.contains("Provider already running, a machine can only runs one controller"));

            // 主控退出（SIGTERM）时通知已连接的 socket.io 客户端已下线
            List<String> received = Collections.synchronizedList(new ArrayList<String>());
            Socket socket = IO.socket("http://127.0.0.1:8080");
            socket.on("system.msg", args -> received.add((String) args[0]));
            socket.connect();
            NBSTestEnvironment.await("socket.io connected", socket::connected);
            // The offline notice is sent during shutdown, so it must reach the socket after
            // destroy() and before the connection drops.
            first.destroy();
            NBSTestEnvironment.awaitLine(received, "主控服务端系统已下线");
            socket.close();
        } finally {
            // Destroyed again so a failed assertion cannot leave the first controller holding port
            // 8080 for later tests.
            first.destroy();
            first.waitFor();
        }

        // An empty directory has no global config file, so this start must fail.
        File noConfig = Files.createTempDirectory("controller").toFile();
        Process third = NBSTestEnvironment.startController(noConfig);
        String output = NBSTestEnvironment.readUntil(third, "no such line");
        assertTrue(third.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, third.exitValue());
        assertTrue(output, output.contains("读取全局配置文件出错"));
    }
}
