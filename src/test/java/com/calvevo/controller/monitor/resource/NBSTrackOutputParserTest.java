package com.calvevo.controller.monitor.resource;

import static org.junit.Assert.assertEquals;

import com.calvevo.controller.NBSTestEnvironment;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.resource.battery.NBSPowerTrack;
import com.calvevo.controller.monitor.resource.memory.NBSMemoryData;
import com.calvevo.controller.monitor.resource.memory.NBSMemoryTrack;
import com.calvevo.controller.monitor.resource.smoothness.NBSSmoothnessData;
import com.calvevo.controller.monitor.resource.smoothness.NBSSmoothnessTrack;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;

/**
 * 各采集项对手机输出的解析：dumpsys battery、dumpsys meminfo PKG、dumpsys gfxinfo PKG
 */
public class NBSTrackOutputParserTest {
    /**
     * Values are looked up by key prefix in this dumpsys battery text.
     */
    private static final String BATTERY = "Current Battery Service state:\n  AC powered: false\n  USB powered: true\n"
            + "  Max charging current: 500000\n  Max charging voltage: 5000000\n  Charge counter: 2580000\n  status: 2\n"
            + "  health: 2\n  present: true\n  level: 86\n  scale: 100\n  voltage: 4116\n  temperature: 308\n  technology: Li-ion\n";
    /**
     * Fields come from two places in this text: the per-heap table and the App Summary.
     */
    private static final String MEMINFO = "Applications Memory Usage (in Kilobytes):\n\n** MEMINFO in pid 1327 [com.example.tiny] **\n"
            + "                   Pss  Private  Private  SwapPss     Heap     Heap     Heap\n"
            + "  Native Heap    14507    14467        0       12    20507    16507     4000\n"
            + "  Dalvik Heap     9120     9020        0        0    18240    10620     7620\n"
            + " Dalvik Other     1510     1510        0        0\n"
            + "        TOTAL    52307    46307     5100       12    38747    27127    11620\n\n"
            + " App Summary\n                       Pss(KB)\n           Java Heap:    10820\n         Native Heap:    14467\n"
            + "            Graphics:    16000\n               TOTAL:    52307       TOTAL SWAP PSS:       12\n";

    private static String gfxinfo(int totalFrames, int missedVsync) {
        return "** Graphics info for pid 1327 [com.example.tiny] **\n\nStats since: 5034480000000ns\nTotal frames rendered: "
                + totalFrames + "\nJanky frames: 5 (4.95%)\nNumber Missed Vsync: " + missedVsync + "\nNumber High input latency: 0\n";
    }

    @Test
    public void batteryValues() {
        assertEquals(86, NBSPowerTrack.getBatteryValue(BATTERY, "level:"));
        // The leading spaces keep this key from matching "Max charging voltage:", which comes
        // earlier in the text.
        assertEquals(4116, NBSPowerTrack.getBatteryValue(BATTERY, "  voltage:"));
        assertEquals(308, NBSPowerTrack.getBatteryValue(BATTERY, "temperature:"));
        // A missing key gives 0, not an exception.
        assertEquals(0, NBSPowerTrack.getBatteryValue(BATTERY, "missing:"));
    }

    @Test
    public void memoryPssAndAppSummary() {
        NBSDeviceEntity entity = NBSTestEnvironment.deviceEntity("emulator-5554");
        NBSMemoryData data = new NBSMemoryTrack("t1", entity, "com.example.tiny").parseMemoryData(7L, MEMINFO);
        // Native Heap is the table's first (Pss) column, 14507. It is not the summary's 14467.
        assertEquals(14507, data.nativeHeap, 0);
        assertEquals(9120, data.dalvikHeap, 0);
        assertEquals(1510, data.dalvikOther, 0);
        // totalPss is the first TOTAL column, 52307, which equals the summary TOTAL.
        assertEquals(52307, data.totalPss, 0);
        // Java Heap and Graphics appear only in the App Summary.
        assertEquals(10820, data.javaHeap, 0);
        assertEquals(16000, data.graphics, 0);
        // Output without a meminfo table gives zeros.
        assertEquals(0, new NBSMemoryTrack("t1", entity, "com.example.tiny")
                .parseMemoryData(8L, "No process found for: com.example.tiny").totalPss, 0);
    }

    @Test
    public void frameRateAndJankBetweenTwoSamples() {
        NBSSmoothnessTrack track = new NBSSmoothnessTrack("t1", NBSTestEnvironment.deviceEntity("emulator-5554"), "com.example.tiny");
        // The first sample only sets the baseline for the next one.
        track.parseSmoothness(1L, 0, 0, gfxinfo(101, 2));
        NBSSmoothnessData second = track.parseSmoothness(2L, 0, 0, gfxinfo(161, 5));
        JsonObject json = NBSSmoothnessData.asJsonObject(Arrays.asList(second));
        // Between samples: 161 - 101 = 60 frames and 5 - 2 = 3 missed Vsync, so the frame rate is
        // 60 - 3 = 57.
        assertEquals(57, json.getAsJsonArray("frameRate").get(0).getAsJsonObject().get("val").getAsInt());  // 60 帧，3 帧卡顿
        assertEquals(3, json.getAsJsonArray("jank").get(0).getAsJsonObject().get("val").getAsInt());
    }

    @Test
    public void smoothRenderingWithoutMissedVsync() {
        // 未丢失 Vsync（0）是正常数据：帧率仍取自两次 gfxinfo 之差
        NBSSmoothnessTrack track = new NBSSmoothnessTrack("t1", NBSTestEnvironment.deviceEntity("emulator-5554"), "com.example.tiny");
        track.parseSmoothness(1L, 0, 0, gfxinfo(101, 0));
        // 151 - 101 = 50 frames with no missed Vsync gives a frame rate of 50.
        assertEquals(50, track.parseSmoothness(2L, 0, 0, gfxinfo(151, 0)).getFrameRate());
    }
}
