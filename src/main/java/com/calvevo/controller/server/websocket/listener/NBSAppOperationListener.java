/*
 * Carries out app operations that a web client requests for one Android device. handleAction
 * resolves the device by serial number and hands the request to a new thread. That thread decodes
 * commandType by its position in CommandType, registers the requesting client with the device's
 * NBSAppManager and calls the matching manager method. Installs first download the APK into a
 * temp/apk folder under the configured root, while list requests send the list straight back to
 * the client. Failures are logged per device, and only a failed download is reported back to the
 * client.
 */
package com.calvevo.controller.server.websocket.listener;

import com.corundumstudio.socketio.SocketIOClient;
import com.google.gson.JsonObject;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAppManager;
import com.calvevo.controller.server.websocket.NBSWebSocketClient;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.File;
import java.text.MessageFormat;

public class NBSAppOperationListener extends NBSDeviceControlListener {

    /**
     * One thread per request, so a slow download or install does not block the caller, and handle
     * logs any failure itself. The super.run() call does nothing here because the thread was built
     * without a Runnable target.
     */
    private class OperationThread extends Thread{

        private NBSDeviceEntity deviceEntity;

        private JsonObject data;

        private NBSWebSocketClient client;

        OperationThread(String name, NBSWebSocketClient client,NBSDeviceEntity deviceEntity, JsonObject data) {
            super(name);
            this.deviceEntity = deviceEntity;
            this.data = data;
            this.client = client;
        }

        @Override
        public void run() {
            super.run();
            handle(deviceEntity, data,client);
        }
    }

    /**
     * Has no body; requests for this listener take effect only through handleAction.
     */
    void onData(SocketIOClient client, JsonObject dataObject) {

    }

    public void handleAction(NBSWebSocketClient client, JsonObject dataObject){
        // Read on the caller's thread, so a missing serialNumber throws there; an unknown serial
        // starts no thread and sends nothing back.
        String serialNumber = dataObject.get("serialNumber").getAsString();
        NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
        if (null != deviceEntity) {
            new OperationThread("AppOperationThread",client,deviceEntity, dataObject).start();
        }
    }

    /**
     * 发送数据给Web端
     * @param client client
     * @param data 数据
     */
    private void send(NBSWebSocketClient client, String data){
        client.sendData(data);
    }

    /**
     *  主要的处理函数
     * @param deviceEntity deviceEntity
     * @param dataObject 数据
     */
    private void handle(NBSDeviceEntity deviceEntity, JsonObject dataObject, NBSWebSocketClient socketClient){

        if (deviceEntity == null){
            NBSLoggerFormat.error("deviceEntity is null");
            return;
        }
        String serialNumber = deviceEntity.getSerialNumber();

        try {

            // The number is an index into CommandType: 0 is UNINSTALL_APP, 2 is INSTALL_APP and 9
            // is LOCK_SCREEN. Reordering the enum therefore changes what each number means, and an
            // index outside 0..9 throws and is only logged.
            CommandType commandType = CommandType.values()[dataObject.get("commandType").getAsInt()];
            NBSAppManager appManager = deviceEntity.getControllerAgentManagerInstance().getAppManager();
            // Runs for every decoded command before any device work, including commands the switch
            // does not handle.
            appManager.addAppListListener(socketClient);

            // GET_LOG and SCREENSHOT have no case, so those commands only register the client.
            switch (commandType){
                case LOCK_SCREEN:
                    appManager.lockScreen();
                    break;
                case LAUNCH_APP:
                    String packageName = dataObject.get("packageName").getAsString();
                    appManager.launchApp(packageName);
                    break;
                case STOP_APP:
                    packageName = dataObject.get("packageName").getAsString();
                    appManager.stopApp(packageName);
                    break;
                case UNINSTALL_APP:
                    JsonObject uninstallApp = dataObject.get("appInfo").getAsJsonObject();
                    packageName = uninstallApp.get("packageName").getAsString();
                    appManager.uninstallApp(packageName);
                    break;
                case INSTALL_APP:
                    JsonObject installApp = dataObject.get("appInfo").getAsJsonObject();
                    String md5 = installApp.get("md5").getAsString();
                    // For example, with ROOT '/srv/ctl' and '/' as separator this gives
                    // '/srv/ctl/temp/apk', and an md5 of 'abc' then yields
                    // '/srv/ctl/temp/apk/abc.apk'.
                    String apkDirectory = MessageFormat.format("{0}{1}temp{1}apk", NBSDirConfig.ROOT,File.separator);
                    File directory = new File(apkDirectory);
                    if (!directory.exists()){
                        directory.mkdirs();
                    }
                    // 只取md5的文件名部分，安装包留在temp/apk目录下
                    String apkPath = MessageFormat.format("{0}{1}{2}.apk",apkDirectory,File.separator, new File(md5).getName());
                    String apkUrl = installApp.get("url").getAsString();
                    // Success is judged only by a file being present at apkPath afterwards; the
                    // install then runs with whatever file is there.
                    NBSSysUtils.downloadFileFromServer(apkUrl,apkPath);
                    File apkFile = new File(apkPath);
                    if (apkFile.exists()) {
                        appManager.installApp(apkPath);
                    }else {
                        String message = String.format("download file from %s to %s fail, %s does not exist",apkUrl,apkPath,apkPath);
                        NBSLoggerFormat.deviceLogError(serialNumber,message);
                        send(socketClient, appManager.getErrorMessage("安装失败！"));
                    }
                    break;
                case GET_APP_LIST: {
                    String data = appManager.getAppList();
                    send(socketClient, data);
                    break;
                }
                case SET_MAX_COUNT_OF_LOG: {
                    // Only reads the value; a missing or non-numeric maxCountOfLog throws and
                    // lands in the catch below.
                    dataObject.get("maxCountOfLog").getAsInt();
                    break;
                }
                case REFRESH_APP_LIST: {
                    String refreshData = appManager.getAppList();
                    send(socketClient, refreshData);
                    break;
                }
            }
        } catch (Exception ex){
            NBSLoggerFormat.deviceLogError(serialNumber,ex);
        }
    }

    private enum CommandType {
        UNINSTALL_APP,REFRESH_APP_LIST, INSTALL_APP, GET_APP_LIST, LAUNCH_APP, STOP_APP, GET_LOG, SET_MAX_COUNT_OF_LOG, SCREENSHOT, LOCK_SCREEN
    }
}
