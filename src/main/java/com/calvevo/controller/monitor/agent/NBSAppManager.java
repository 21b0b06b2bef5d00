/*
 * Keeps a cached list of the apps installed on one Android device and carries out app operations
 * on that device. App lists are fetched from an on-device agent through agentManager and
 * normalised by toAppInfoObject into objects with fixed keys. They are stored as JSON text in a
 * per-serial-number file, which getAppInfos serves reads from while it starts or chains background
 * refreshes. refreshAppInfos and writeAppArrayToFile synchronize on the instance, and the
 * needToRefresh flag, getAppInfoCompletedly and refreshCount coordinate overlapping refresh
 * requests. Package add and remove events arrive through handleAppChanged, which patches the file
 * and then sends the whole app list to each registered listener's web socket client.
 */
package com.calvevo.controller.monitor.agent;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.manualtest.NBSManualTestManager;
import com.calvevo.controller.monitor.type.NBSCommandType;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSJsonUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.codec.binary.Base64;

public class NBSAppManager {

    /**
     * Shared parser used by getAppArrayFromFile; readAppInfos builds its own instance.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();
    /**
     * Limits how many follow-up refreshes refreshAppInfos chains while needToRefresh keeps being
     * set: counts 1 to 4 each start a new thread, and at 5 the chain stops and the refresh is
     * marked complete without writing the result.
     */
    private static final int MAX_REFRESH_COUNT = 5;
    /*
     * property of the JsonObject which represents a app info
     */
    private static final String isCheckedProperty = "isChecked";
    /**
     * Together with isCheckedProperty, these are the keys toAppInfoObject writes into each
     * normalised app object; getProperty, getAppObject and removeAppInfo read the same keys back
     * from the cached file.
     */
    private static final String appNameProperty = "appName";
    private static final String versionNameProperty = "versionName";
    private static final String versionCodeProperty = "versionCode";
    private static final String packageNameProperty = "packageName";
    private static final String mainActivityProperty = "mainActivity";
    private static final String isSystemAppProperty = "isSystemApp";
    private static final String iconProperty = "icon";


    /**
     * the device instance to run the app on.
     */
    private NBSDeviceEntity deviceEntity = null;
    /**
     * Used as the key into NBSManualTestManager.manualTestManagerMap, in the cache and icon file
     * paths, and in every log call.
     */
    private String serialNumber = null;
    private NBSAgentManager agentManager = null;
    /**
     * Resolved once in the constructor; for serial ABC123 it is ROOT, then the separator, then
     * temp/appInfos/ABC123.txt.
     */
    private String appInfoFilePath = null;
    /**
     * Counts consecutive null agent responses in getAppInfosFromAgent and is reset to 0 only when
     * a response arrives.
     */
    private int getAppInfosErrorCount = 0;
    /**
     * Set false at the start of each refreshAppInfos and true once a refresh writes its result or
     * hits MAX_REFRESH_COUNT; getAppInfos and handleAppChanged read it to decide whether to start
     * a refresh or only flag one.
     */
    private boolean getAppInfoCompletedly = false;
    private File appInfoFile = null;
    /*
     * the flag which indicates need to refresh app infos
     */
    private AtomicBoolean needToRefresh = new AtomicBoolean(false);
    /**
     * Number of refreshes chained in a row by needToRefresh; reset to 0 only when a refresh
     * finishes with no pending request.
     */
    private int refreshCount = 0;
    /**
     * The client last passed to addAppListListener, used there to skip registering the same client
     * twice in a row.
     */
    private NBSWebSocketClient webSocketClient = null;
    /**
     * the list which contains all the listeners
     */
    private List<AppListListener> appListListeners = new ArrayList<>();


    /**
     * Creates the cache file up front, so the first getAppArrayFromFile finds an empty file, which
     * parses as JsonNull and is reported as no cache, which makes getAppInfos fetch from the
     * agent.
     */
    NBSAppManager(NBSDeviceEntity deviceEntity, NBSAgentManager agentManager) {
        this.deviceEntity = deviceEntity;
        this.serialNumber = deviceEntity.getSerialNumber();
        this.agentManager = agentManager;
        this.appInfoFilePath = MessageFormat.format("{0}{1}temp{1}appInfos{1}{2}.txt"
                , NBSDirConfig.ROOT, File.separator, deviceEntity.getSerialNumber());
        NBSFileUtil.createFileIfNotExists(appInfoFilePath);
        NBSFileUtil.grantAllPermissions(appInfoFilePath);
        appInfoFile = new File(appInfoFilePath);
    }

    /**
     * launch an app
     *
     * @param packageName the package name of the app to launch
     */
    public void launchApp(String packageName) {
        // Delegates to NBSAndroidDeviceUtil with the device handle; no result or error is reported
        // back.
        NBSAndroidDeviceUtil.launchApp(deviceEntity.getIdevice(), packageName);
    }

    /**
     * stop a app
     *
     * @param packageName the package name of the app to stop
     */
    public void stopApp(String packageName) {
        // stop the NBSManualTestManager
        if (NBSManualTestManager.manualTestManagerMap.containsKey(serialNumber)) {
            // The manual test is stopped on its own thread, so stopTest cannot delay the
            // force-stop below; the two may finish in either order.
            final NBSManualTestManager nbsManualTestManager = NBSManualTestManager.manualTestManagerMap.get(serialNumber);
            new Thread(() -> nbsManualTestManager.stopTest()).start();
        } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "manualTestManagerMap does not contain the serialNumber");
        }

        // The force-stop is sent whether or not a manual test manager was found for this device.
        String command = String.format("am force-stop %s", packageName);
        NBSShellCommand.getShellCommandOutput(deviceEntity.getIdevice(), command);
    }

    /**
     * install a app
     *
     * @param apkPath the path of apk file
     */
    public void installApp(String apkPath) {
        try {
            // Any installation exception is logged and swallowed, so the caller gets no signal
            // that the install failed.
            NBSLoggerFormat.deviceLogInfo(serialNumber, "start install app: " + apkPath);
            // install the app
            deviceEntity.getIdevice().installPackage(apkPath, true);
            NBSLoggerFormat.deviceLogInfo(serialNumber, "install app finished: " + apkPath);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * uninstall a app
     *
     * @param packageName the package name of the app
     */
    public void uninstallApp(String packageName) {
        try {
            // A null package name returns without logging or touching the device.
            if (null == packageName) {
                return;
            }
            if (null != deviceEntity) {
                deviceEntity.getIdevice().uninstallPackage(packageName);
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null, cannot uninstall app");
            }
        } catch (Exception e) {
            String message = String.format("ninstall app: %s fail, exception: %s", packageName, e.getMessage());
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }

    }

    /**
     * lock the screen of the device
     */
    public void lockScreen() {
        NBSAndroidDeviceUtil.lockScreen(deviceEntity.getIdevice());
    }

    /**
     * Wraps the result of getAppInfos(true) in an envelope with resultCode 1 and dataType 2; if no
     * list could be read, Gson stores the null array as JSON null under "data". With an empty
     * cache this call blocks while the agent is queried.
     */
    public String getAppList() {
        JsonArray array = getAppInfos(true);
        JsonObject data = new JsonObject();
        data.add("resultCode", new JsonPrimitive(1));
        data.add("dataType", new JsonPrimitive(2));
        data.add("data", array);
        return data.toString();
    }

    /**
     * Error counterpart of getAppList: resultCode 0, dataType -1 and the message text as "data".
     */
    public String getErrorMessage(String message) {
        JsonObject data = new JsonObject();
        data.add("resultCode", new JsonPrimitive(0));
        data.add("dataType", new JsonPrimitive(-1));
        data.add("data", new JsonPrimitive(message));
        return data.toString();
    }

    // get app information
    public JsonArray getAppInfos(boolean completed) {
        JsonArray appArrayFromFile = getAppArrayFromFile();
        // A null or empty cache always forces a synchronous refresh, whatever the completed
        // argument.
        if (!completed || appArrayFromFile == null || appArrayFromFile.size() <= 0) {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "appInfoFromFile is null or empty");
            System.err.println("开始刷新app info");
            refreshAppInfos(completed);
            System.err.println("已刷新app info");
            appArrayFromFile = getAppArrayFromFile();
        } else {
            if (completed && !getAppInfoCompletedly) {
                // 需要刷新app信息，但还没有拿到完整的app info
                // 设置标记，等当前的命令返回后再调用
                needToRefresh.set(true);
            } else if (completed && getAppInfoCompletedly) {
                // Clearing the flag before the thread starts stops the new refresh from chaining
                // another one as soon as it finishes.
                needToRefresh.set(false);
                new Thread(() -> refreshAppInfos(completed), "refreshAppInfosThread-" + serialNumber).start();
            }
        }
        return appArrayFromFile;
    }

    // get app information
    private synchronized void refreshAppInfos(boolean completed) {
        // While this is false, getAppInfos only sets needToRefresh instead of starting another
        // thread; extra threads would wait on this method's monitor in any case.
        getAppInfoCompletedly = false;
        JsonArray appInfoArray = null;
        try {
            NBSLoggerFormat.deviceLogInfo(serialNumber, "get app info from agent", true);
            appInfoArray = getAppInfosFromAgent(completed);
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }

        // On failure the file is left as it was and getAppInfoCompletedly stays false, so later
        // getAppInfos(true) calls with a cached list only set needToRefresh until a refresh
        // succeeds.
        if (appInfoArray == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "appInfoArray is null");
            return;
        }

        // A newer request came in during this fetch, so this result is not written and a fresh
        // fetch with completed true is started; the new thread waits on the monitor until this
        // call returns.
        if (needToRefresh.get()) {
            needToRefresh.set(false);
            refreshCount += 1;
            // Trace: with requests arriving on every pass, refreshCount goes 1, 2, 3, 4, each
            // starting a thread; on the fifth pass it is 5 and the chain stops.
            if (refreshCount < MAX_REFRESH_COUNT) {
                new Thread(() -> refreshAppInfos(true), "refreshAppInfosThread-" + serialNumber).start();
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "refreshCount is: " + refreshCount);
                getAppInfoCompletedly = true;
            }
        } else {
            JsonArray appInfoFromFile = getAppArrayFromFile();

            // Comparing the serialized text is a quick equality test. The file is rewritten
            // whenever the text differs, but listeners are notified only when
            // NBSJsonUtil.isJsonArrayEqual also reports a difference.
            if (appInfoFromFile == null || !appInfoFromFile.toString().equals(appInfoArray.toString())) {
                if (!NBSJsonUtil.isJsonArrayEqual(appInfoFromFile, appInfoArray)) {
                    notifyAppOperation(appInfoArray);
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "appInfoArray has changed");
                }
                writeAppArrayToFile(appInfoArray);
            }
            refreshCount = 0;
            getAppInfoCompletedly = true;
        }
    }

    /**
     * Returns null for a missing file, an empty file (Gson parses it as JsonNull), content that is
     * not an array, or content that cannot be parsed; every caller treats null as having no cached
     * list.
     */
    private JsonArray getAppArrayFromFile() {
        JsonArray appInfoFromFile = null;
        if (appInfoFile.exists()) {
            // update last modified timeStamp.
            appInfoFile.setLastModified(System.currentTimeMillis());
            try (FileReader fileReader = new FileReader(appInfoFilePath)) {
                JsonElement element = JSON_PARSER.parse(fileReader);
                if (element != null && !(element instanceof JsonNull)) {
                    if (element instanceof JsonArray) {
                        appInfoFromFile = element.getAsJsonArray();
                    } else {
                        NBSLoggerFormat.deviceLogError(serialNumber, "element is not a JsonArray");
                    }
                }
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        } else {
            // A missing file is recreated empty, but this read still returns null.
            NBSFileUtil.createFileIfNotExists(appInfoFilePath);
            NBSFileUtil.grantAllPermissions(appInfoFilePath);
        }
        return appInfoFromFile;
    }

    /**
     * Shares the instance monitor with refreshAppInfos, which calls it while already holding the
     * lock; the lock is reentrant, so this does not block.
     */
    private synchronized void writeAppArrayToFile(JsonArray appInfoArray) {
        if (appInfoArray == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "appInfoArray is null");
            return;
        }
        // Missing-file recreation mirrors getAppArrayFromFile; the PrintWriter below would create
        // the file anyway, so this mainly restores the permissions.
        if (!appInfoFile.exists()) {
            NBSLoggerFormat.deviceLogError(serialNumber, "appInfoFile does not exist");
            NBSFileUtil.createFileIfNotExists(appInfoFilePath);
            NBSFileUtil.grantAllPermissions(appInfoFilePath);
        }

        // PrintWriter on a path truncates the file, and print writes the array's compact JSON
        // form, which getAppArrayFromFile parses back.
        try (PrintWriter printWriter = new PrintWriter(appInfoFilePath)) {
            printWriter.print(appInfoArray);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * The try wraps the whole loop, so an exception from one listener skips every listener after
     * it.
     */
    private void notifyAppOperation(JsonArray appArray) {
        try {
            for (AppListListener appListListener : appListListeners) {
                appListListener.synchronizedAppInfo(appArray);
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Reads the file, appends and writes it back; an existing entry with the same package name is
     * not replaced, so the array can then hold both.
     */
    private void addAppInfoToArray(JsonObject appObject) {
        try {
            JsonArray appArray = getAppArrayFromFile();
            if (appArray == null) {
                appArray = new JsonArray();
                NBSLoggerFormat.deviceLogError(serialNumber, "appArray is null");
            }
            appArray.add(appObject);
            writeAppArrayToFile(appArray);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * The array is written back even when no entry matched the package name.
     */
    private void removeAppInfoFromArray(String packageName) {
        try {
            JsonArray appArray = getAppArrayFromFile();
            if (appArray != null) {
                removeAppInfo(appArray, packageName);
                writeAppArrayToFile(appArray);
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "appArray is null");
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Only the first entry with a matching package name is removed. Returning right after the
     * removal keeps the loop from going on over the changed array. An entry without a packageName
     * key throws, which is logged and ends the scan.
     */
    private void removeAppInfo(JsonArray jsonArray, String packageName) {
        try {
            for (JsonElement app : jsonArray) {
                JsonObject appObject = app.getAsJsonObject();
                if (appObject.get(packageNameProperty).getAsString().equals(packageName)) {
                    // this app is uninstalled, remove it from appArray
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "the app is uninstalled: " + packageName);
                    jsonArray.remove(app);
                    return;
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * Each listener receives the full app list from getAppList, not just the changed app;
     * getAppList calls getAppInfos(true), which may start a background refresh.
     */
    private void notifyAppListListeners(JsonObject actionObject) {
        try {
            String appList = getAppList();
            for (AppListListener appListListener : appListListeners) {
                appListListener.webSocketClient.sendData(appList);
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }


    /**
     * get information of all installed apps
     *
     * @return a JsonArray contains all the apps' info, a JsonObject represents an App
     */
    public JsonArray getAppInfosFromAgent(boolean completed) {
        JsonArray appInfoArray = new JsonArray();
        String command = "";
        // Both commands begin with the APP_INFO command number; the completed variant appends "
        // refresh" before the newline.
        if (completed) {
            command = String.format("%d refresh\n", NBSCommandType.APP_INFO.getNumber());
        } else {
            command = String.format("%d\n", NBSCommandType.APP_INFO.getNumber());
        }
        String response = null;
        try {
            System.err.println("get app info from agent");
            response = agentManager.getStringFromAgent(command);
            System.err.println("get app info from agent完成！");
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        // Any non-null response clears the error count, even if it later fails to parse.
        if (response != null) {
            getAppInfosErrorCount = 0;

            // convent JSON string to JsonArray
            appInfoArray = readAppInfos(response);
        } else {
            String message = "receive bytes is null";
            NBSLoggerFormat.deviceLogError(serialNumber, message);
            // wait a second and then retry.
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
            getAppInfosErrorCount += 1;
            // Trace from a count of 0: the first null makes it 1 and retries, the second makes it
            // 2 and retries, and the third makes it 3 and returns null. That gives three attempts
            // with about three seconds of sleep in total.
            if (getAppInfosErrorCount < 3) {
                appInfoArray = getAppInfosFromAgent(completed);
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "getAppInfosErrorCount is: " + getAppInfosErrorCount);
                appInfoArray = null;
            }
        }
        return appInfoArray;
    }

    /*
     *  read app info from the response of agent, build a JsonObject which represents a app
     */
    private JsonArray readAppInfos(String response) {
        // Entries for which toAppInfoObject returns null are left out; if parsing throws partway
        // through, the entries already converted are returned.
        JsonArray appInfoArray = new JsonArray();
        try {
            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray = jsonParser.parse(response).getAsJsonArray();
            int length = jsonArray.size();
            for (int i = 0; i < length; i++) {
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                JsonObject appInfoObject = toAppInfoObject(jsonObject);
                if (appInfoObject != null) {
                    appInfoArray.add(appInfoObject);
                }
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        return appInfoArray;
    }

    /**
     * construct a JsonObject which represents a app.
     *
     * @param jsonObject the JsonObject of the jsonArray which get from the response of agent
     * @return a JsonObject which represents a app
     */
    private JsonObject toAppInfoObject(JsonObject jsonObject) {
        // Maps the agent's lowercase keys (appname, pkgname, versionname, versioncode,
        // issystemapp, icon) plus mainActivity onto this class's property keys. A missing required
        // key throws, and the method then returns null.
        try {
            // parse the JSON
            String appName = jsonObject.get("appname").getAsString();
            JsonObject object = null;
            if (null != appName) {
                String packageName = jsonObject.get("pkgname").getAsString();
                String versionName = jsonObject.get("versionname").getAsString();
                int versionCode = jsonObject.get("versioncode").getAsInt();
                boolean isSystemApp = jsonObject.get("issystemapp").getAsBoolean();
                // Defaults to empty, so a missing mainActivity is logged here and the app is then
                // dropped by the check below rather than failing the whole entry.
                String mainActivity = "";
                try {
                    mainActivity = jsonObject.get("mainActivity").getAsString();
                } catch (Exception e) {
                    String message = String.format("appName is: %s", appName);
                    NBSLoggerFormat.deviceLogError(serialNumber, message);
                    NBSLoggerFormat.deviceLogError(serialNumber, e);
                }
                String iconBase64 = jsonObject.get("icon").getAsString();

                //the json object whose properties correspond to appInfo properties
                object = new JsonObject();
                // Every normalised app starts unchecked.
                object.add(isCheckedProperty, new JsonPrimitive(false));
                object.add(appNameProperty, new JsonPrimitive(appName));
                object.add(versionNameProperty, new JsonPrimitive(versionName));
                object.add(versionCodeProperty, new JsonPrimitive(versionCode));
                object.add(packageNameProperty, new JsonPrimitive(packageName));
                object.add(mainActivityProperty, new JsonPrimitive(mainActivity));
                object.add(isSystemAppProperty, new JsonPrimitive(isSystemApp));
                object.add(iconProperty, new JsonPrimitive(iconBase64));
                // Only apps with a non-empty main activity are returned; all others give null and
                // are filtered out by readAppInfos and handleAppChanged.
                if (!mainActivity.isEmpty())
                // app without mainActivity is not what we want
                {
                    return object;
                }
                return null;
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "appName is null");
            }
            return object;
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            return null;
        }
    }

    private void readAppIcon(JsonObject appInfo) {
        String packageName = appInfo.get(packageNameProperty).getAsString();
        String command = String.format("%s=%s\n", NBSCommandType.GET_ICON.getNumber(), packageName);
        byte[] bytes = null;
        try {
            bytes = agentManager.getBytesFromAgent(command, 0L);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        if (bytes != null) {
            try {
                // add icon to app info
                appInfo.add(iconProperty, new JsonPrimitive(Base64.encodeBase64String(bytes)));
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        } else {
            String message = "receive bytes is null";
            NBSLoggerFormat.deviceLogInfo(serialNumber, message);
        }
    }

    /**
     * upload the icon for an app to the data server.
     *
     * @param taskId     the task id
     * @param appObject the app for which the operation will occur
     */
    public void uploadAppIcon(String taskId, JsonObject appObject) {
        // Decodes the stored icon to a local PNG through getIconPath and posts it to the data
        // server. The URL is built from DATA_SERVER_IP and DATA_SERVER_PORT with task_id and
        // serial_number query parameters. Failures are logged to the automated-test log for the
        // task and not rethrown.
        try {
            String iconPath = getIconPath(appObject);
            if (iconPath != null) {
                File file = new File(iconPath);
                if (file.exists()) {
                    // upload the icon to the data server
                    String url = MessageFormat.format("http://{0}:{1}/uploadfile?task_id={2}&serial_number={3}",
                            NBSGlobalConfig.DATA_SERVER_IP, Integer.toString(NBSGlobalConfig.DATA_SERVER_PORT), taskId, serialNumber);
                    // The port is passed through Integer.toString because MessageFormat would
                    // otherwise format a number such as 8080 with locale grouping, as 8,080.
                    NBSSysUtils.uploadFilesByPost(url, iconPath, null);
                } else {
                    String message = String.format("icon does not exist, iconPath: %s", iconPath);
                    NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
                }
            } else {
                NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, "iconPath is null");
            }
        } catch (Exception e) {
            NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
        }
    }

    /**
     * get the icon path for an app.
     * <p> If Base64 format data is not null, convent the Base64 to icon file </p>
     *
     * @param appObject the app for which the operation will occur
     * @return the icon path for the app, null if failed
     */
    public String getIconPath(JsonObject appObject) {
        // Writes the decoded icon to the temp/icons/<serial> directory as <packageName>.png,
        // overwriting any earlier file. If the package name is missing, MessageFormat renders null
        // as the text null, giving null.png.
        try {
            String iconBase64 = getProperty(appObject, iconProperty);
            String packageName = getProperty(appObject, packageNameProperty);
            if (iconBase64 != null) {
                byte[] bytes = Base64.decodeBase64(iconBase64);
                String iconDirectory = MessageFormat.format("{0}{1}temp{1}icons{1}{2}"
                        , NBSDirConfig.ROOT, File.separator, serialNumber);
                NBSFileUtil.createDirectoryIfNotExists(iconDirectory);
                String iconPath = MessageFormat.format("{0}{1}{2}.png", iconDirectory, File.separator, packageName);
                try (OutputStream fileOutputStream = new FileOutputStream(iconPath)) {
                    fileOutputStream.write(bytes);
                }
                File file = new File(iconPath);
                // The path is returned only if the file exists after the write; any exception
                // leads to the null return.
                if (file.exists()) {
                    return iconPath;
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "fail to write base64 to file");
                }
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "iconBase64 is null");
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        return null;
    }

    /**
     * read app info from the Json string which return from agent
     *
     * @param response the string which contains the app info;
     * @return NBSAppInfo
     */
    private NBSAppInfo readAppInfo(String response) {
        /*
         * parse the response
         */
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();
        String appName = jsonObject.get("appname").getAsString();
        NBSAppInfo appInfo = new NBSAppInfo();
        if (null != appName) {
            appInfo.appName = appName;
            appInfo.packageName = jsonObject.get("pkgname").getAsString();
            appInfo.versionName = jsonObject.get("versionname").getAsString();
            appInfo.versionCode = jsonObject.get("versioncode").getAsInt();
            appInfo.isSystemApp = jsonObject.get("issystemapp").getAsBoolean();
            appInfo.apkSize = jsonObject.get("appsize").getAsString();
            appInfo.apkPath = jsonObject.get("apkpath").getAsString();
            appInfo.signature = jsonObject.get("signature").getAsString();
            appInfo.mainActivity = jsonObject.get("mainactivity").getAsString();
            appInfo.applicationName = jsonObject.get("applicationname").getAsString();

        } else {
            String message = "appName is null";
            NBSLoggerFormat.deviceLogInfo(serialNumber, message);
        }
        return appInfo;
    }

    /**
     * Scans the freshly parsed file, so changes to the returned object do not reach the cache
     * unless the array is written back.
     */
    public synchronized JsonObject getAppObject(String packageName) {
        try {
            JsonArray appArray = getAppArrayFromFile();
            if (appArray == null) {
                NBSLoggerFormat.deviceLogError(serialNumber, "appArray is null");
                return null;
            }
            for (int i = 0; i < appArray.size(); i++) {
                JsonObject appObject = appArray.get(i).getAsJsonObject();
                // An entry without a packageName key throws here, which is caught and leads to
                // null.
                if (appObject.get(packageNameProperty).getAsString().equals(packageName))
                    return appObject;
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        return null;
    }

    /**
     * Returns null when the object or its versionName is missing.
     */
    public String getVersionName(JsonObject appObject) {
        return getProperty(appObject, versionNameProperty);
    }

    /**
     * get the value of a property of the appObject, like versionName, packageName
     *
     * @param appObject    the JsonObject represents a app
     * @param propertyName the name of the property
     * @return the value of the property
     */
    private String getProperty(JsonObject appObject, String propertyName) {
        // Returns null for a null object, a missing key, or a value Gson cannot read as a string,
        // such as a nested object or array.
        try {
            if (appObject != null) {
                if (appObject.has(propertyName)) {
                    return appObject.get(propertyName).getAsString();
                } else {
                    NBSLoggerFormat.deviceLogError(serialNumber, "appObject does not has the property: " + propertyName);
                }
            } else {
                NBSLoggerFormat.deviceLogError(serialNumber, "appObject is null");
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        return null;
    }

    //For web socket client
    public NBSWebSocketClient getWebSocketClient() {
        return webSocketClient;
    }

    /**
     * A new listener is created only when the client differs from the last one registered. A
     * client registered again after a different one therefore gets a second listener.
     */
    public void addAppListListener(NBSWebSocketClient socketClient) {
        if (webSocketClient == null || webSocketClient != socketClient) {
            webSocketClient = socketClient;
            AppListListener listener = new AppListListener(socketClient);
            this.addAppListListener(listener);
        }
    }

    /**
     * At most one listener is removed, the first whose client is the same reference; more than one
     * registered listener is only logged.
     */
    public void removeAppListListener(SocketIOClient socketIOClient) {
        try {
            if (appListListeners.size() > 1) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "the size of AgentMessageListener is: " + appListListeners.size());
            }
            boolean hasRemoved = false;
            for (Iterator<AppListListener> iterator = appListListeners.iterator(); iterator.hasNext(); ) {
                AppListListener listener = iterator.next();
                if (listener.webSocketClient == socketIOClient) {
                    // remove the listener from the list
                    iterator.remove();
                    NBSLoggerFormat.deviceLogInfo(serialNumber, "remove the AppChangedListener for client: "
                            + socketIOClient.getRemoteAddress());
                    hasRemoved = true;
                    break;
                }
            }
            if (!hasRemoved) {
                NBSLoggerFormat.deviceLogError(serialNumber, "cannot find the AppChangedListener for client: "
                        + socketIOClient.getRemoteAddress());
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * AppListListener does not override equals, so contains matches only the same instance, and
     * each freshly built listener is added.
     */
    void addAppListListener(AppListListener listener) {
        if (!appListListeners.contains(listener)) {
            appListListeners.add(listener);
        } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "the list already contained the listener");
        }
    }

    /**
     * The event's "appInfo" object goes through toAppInfoObject, so a package without a main
     * activity gives null and the cache is left unchanged. Listeners are notified after every
     * event, including types other than add and remove.
     */
    void handleAppChanged(NBSMessageType type, JsonObject object) {
        try {
            JsonObject appObject = object.get("appInfo").getAsJsonObject();
            JsonObject app = toAppInfoObject(appObject);
            switch (type) {
                case PACKAGE_ADD:
                    if (app != null) {
                        addAppInfoToArray(app);
                    }
                    if (!getAppInfoCompletedly) {
                        NBSLoggerFormat.deviceLogInfo(serialNumber, "getAppInfoCompletedly is false");
                        // If a refresh is still running, this only sets needToRefresh; with an
                        // empty cache it queries the agent on this thread.
                        getAppInfos(true);
                    }
                    break;
                case PACKAGE_REMOVE:
                    if (app != null) {
                        String packageName = app.get(packageNameProperty).getAsString();
                        removeAppInfoFromArray(packageName);
                    }
                    if (!getAppInfoCompletedly) {
                        getAppInfos(true);
                    }
                    break;
                default:
                    // do nothing
                    break;
            }

            JsonObject actionObject = new JsonObject();
            // The type is sent as its enum ordinal, so it depends on the declaration order of
            // NBSMessageType.
            actionObject.add("type", new JsonPrimitive(type.ordinal()));
            actionObject.add("app", app);
            notifyAppListListeners(actionObject);
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
    }

    /**
     * this class is used to listen the app change event, send the app change data to
     * websocket client
     */
    private class AppListListener {
        /**
         * notifyAppListListeners sends the full app list to this client, and removeAppListListener
         * finds listeners by this reference.
         */
        private NBSWebSocketClient webSocketClient;
        private String appChangedTag = "app.changed_" + NBSAppManager.this.serialNumber;
        private String appSynchronizedTag = "app.synchronized_" + NBSAppManager.this.serialNumber;

        private AppListListener(NBSWebSocketClient webSocketClient) {
            this.webSocketClient = webSocketClient;
        }

        private void synchronizedAppInfo(JsonArray appArray) {
        }
    }


}
