/*
 * Records a device screen as an mp4 for one test task. The constructor builds per-task, per-device
 * folders and an NBSVideoImageDistribute that calls back into this object. After startMakingVideo
 * registers it, generateVideoFrame writes frames as numbered JPEGs. generateVideoFragment encodes
 * them with ffmpeg into a numbered fragment and empties the image folder. onVideoMerge joins
 * fragments 0 to count-1 into <serial>.mp4, which uploadVideo and copyVideo use afterwards.
 * imageWidth and imageHeight are shared by frame conversion and encoding to fix the output height.
 */
package com.calvevo.controller.monitor.video;

import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.sender.NBSScreenWSSender;
import com.calvevo.controller.test.NBSTimeUtil;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.units.device.distribute.NBSVideoImageDistribute;
import com.calvevo.controller.units.device.minicap.NBSDeviceRotationMonitor;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class NBSVideoTrack implements NBSOnVideoDataOperationListener {
    /**
     * Target width in pixels for encoded fragments; getFfmpegCommand rounds it down to even, so
     * 270 stays 270.
     */
    private static final int VIDEO_WIDTH = 270;
    private String taskId = "";
    private String serialNumber = "";
    private NBSVideoImageDistribute videoImageDistribute = null;

    /**
     * The constructor fills all three paths; tempVideoDirectoryPath is a subfolder of
     * videoDirectoryPath that holds the numbered fragments.
     */
    private String imageDirectoryPath = "";
    private String videoDirectoryPath = "";
    private String tempVideoDirectoryPath = "";

    /**
     * Extension used for fragment names and for the merged file written by onVideoMerge.
     */
    private String videoFormat = "mp4";
    private boolean controlDevice = false;

    /**
     * Portrait frame size, taken from the first frame decoded; it stays 0 until then, which makes
     * getFfmpegCommand let ffmpeg derive the height.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * 视频采集构造方法
     * @param entity 设备实体
     */
    public NBSVideoTrack(String taskId, NBSDeviceEntity entity, boolean controlDevice) {
        this.taskId = taskId;
        serialNumber = entity.getSerialNumber();
        // Resolves to ROOT/temp/images/<taskId>/<serial>, ROOT/temp/videos/<taskId>/<serial> and
        // its tempVideo subfolder; if this throws, it is only logged and the paths keep their
        // empty defaults.
        try {
            // 初始化文件夹路径信息
            imageDirectoryPath = MessageFormat.format("{0}{1}temp{1}images{1}{2}{1}{3}",
                    NBSDirConfig.ROOT, File.separator, taskId, serialNumber);
            videoDirectoryPath = MessageFormat.format("{0}{1}temp{1}videos{1}{2}{1}{3}",
                    NBSDirConfig.ROOT, File.separator, taskId, serialNumber);
            tempVideoDirectoryPath = MessageFormat.format("{0}{1}tempVideo",
                    videoDirectoryPath, File.separator);
            // 检测目录
            checkDirectory();
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }

        // If this step throws, videoImageDistribute stays null, and later calls that use it depend
        // on this having succeeded.
        try {
            // 创建video图片分发器
            videoImageDistribute = new NBSVideoImageDistribute(serialNumber, this);
            videoImageDistribute.setControlDevice(controlDevice);
            this.controlDevice = controlDevice;
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * Fits the image inside the target size, keeping its aspect ratio, centred on white. Example:
     * 1920×1080 into 1080×1920 gives rate 0.5625, a scaled height of round(607.5) = 608 and
     * offsetY (1920-608)/2 = 656.
     */
    public static BufferedImage scaleWithPadding(BufferedImage originImage, int targetWidth, int targetHeight) {
        final int oldWidth = originImage.getWidth();
        final int oldHeight = originImage.getHeight();

        // Zero-sized images are returned unchanged, so the rate below never divides by zero.
        if (oldWidth == 0 || oldHeight == 0) {
            return originImage;
        }

        if (oldWidth == targetWidth && oldHeight == targetHeight) {
            return originImage;
        }

        int scaledWidth = targetWidth;
        int scaledHeight = targetHeight;
        // A square source is drawn at the full target size without computing a rate.
        if (oldWidth == oldHeight) {
            // 宽高相等时直接缩放到目标尺寸
        } else if (oldWidth >= oldHeight) {
            scaledWidth = targetWidth;
            double rate = (double) targetWidth / oldWidth;
            scaledHeight = (int) Math.round(oldHeight * rate);
        } else {
            scaledHeight = targetHeight;
            double rate = (double) targetHeight / oldHeight;
            scaledWidth = (int) Math.round(oldWidth * rate);
        }

        // Integer division centres the image; an odd leftover puts the extra pixel on the right or
        // bottom.
        int offsetX = (targetWidth - scaledWidth) / 2;
        int offsetY = (targetHeight - scaledHeight) / 2;

        BufferedImage newImage = new BufferedImage(targetWidth, targetHeight, originImage.getType());
        Graphics2D g = newImage.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, targetWidth, targetHeight);
        // Maps the whole source onto the scaled rectangle; the white background colour also shows
        // through any transparent pixels.
        g.drawImage(originImage, offsetX, offsetY, offsetX + scaledWidth, offsetY + scaledHeight, 0, 0, oldWidth, oldHeight, Color.WHITE, null);
        g.dispose();

        return newImage;
    }

    /**
     * Called from the constructor once all three paths are built.
     */
    private void checkDirectory() {
        NBSFileUtil.createDirectoryIfNotExists(imageDirectoryPath);
        NBSFileUtil.createDirectoryIfNotExists(videoDirectoryPath);
        NBSFileUtil.createDirectoryIfNotExists(tempVideoDirectoryPath);
    }

    /**
     * 开启视频采集
     */
    public void startMakingVideo() {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "add videoImageDistribute");
        // Registering the distributor starts frame delivery to this listener; the rotation monitor
        // is added for the same device.
        NBSDistributeManager.addVideoImageDistribute(videoImageDistribute);
        NBSDeviceRotationMonitor.addRotationMonitorForDevice(serialNumber, controlDevice);
    }

    /**
     * 检测是否已收到图片流数据
     * @return true 表示已收到图片流，false 表示未收到图片流数据
     */
    public boolean hasAddedImage() {
        return videoImageDistribute.hasAddedImage();
    }

    /**
     * 将字节数据转换成图片
     * 先对数据转换成BufferedImage
     * 将BufferedImage转成文件
     */
    private void convertToImage(byte[] data, String imageDirectoryPath, int index) {
        // If ImageIO cannot decode the data, read returns null and getWidth throws; the exception
        // is logged and that frame is skipped.
        try {
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(data));
            int width = bufferedImage.getWidth();
            int height = bufferedImage.getHeight();

            // Only the first portrait frame sets the size; later frames never change it.
            if (imageWidth == 0 && width <= height) {
                imageWidth = width;
                imageHeight = height;
            }

            // 横屏图片按竖屏尺寸缩放并填充
            if (width > height) {
                // If the first frame is landscape, its swapped size becomes the portrait size used
                // for encoding.
                if (imageWidth == 0) {
                    imageWidth = height;
                    imageHeight = width;
                }

                // A landscape frame is drawn centred on a canvas with its width and height
                // swapped, so a 1920×1080 frame becomes 1080×1920, and every saved frame stays
                // portrait.
                bufferedImage = scaleWithPadding(bufferedImage, height, width);
            }

            // 图片命名
            String fileName = String.format("%s/%d.jpg", imageDirectoryPath, index);

            // The <index>.jpg name matches the %d.jpg pattern that generateVideoFragment gives
            // ffmpeg.
            File file = new File(fileName);
            ImageIO.write(bufferedImage, "jpg", file);
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * 将帧数据保存为图片
     */
    @Override
    public void generateVideoFrame(byte[] data, int index) {
        // The index comes from the distributor and decides the file name, and so the frame's order
        // in the fragment.
        convertToImage(data, imageDirectoryPath, index);
    }

    /**
     * 从图片产生视频片段到临时目录中
     */
    @Override
    public void generateVideoFragment(int index) {
        // The literal %d is left for ffmpeg's image2 input to expand into the saved frame numbers.
        String imagePath = imageDirectoryPath + File.separator + "%d.jpg";
        // Integer.toString avoids MessageFormat's locale grouping, so index 1000 names 1000.mp4
        // rather than 1,000.mp4; the merge expects fragments named 0 to count-1.
        String tempVideoName = MessageFormat.format("{0}.{1}", Integer.toString(index), videoFormat);
        String tempVideoPath = MessageFormat.format("{0}{1}{2}", tempVideoDirectoryPath, File.separator, tempVideoName);
        // The image folder is emptied only after the command call returns, so the next fragment
        // starts from frame files written later.
        String command = getFfmpegCommand(NBSGlobalConfig.FFMPEG_PATH, NBSVideoImageDistribute.FRAME_RATE, VIDEO_WIDTH, imagePath, tempVideoPath);
        // 执行命令行
        NBSShellCommand.getCommandOutput(command);
        // 命令执行完后，将图片清空
        NBSFileUtil.createEmptyDirectory(imageDirectoryPath);
    }

    public void uploadVideo() {
        // This is the merged file that onVideoMerge writes as <serial>.<videoFormat>.
        String videoPath = MessageFormat.format("{0}{1}{2}.mp4", videoDirectoryPath, File.separator, serialNumber);
        File file = new File(videoPath);
        // 检测文件是否存在
        if (file.exists()) {
            // The port goes through Integer.toString so MessageFormat does not insert grouping
            // separators into it.
            String url = MessageFormat.format(
                    "http://{0}:{1}/video?tid={2}&serialNumber={3}",
                    NBSGlobalConfig.DATA_SERVER_IP, Integer.toString(NBSGlobalConfig.DATA_SERVER_PORT),
                    taskId, serialNumber);
            // The outcome is only logged; a failed upload is not retried.
            boolean result = NBSSysUtils.uploadFilesByPost(url, videoPath, null);
            String message = result ? "upload video successfully" : "fail to upload video";
            NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, message);
        } else {
            // A missing merged file is logged as an error and nothing is sent.
            String message = String.format("video file is not exist, file path: %s", videoPath);
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
        }
    }

    public String getVideoDirectoryPath() {
        return videoDirectoryPath;
    }

    /**
     * 将video复制到data目录中
     * @param startTime step开始时间
     * @param endTime step结束时间
     */
    public void copyVideo(long startTime, long endTime) {
        /** 视频名称，格式为：video_start-end.mp4 */
        String videoName = "video_" + NBSTimeUtil.formatTimeStampMsec(startTime / 1000000) + '-' +
                NBSTimeUtil.formatTimeStampMsec(endTime / 1000000) + ".mp4";

        // The copy goes to ROOT/temp/tasks/<taskId> as video_<start>-<end>.mp4, with both times
        // divided by 1,000,000 before formatting. The source is the merged <serial>.mp4, so
        // onVideoMerge must have produced it first.
        String dataPath = MessageFormat.format("{0}{1}temp{1}tasks{1}{2}", NBSDirConfig.ROOT, File.separator, taskId);

        String videoPath = MessageFormat.format("{0}{1}{2}.mp4", videoDirectoryPath, File.separator, serialNumber);

        String copyPath = MessageFormat.format("{0}{1}{2}", dataPath, File.separator, videoName);

        NBSFileUtil.copyFile(videoPath, copyPath);
    }

    /**
     * Queues the last image before stopping, so the final frame is still delivered.
     */
    public void stopMakingVideo() {
        try {
            // 推送最后一张图片
            NBSDistributeManager.queueLastImageData(serialNumber);
            // When controlling the device, the websocket screen push and the device's minicap
            // distribution are stopped entirely; otherwise only this distributor is detached as a
            // listener.
            if (videoImageDistribute.isControlingDevice()) {
                /** 停止websocket视频推送 */
                NBSScreenWSSender.stopSendScreenImage(serialNumber);
                NBSDistributeManager.stopMinicapImageDistribute(serialNumber);
            } else {
                NBSDistributeManager.removeMinicapImageDistributeListener(videoImageDistribute);
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    @Override
    public void onVideoMerge(int count) {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "onVideoMerge, count: " + count);
        // Builds an ffmpeg concat list with one file '<path>' line per fragment; MessageFormat
        // turns '' into a single quote. For example, count 2 lists tempVideo/0.mp4 and
        // tempVideo/1.mp4, and count 0 writes an empty list.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String videoName = MessageFormat.format("{0}.{1}", Integer.toString(i), videoFormat);
            String line = MessageFormat.format("file ''{0}{1}{2}''", tempVideoDirectoryPath, File.separator, videoName);
            lines.add(line);
        }
        NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "start merge video!");
        String txtFile = MessageFormat.format("{0}{1}tmp.txt", videoDirectoryPath, File.separator);
        Path txtFilePath = Paths.get(txtFile);
        try {
            // If the list cannot be written, the error is logged and the merge is abandoned.
            Files.write(txtFilePath, lines, Charset.forName("UTF-8"));
        } catch (Exception e) {
            String message = String.format("fail to create tmp.txt file, txtFile: %s, the size of lines: %d, exception: %s",
                    txtFile, lines.size(), e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
            return;
        }
        String videoPath = MessageFormat.format("{0}{1}{2}.{3}", videoDirectoryPath, File.separator, serialNumber, videoFormat);
        // -safe 0 lets the list hold absolute paths, and -c copy joins streams without
        // re-encoding, so the fragments need matching size and codec; the fixed imageWidth and
        // imageHeight provide that.
        String mergeCommand = MessageFormat.format("{0} -f concat -safe 0 -i {1} -c copy {2}",
                NBSGlobalConfig.FFMPEG_PATH, txtFile, videoPath);
        NBSShellCommand.getCommandOutput(mergeCommand);
    }

    /**
     * 生成由图片合成视频的ffmpeg命令
     * @param ffmpegPath ffmpeg在系统平台上的路径
     * @param frameRate 视频帧率
     * @param videoWidth 视频的宽度
     * @param imagePath 图片路径模板，文件名部分为%d
     * @param videoPath 视频想要存储的地址
     * @return 命令行字符串
     */
    private String getFfmpegCommand(String ffmpegPath, double frameRate, int videoWidth, String imagePath, String videoPath) {
        String command = "";
        try {
            // 宽高取偶数
            int videoWidthEven = videoWidth / 2 * 2;

            if (imageWidth > 0 && imageHeight > 0) {
                // The height keeps the frame's ratio and is rounded down to even. For example,
                // 1080×1920 at width 270 gives 480, and 1080×2340 gives 585, which becomes 584.
                int videoHeight = (int) (imageHeight * ((double)videoWidthEven / imageWidth)) / 2 * 2;
                command = String.format("%s -r %f -f image2 -i %s -vf scale=%d:%d -vcodec libx264 -crf 25 -pix_fmt yuv420p %s", ffmpegPath, frameRate, imagePath, videoWidthEven, videoHeight, videoPath);
            } else {
                // Before any frame has set a size, scale=W:-1 has ffmpeg keep the input's aspect
                // ratio.
                command = String.format("%s -r %f -f image2 -i %s -vf scale=%d:-1 -vcodec libx264 -crf 25 -pix_fmt yuv420p %s", ffmpegPath, frameRate, imagePath, videoWidthEven, videoPath);
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
        // Returns an empty string if building the command throws.
        return command;
    }
}
