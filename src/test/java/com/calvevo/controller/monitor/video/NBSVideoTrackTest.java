package com.calvevo.controller.monitor.video;

import static org.junit.Assert.assertEquals;

import com.calvevo.controller.NBSTestEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * 录像：帧图片经 ffmpeg 合成视频片段
 */
public class NBSVideoTrackTest {

    @Test
    public void landscapeFirstFrameMakesPortraitVideo() throws Exception {
        // 录像开始时手机横屏：帧按竖屏填充，视频也按竖屏比例缩放（宽 270）
        NBSVideoTrack track = new NBSVideoTrack("v22", NBSTestEnvironment.deviceEntity("emulator-5570"), false);
        // The first fragment is 0.mp4. It is deleted first so a stale file can neither pass the
        // probe nor make ffmpeg wait for an overwrite prompt.
        File fragment = new File(track.getVideoDirectoryPath(), "tempVideo" + File.separator + "0.mp4");
        fragment.delete();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // 400x200 is wider than tall: a landscape frame.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        track.generateVideoFrame(jpeg.toByteArray(), 0);
        track.generateVideoFragment(0);

        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height", "-of", "csv=p=0", fragment.getPath()).redirectErrorStream(true).start();
        String size = NBSTestEnvironment.readUntil(probe, ",").trim();
        probe.waitFor();
        // 270x540 is 1:2, the 2:1 landscape frame turned upright.
        assertEquals("270,540", size);
    }
}
