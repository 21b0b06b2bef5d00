package com.calvevo.controller.monitor.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.google.gson.JsonArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * 应用列表：向手机上的 agent 取列表，缓存在 temp/appInfos/序列号.txt
 */
public class NBSAppManagerTest {
    /**
     * The agent uses the field names appname and pkgname; the list handed back must use
     * packageName, as checked below.
     */
    private static final String AGENT_APPS = "[{\"appname\":\"tiny\",\"pkgname\":\"com.example.tiny\",\"versionname\":\"1.0\","
            + "\"versioncode\":1,\"issystemapp\":false,\"mainActivity\":\"com.example.tiny.MainActivity\",\"icon\":\"\"}]";

    private static File cacheFile(String serialNumber) {
        // One cache file per device: ROOT/temp/appInfos/<serial>.txt.
        return new File(NBSDirConfig.ROOT, "temp" + File.separator + "appInfos" + File.separator + serialNumber + ".txt");
    }

    @Test
    public void emptyCacheAnswersTheFreshList() throws Exception {
        // agent 替身：读一行命令，答 4 字节小端长度加应用列表
        ServerSocket agent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread agentThread = new Thread(() -> {
            try (Socket s = agent.accept()) {
                // The command line is read and ignored; any request gets the list.
                new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                byte[] body = AGENT_APPS.getBytes(StandardCharsets.UTF_8);
                OutputStream out = s.getOutputStream();
                // The length prefix is little endian. A body of 150 bytes is written as the bytes
                // 150, 0, 0, 0.
                out.write(new byte[]{(byte) body.length, (byte) (body.length >> 8), (byte) (body.length >> 16), (byte) (body.length >> 24)});
                out.write(body);
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        agentThread.start();
        NBSDeviceEntity entity = NBSTestEnvironment.deviceEntity("emulator-5571");
        entity.controllerAgentLocalPort = agent.getLocalPort();
        NBSAgentManager agentManager = new NBSAgentManager(entity);
        // An empty cache file must count as no cache, so the call below asks the agent.
        Files.write(cacheFile("emulator-5571").toPath(), new byte[0]);

        JsonArray apps = agentManager.getAppManager().getAppInfos(true);
        // getAppInfos has returned, so the single accept is done and the port can go.
        agent.close();
        assertEquals(1, apps.size());
        assertEquals("com.example.tiny", apps.get(0).getAsJsonObject().get("packageName").getAsString());
    }

    @Test
    public void silentAgentKeepsTheCachedList() throws Exception {
        // agent 三次都不应答：缓存的列表保留
        ServerSocket closed = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Closing at once leaves a port where every connection is refused, like an agent that
        // never answers.
        closed.close();
        NBSDeviceEntity entity = NBSTestEnvironment.deviceEntity("emulator-5572");
        entity.controllerAgentLocalPort = closed.getLocalPort();
        NBSAgentManager agentManager = new NBSAgentManager(entity);
        String cached = "[{\"packageName\":\"com.example.tiny\"}]";
        Files.write(cacheFile("emulator-5572").toPath(), cached.getBytes(StandardCharsets.UTF_8));

        // A failed fetch must not overwrite the cache with an empty list.
        agentManager.getAppManager().getAppInfos(false);
        assertTrue(new String(Files.readAllBytes(cacheFile("emulator-5572").toPath()), StandardCharsets.UTF_8).contains("com.example.tiny"));
    }
}
