package com.calvevo.controller.units.device.minitouch;

import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSScreenTouchEntity;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * 通过 minitouch 的本地转发端口向设备发送触摸命令（d/m/u 之后跟 c）
 */
public class NBSScreenTouch {
    private static final int PRESSURE = 50;
    private final NBSDeviceEntity deviceEntity;
    private final String serialNumber;
    private Socket socket;
    private OutputStream outputStream;

    public NBSScreenTouch(NBSDeviceEntity deviceEntity) {
        this.deviceEntity = deviceEntity;
        this.serialNumber = deviceEntity.getSerialNumber();
        connect();
    }

    private synchronized boolean connect() {
        NBSScreenTouchEntity touchEntity = deviceEntity.getNbsScreenTouchEntity();
        if (touchEntity == null) {
            NBSLoggerFormat.deviceLogError(serialNumber, "minitouch is not started");
            return false;
        }
        try {
            socket = new Socket(touchEntity.getHost(), touchEntity.getPort());
            outputStream = socket.getOutputStream();
            // 读取 banner：v <version>, ^ <contacts> <maxX> <maxY> <maxPressure>, $ <pid>
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (int i = 0; i < 3; i++) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "minitouch banner: " + reader.readLine());
            }
            return true;
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            close();
            return false;
        }
    }

    private synchronized void send(String command) {
        if (outputStream == null && !connect()) {
            return;
        }
        try {
            outputStream.write((command + "\nc\n").getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            close();
        }
    }

    public void pressed(int x, int y) {
        send(String.format("d 0 %d %d %d", x, y, PRESSURE));
    }

    public void dragged(int x, int y) {
        send(String.format("m 0 %d %d %d", x, y, PRESSURE));
    }

    public void released() {
        send("u 0");
    }

    // 实体按键（Android keycode）
    public void clickEntity(int entityKey) {
        NBSShellCommand.getShellCommandOutput(deviceEntity.getIdevice(), "input keyevent " + entityKey);
    }

    public synchronized void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        socket = null;
        outputStream = null;
    }
}
