package com.calvevo.controller.server.netty;

import static com.calvevo.controller.NBSTestEnvironment.awaitLine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.stubs.NBSPlatformStub;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 协议服务器通道：帧格式；连接、任务广播、断线重连与 KILL_YOURSELF
 */
public class NBSProtocolClientTest {

    @Test
    public void framesCarryTypeAndLengthAndAreCutByLength() {
        EmbeddedChannel encoder = new EmbeddedChannel(new NBSProtocolEncoder());
        encoder.writeOutbound(new NBSProtocolMsg(new NBSProtocolHeader((short) 1, NBSProtocolType.BROADCAST_TASK.getNumber()), "{\"a\":\"任务\"}"));
        ByteBuf frame = encoder.readOutbound();
        // The length counts UTF-8 bytes: each of the two Chinese characters takes 3 bytes, so the
        // body is 14 bytes, not 10.
        byte[] body = "{\"a\":\"任务\"}".getBytes(StandardCharsets.UTF_8);
        // Frame layout: 2 bytes from the short, a 4-byte type at offset 2, a 4-byte body length at
        // offset 6, then the body. The header is 10 bytes in all.
        assertEquals(10 + body.length, frame.readableBytes());
        // BROADCAST_TASK is type 5 on the wire.
        assertEquals(5, frame.getInt(2));
        assertEquals(body.length, frame.getInt(6));

        // The length field sits at offset 6 and is 4 bytes long, with no adjustment and nothing
        // stripped; frames may be up to 1048576 bytes.
        EmbeddedChannel decoder = new EmbeddedChannel(new NBSProtocolDecoder(1048576, 6, 4, 0, 0));
        // Two copies of the frame back to back; resetReaderIndex lets the second write read the
        // frame again.
        ByteBuf twoFrames = Unpooled.buffer().writeBytes(frame).writeBytes(frame.resetReaderIndex());
        // 7 bytes stop inside the length field, so nothing may be decoded yet.
        decoder.writeInbound(twoFrames.readRetainedSlice(7));
        assertNull(decoder.readInbound());
        // The rest completes the first frame and carries the whole second one; both must come out.
        decoder.writeInbound(twoFrames);
        for (int i = 0; i < 2; i++) {
            NBSProtocolMsg msg = decoder.readInbound();
            assertEquals(NBSProtocolType.BROADCAST_TASK.getNumber(), msg.getProtocolHeader().getMsgType());
            assertEquals("{\"a\":\"任务\"}", msg.getBody());
        }
    }

    @Test
    public void connectsReceivesTasksReconnectsAndKillsItself() throws Exception {
        File folder = new File("target/platform");
        NBSPlatformStub platform = NBSPlatformStub.start(8090, 8091, 8092, folder);
        Process controller = NBSTestEnvironment.startController(new File(System.getProperty("user.dir")));
        try {
            NBSTestEnvironment.readUntil(controller, "current IP address is");
            awaitLine(platform.printed, "protocol controller connected");

            // 既不是自动化测试也不是手动测试的任务：通知数据服务器任务结束
            platform.command("broadcast {\"projectId\":\"p1\",\"taskId\":\"t1\"}");
            awaitLine(platform.printed, "POST /manual_test_done");

            platform.stop();
            // The stub stays down for two seconds; the controller must reconnect to the restarted
            // stub on its own.
            Thread.sleep(2000);
            platform = NBSPlatformStub.start(8090, 8091, 8092, folder);
            awaitLine(platform.printed, "protocol controller connected");

            platform.command("kill");
            assertTrue(controller.waitFor(30, TimeUnit.SECONDS));
            // Exit code 255 tells a kill apart from the code 1 of a refused start.
            assertEquals(255, controller.exitValue());
        } finally {
            // Both are stopped so a failure leaves neither a controller nor a stub on the ports.
            controller.destroy();
            platform.stop();
        }
    }
}
