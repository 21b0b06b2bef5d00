/*
 * Opens a URL on an attached Android device. After the base class has checked the payload,
 * handleData looks the device up by serialNumber and hands an am start VIEW shell command to a
 * thread pool, so the socket thread does not wait on adb. handleAction does the same for an
 * already parsed object. Shell failures are logged against the device, and unknown serials are
 * skipped without a log.
 */
package com.calvevo.controller.server.websocket.listener;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.NullOutputReceiver;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonObject;
import com.calvevo.controller.config.NBSGlobalConfig;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NBSOpenWebsiteListener extends NBSDeviceControlListener {

    /**
     * The %s receives the already quoted URL, so the whole address reaches am as one argument even
     * when it holds spaces or shell characters.
     */
    private static final String COMMAND = "am start -a android.intent.action.VIEW -d %s";

    /**
     * Threads are named OpenWebsiteThread-0, OpenWebsiteThread-1 and so on, and are daemons, so
     * pending commands do not keep the JVM from exiting.
     */
    private ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("OpenWebsiteThread-%d")
            .setDaemon(true)
            .build();
    /**
     * Each listener instance owns its own fixed-size pool; requests beyond the thread count wait
     * in its queue.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(NBSGlobalConfig.getHalfCpuNumber(), threadFactory);

    void handleData(SocketIOClient client, JsonObject dataObject) {
        String serialNumber = dataObject.get("serialNumber").getAsString();
        if (serialNumber != null) {
            // The payload must carry a url field, and its value is trimmed before quoting.
            String url = (dataObject.get("url")).getAsString().trim();

            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);

            if (deviceEntity != null) {
                IDevice idevice = deviceEntity.getIdevice();

                executorService.execute(() -> {
                    // The command output is discarded; only a thrown exception marks a failure.
                    NullOutputReceiver receiver = new NullOutputReceiver();
                    try {
                        idevice.executeShellCommand(String.format(COMMAND, shellQuote(url)), receiver);
                    } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
                        NBSLoggerFormat.deviceLogError(serialNumber ,"\u8bbe\u5907\u6253\u5f00\u7f51\u5740:" + url + "\u51fa\u9519");
                    }
                });
            }
        }
    }

    /**
     * Same flow as handleData for callers that already hold a parsed object, without the base
     * class checks on serialNumber.
     */
    public void handleAction(JsonObject dataObject){
        String serialNumber = dataObject.get("serialNumber").getAsString();
        if (serialNumber != null) {
            String url = (dataObject.get("url")).getAsString().trim();

            NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);

            if (deviceEntity != null) {
                IDevice idevice = deviceEntity.getIdevice();

                executorService.execute(() -> {
                    NullOutputReceiver receiver = new NullOutputReceiver();
                    try {
                        idevice.executeShellCommand(String.format(COMMAND, shellQuote(url)), receiver);
                    } catch (TimeoutException | AdbCommandRejectedException | ShellCommandUnresponsiveException | IOException e) {
                        NBSLoggerFormat.deviceLogError(serialNumber ,"\u8bbe\u5907\u6253\u5f00\u7f51\u5740:" + url + "\u51fa\u9519");
                    }
                });
            }
        }
    }

    // 将网址作为单个参数传给设备 shell
    private static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen); for example, it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
