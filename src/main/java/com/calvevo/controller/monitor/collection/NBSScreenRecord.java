/*
 * Records a device's screen through a video track between startRecord and stopRecord, noting the
 * wall-clock start and end times, and uploads the result as a multipart POST. uploadRecord expects
 * the track's output under the device serial's file name and copies it to a name based on
 * videoName. It then sends the copy with device metadata, the two timestamps, a flow number and an
 * MD5 check value. It should run after stopRecord so both timestamps are set.
 */
package com.calvevo.controller.monitor.collection;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.video.NBSVideoTrack;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSMD5Util;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class NBSScreenRecord {

    /**
     * Set by startRecord and cleared by stopRecord; setRecord changes only this flag, not the
     * video track.
     */
    private boolean record = false;
    private String videoName = "";
    private NBSDeviceEntity deviceEntity = null;
    private NBSVideoTrack videoTrack = null;
    private long startTimestamp = 0L;
    private long endTimestamp = 0L;

    public NBSScreenRecord(String videoName, NBSDeviceEntity deviceEntity) {
        this.videoName = videoName;
        this.deviceEntity = deviceEntity;
        this.videoTrack = new NBSVideoTrack(videoName, deviceEntity, false);
    }

    public void startRecord() {
        this.videoTrack.startMakingVideo();
        this.startTimestamp = System.currentTimeMillis();
        this.record = true;
    }

    public void stopRecord() {
        this.videoTrack.stopMakingVideo();
        this.endTimestamp = System.currentTimeMillis();
        this.record = false;
    }

    /**
     * Returns an empty string on success, an error message when the source video is missing, or
     * stack trace text when building or sending the request fails; the response body is only
     * printed.
     */
    public String uploadRecord(String url, int flowNum) {
        String videoDirectoryPath = this.videoTrack.getVideoDirectoryPath();
        String udid = this.deviceEntity.getSerialNumber();
        // For example, directory /v, serial ABC and video name rec1 give /v/ABC.mp4 as the source
        // and /v/rec1.mp4 as the uploaded copy.
        String oldVideoPath = MessageFormat.format("{0}{1}{2}.mp4", videoDirectoryPath, File.separator, udid);
        File oldFile = new File(oldVideoPath);
        if (!oldFile.exists()) {
            String message = String.format("video file is not exist, file path: %s", oldVideoPath);
            NBSLoggerFormat.automatedTestLogError(this.videoName, udid, message);
            return message;
        }
        String videoPath = MessageFormat.format("{0}{1}{2}.mp4", videoDirectoryPath, File.separator, videoName);
        NBSFileUtil.copyFileAndRename(oldVideoPath, videoPath);
        File file = new File(videoPath);
        HttpClient client = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);
        FileBody uploadFilePart = new FileBody(file, ContentType.APPLICATION_FORM_URLENCODED);
        try {
            String deviceId = this.deviceEntity.getDeviceId();
            // The check value is the MD5 of the device id followed by a fixed suffix string.
            String md5 = NBSMD5Util.MD5(deviceId + "<UPLOAD_SALT_PLACEHOLDER>");
            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("deviceID", new StringBody(deviceId));
            multipartEntity.addPart("dataVer", new StringBody(this.deviceEntity.getDataVer()));
            multipartEntity.addPart("secLevel", new StringBody(Integer.toString(this.deviceEntity.getSecLevel())));
            multipartEntity.addPart("dataType", new StringBody(Integer.toString(2)));
            multipartEntity.addPart("file", uploadFilePart);
            multipartEntity.addPart("st", new StringBody(Long.toString(this.startTimestamp)));
            multipartEntity.addPart("et", new StringBody(Long.toString(this.endTimestamp)));
            multipartEntity.addPart("flowNum", new StringBody(Integer.toString(flowNum)));
            multipartEntity.addPart("md5", new StringBody(md5));
            httpPost.setEntity(multipartEntity);
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
            return Arrays.toString(e.getStackTrace());
        }
        try {
            // Any response, whatever its status, leads to the empty-string return; only an
            // exception changes the returned value.
            HttpResponse response = client.execute(httpPost);
            String message = EntityUtils.toString(response.getEntity());
            System.err.println("录屏上报结果：" + message);
        } catch (Exception e) {
            String failMessage = String.format("upload file fail, url: %s, filePath: %s, exception: %s",
            url, videoPath, e.getMessage());
            NBSLoggerFormat.error(failMessage);
            return Arrays.toString(e.getStackTrace());
        }
        return "";
    }

    public boolean isRecord() {
        return record;
    }

    public void setRecord(boolean record) {
        this.record = record;
    }
}
