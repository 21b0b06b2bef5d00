package com.calvevo.controller.communicate;

import com.calvevo.controller.util.NBSLoggerFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * @description 与任务平台通信的工具类
 */
public class NBSUtil {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int SOCKET_TIMEOUT_MS = 30000;

    /**
     * 以 POST 方式发送 JSON，返回解析后的 JSON 响应，任何失败都返回 null
     */
    public static JsonObject sendJsonObjectByPost(String url, JsonObject jsonObject) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT_MS)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
                .setSocketTimeout(SOCKET_TIMEOUT_MS)
                .build();
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON));
            CloseableHttpResponse response = httpClient.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            String content = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (responseCode != 200) {
                String message = String.format("post fail, url: %s, response code: %d, response content: %s", url, responseCode, content);
                NBSLoggerFormat.error(message);
                return null;
            }
            JsonElement element = new JsonParser().parse(content);
            if (element == null || !element.isJsonObject()) {
                NBSLoggerFormat.error(String.format("response is not a json object, url: %s, content: %s", url, content));
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception e) {
            String message = String.format("post fail, url: %s, exception: %s", url, e);
            NBSLoggerFormat.error(message);
        }
        return null;
    }

    /**
     * 把目录下的所有内容（递归）压缩为 zip 文件，zip 内的路径相对于 srcDir
     *
     * @param srcDir  要压缩的目录
     * @param zipPath zip 文件路径
     */
    public static void pack(String srcDir, String zipPath) {
        File sourceDir = new File(srcDir);
        if (!sourceDir.isDirectory()) {
            NBSLoggerFormat.error(String.format("directory does not exist: %s", srcDir));
            return;
        }
        File zipFile = new File(zipPath);
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addToZip(zipOutputStream, sourceDir, "", zipFile.getAbsoluteFile());
        } catch (Exception e) {
            String message = String.format("fail to pack %s to %s, exception: %s", srcDir, zipPath, e.getMessage());
            NBSLoggerFormat.error(message);
        }
    }

    private static void addToZip(ZipOutputStream zipOutputStream, File dir, String prefix, File zipFile) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // 跳过压缩包自身
            if (child.getAbsoluteFile().equals(zipFile)) {
                continue;
            }
            String entryName = prefix + child.getName();
            if (child.isDirectory()) {
                zipOutputStream.putNextEntry(new ZipEntry(entryName + "/"));
                zipOutputStream.closeEntry();
                addToZip(zipOutputStream, child, entryName + "/", zipFile);
            } else {
                ZipEntry entry = new ZipEntry(entryName);
                entry.setTime(child.lastModified());
                zipOutputStream.putNextEntry(entry);
                Files.copy(child.toPath(), zipOutputStream);
                zipOutputStream.closeEntry();
            }
        }
    }
}
