/*
 * Carries out task commands and exchanges data with the data server over HTTP. parseTaskEvent
 * parses a command and routes it to one of two paths. The automated path first downloads the APK
 * and the script with getFiles, then starts NBSAutomationTestTaskExecutor. The manual path starts
 * one NBSManualTestManager per device serial number. Results and collected data go out as JSON via
 * sendJsonObjectByPost, files go up with uploadFilesByPost, and the remaining methods are
 * standalone helpers for a temp directory, executor shutdown and duration formatting.
 */
package com.calvevo.controller.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.manualtest.NBSManualTestManager;
import com.calvevo.controller.monitor.collection.NBSDeviceTaskInfo;
import com.calvevo.controller.monitor.collection.NBSTaskCommandParser;
import com.calvevo.controller.monitor.type.NBSDataType;
import com.calvevo.controller.task.NBSAutomationTestTaskExecutor;
import com.calvevo.controller.units.device.log.NBSLogCatTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class NBSSysUtils {

    // command parser
    public static void parseTaskEvent(String taskEvent) {
        // When the command cannot be parsed, the data server still gets a task-done notice with an
        // empty version name. A command that is neither automated nor manual is ignored.
        NBSTaskCommandParser taskCommandParser = NBSTaskCommandParser.parseTaskCommand(taskEvent);
        if (null == taskCommandParser) {
            notifyDataServerTaskDone("");
            return;
        }
        if (taskCommandParser.isAutomatedTest()) {
            handleAutomatedTest(taskCommandParser);
        } else {
            if (taskCommandParser.isManualTest()) {
                handleManualTest(taskCommandParser, NBSManualTestManager.TestType.START_FROM_REMOTE_CONTROL);
            }
        }
    }

    /**
     * Posts a done record to the manual-test-done URL. Its projectId, taskId and serialNumber are
     * empty strings, taskStatus is 1 and overviewInfo is an empty object.
     */
    private static void notifyDataServerTaskDone(String versionName) {
        String projectId = "";
        String taskId = "";
        String serialNumberStr = "";
        JsonObject taskDoneJsonObj = new JsonObject();
        taskDoneJsonObj.add("projectId", new JsonPrimitive(projectId));
        taskDoneJsonObj.add("taskId", new JsonPrimitive(taskId));
        taskDoneJsonObj.add("taskStatus", new JsonPrimitive(1));
        taskDoneJsonObj.add("serialNumber", new JsonPrimitive(serialNumberStr));
        taskDoneJsonObj.add("overviewInfo", new JsonObject());
        taskDoneJsonObj.add("versionName", new JsonPrimitive(versionName));
        sendJsonObjectByPost(taskId, NBSGlobalConfig.getDataServerManualTestDoneUrl(), taskDoneJsonObj);
    }

    private static void handleAutomatedTest(NBSTaskCommandParser taskCommandParser) {
        String taskId = taskCommandParser.getTaskId();
        String apkPath = taskCommandParser.getApkPath();
        String apkUrl = taskCommandParser.getApkUrl();
        String scriptPath = taskCommandParser.getScriptPath();
        String scriptUrl = taskCommandParser.getScriptUrl();

        // Both downloads run before the check, so a failed APK download still fetches the script.
        // A negative time from either ends the task after logging; a null test mode also ends it,
        // with no log.
        int apkDownloadTime = getFiles(apkPath, apkUrl);
        int scriptDownloadTime = getFiles(scriptPath, scriptUrl);
        if (apkDownloadTime < 0 || scriptDownloadTime < 0) {
            String error = "fail to get apk or get script";
            NBSLoggerFormat.automatedTestLogError(taskId, "", error);
            return;
        }

        if (taskCommandParser.getTestMode() != null) {
            NBSAutomationTestTaskExecutor.executeTestTask(taskCommandParser);
        }
    }

    /**
     * Same start step as handleAutomatedTest but without downloading files, and it logs when the
     * test mode is missing.
     */
    public static void handleControllerTest(NBSTaskCommandParser taskCommandParser) {
        if (taskCommandParser.getTestMode() != null) {
            NBSAutomationTestTaskExecutor.executeTestTask(taskCommandParser);
        } else {
            NBSLoggerFormat.error("testMode is null");
        }
    }

    public static Map<String, NBSLogCatTrack> deviceLogTrackMap = new ConcurrentHashMap<>();

    public static void handleManualTest(NBSTaskCommandParser taskCommandParser, NBSManualTestManager.TestType testType) {
        String serialNumberStr = taskCommandParser.getSerialNumber();
        // Keyed by serial number: a device already in the map is reported as already testing, and
        // no second manager is started. The entry is added before startTest runs.
        if (!NBSManualTestManager.manualTestManagerMap.containsKey(serialNumberStr)) {
            NBSManualTestManager manualTestManager = new NBSManualTestManager(taskCommandParser, testType);
            NBSManualTestManager.manualTestManagerMap.put(taskCommandParser.getSerialNumber(), manualTestManager);
            manualTestManager.startTest();
        } else {
            NBSLoggerFormat.automatedTestLogError(taskCommandParser.getTaskId(), serialNumberStr, "the device was already testing");
        }
    }

    /**
     * Returns the download time in ms, or -1. A missing file is created empty first. On a failed
     * download, only a file created by this call is deleted, so a file that already existed is
     * kept.
     */
    public static int getFiles(String path, String url) {
        File myFile = new File(path);
        boolean isCreated = false;
        if(!myFile.exists()){
            try {
                isCreated = myFile.createNewFile();
            }catch (Exception e){
                NBSLoggerFormat.error(e.getStackTrace().toString());
                return -1;
            }
        }
        int downloadTime = downloadFileFromServer(url, path);
        // 下载失败时删除新建的空文件，否则同一文件的下一个任务不再下载
        if (downloadTime < 0 && isCreated) {
            myFile.delete();
        }
        return downloadTime;
    }

    /**
     * GETs url and writes the body to path, returning the elapsed ms; for example, a start at 1000
     * and an end at 1350 give 350. A status other than 200, or a response without a body, returns
     * -1 with no log. Exceptions are logged and also give -1.
     */
    public static int downloadFileFromServer(String url, String path) {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            long startTime = System.currentTimeMillis();
            try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
                HttpEntity entity = response.getEntity();
                if (entity != null && response.getStatusLine().getStatusCode() == 200) {
                    // FileOutputStream truncates any existing file at path before the body is
                    // written.
                    try (FileOutputStream outStream = new FileOutputStream(path)) {
                        entity.writeTo(outStream);
                        return (int) (System.currentTimeMillis() - startTime);
                    }
                }
            }
        } catch (Exception e) {
            String getFileFail = String.format("fail, url: %s, path: %s, exception: %s", url, path, e.getMessage());
            NBSLoggerFormat.error(getFileFail);
        }
        return -1;
    }

    /**
     * Builds <user.dir>/temp/push_file with the platform separator, creates any missing parent
     * directories and returns the path.
     */
    public static String generateLocalTempFileDir() {
        String user_dir = System.getProperty("user.dir");
        String temp_dir = user_dir + File.separator + "temp" + File.separator + "push_file";

        File temp_dir_f = new File(temp_dir);
        if (!temp_dir_f.exists())
            temp_dir_f.mkdirs();

        return temp_dir;
    }

    /**
     * Stops new submissions, waits up to 5 seconds for running tasks, then cancels whatever
     * remains with shutdownNow. An interrupted wait also goes straight to shutdownNow.
     */
    public static void shutDownExecutorServiceGracefully(ExecutorService executorService) {
        try {
            executorService.shutdown();
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            NBSLoggerFormat.error("awaitTermination interrupted: " + e);
            executorService.shutdownNow();
        }
    }

    public static void uploadToDataServer(JsonElement data, NBSDeviceTaskInfo deviceTaskInfo, NBSDataType dataType) {
        String taskId = deviceTaskInfo.taskId;

        JsonObject jsonObj = new JsonObject();
        jsonObj.add("projectId", new JsonPrimitive(deviceTaskInfo.projectId));
        jsonObj.add("taskId", new JsonPrimitive(taskId));
        jsonObj.add("serialNumber", new JsonPrimitive(deviceTaskInfo.serialNumber));
        jsonObj.add("packageName", new JsonPrimitive(deviceTaskInfo.packageName));
        // Combines wall-clock millis scaled to nanoseconds with the low six digits of nanoTime.
        // For example, millis 5 and a nanoTime ending in 000042 give 5000042.
        jsonObj.add("startTime", new JsonPrimitive(System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000));

        // Sends the enum's position, so reordering the NBSDataType constants changes the numbers
        // the data server receives.
        jsonObj.add("dataType", new JsonPrimitive(dataType.ordinal()));
        jsonObj.add("data", data);

        sendJsonObjectByPost(taskId, NBSGlobalConfig.getDataServerSdkConnectUrl(), jsonObj);
    }

    /**
     * Sends the JSON text as a UTF-8 body labelled application/x-www-form-urlencoded. A non-200
     * status writes the request entity, the status and the response content to the task log. A 200
     * logs nothing, and exceptions go to the task error log.
     */
    public static void sendJsonObjectByPost(String taskId, String url, JsonObject jsonObject) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);
        try {
            StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
            se.setContentType("application/x-www-form-urlencoded");
            httpPost.setEntity(se);
            HttpResponse response = httpClient.execute(httpPost);
            int responseCode = response.getStatusLine().getStatusCode();

            String responseCodeStr = String.format("response code: %d", responseCode);
            if (responseCode != 200) {
                String postLogStr = String.format("post parameters: %s", httpPost.getEntity());
                String  responseContent = String.format("response content: %s", response.getEntity().getContent());
                NBSLoggerFormat.automatedTestLogInfo(taskId, "", postLogStr);
                NBSLoggerFormat.automatedTestLogInfo(taskId, "", responseCodeStr);
                NBSLoggerFormat.automatedTestLogInfo(taskId, "", responseContent);
            }
        } catch (Exception e) {
            String postExcpt = String.format("the method post.setEntity fail, message: %s", e.getMessage());
            NBSLoggerFormat.automatedTestLogError(taskId, "", postExcpt);
        }
    }

    /**
     * Splits ms into whole hours, minutes and seconds, then drops the zero parts and any leftover
     * milliseconds. For example, 3725000 gives "1h2m5s", 3600000 gives "1h", and anything under
     * 1000 gives "".
     */
    public static String parseDuration(long ms) {
        long ms_in_one_second = 1000;
        long ms_in_one_minute = ms_in_one_second * 60;
        long ms_in_one_hour = ms_in_one_minute * 60;

        long hours = ms / ms_in_one_hour;
        long min = (ms % ms_in_one_hour) / ms_in_one_minute;
        long second = ((ms % ms_in_one_hour) % ms_in_one_minute) / ms_in_one_second;
        String durationStr = ((0 < hours) ? (hours + "h") : "");
        durationStr += ((0 < min) ? (min + "m") : "");
        durationStr += ((0 < second) ? (second + "s") : "");
        return durationStr;
    }

    /**
     * Posts the file as the multipart part "file". Returns true whenever the request completes,
     * whatever the status code, and false only when an exception is thrown.
     */
    public static boolean uploadFilesByPost(String url, String filePath, String newFileName) {
        HttpClient httpClient = HttpClientBuilder.create().build();
        HttpPost httpPost = new HttpPost(url);

        File filetoupload = new File(filePath);
        FileBody filebody;
        // A null or empty newFileName keeps the file's own name and the default content type of
        // FileBody.
        if (null != newFileName && !newFileName.isEmpty()) {
            // file name to use on the server
            filebody = new FileBody(filetoupload, ContentType.APPLICATION_FORM_URLENCODED, newFileName);
        } else {
            filebody = new FileBody(filetoupload);
        }

        MultipartEntity mpEntity = new MultipartEntity();
        mpEntity.addPart("file", filebody);
        httpPost.setEntity(mpEntity);
        try {
            httpClient.execute(httpPost);
            return true;
        } catch (Exception e) {
            String failUploadFile = String.format("upload file fail, url: %s, filePath: %s, exception: %s", url, filePath, e.getMessage());
            NBSLoggerFormat.error(failUploadFile);
        }

        return false;
    }
}
