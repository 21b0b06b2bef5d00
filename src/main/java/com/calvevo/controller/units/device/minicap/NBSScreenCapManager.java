/*
 * Installs minicap for one device and registers an NBSScreenCap in the static minicapMap, which
 * NBSDeviceRotationMonitor reads. install picks the binary by API level and the shared library by
 * API level and CPU ABI, pushes both to /data/local/tmp, makes them executable and creates the
 * forward before registering. A reinstall replaces the map entry and restarts the server if the
 * old instance was running. start only prints a message, restart reports false, and stop ends
 * image distribution for the serial.
 */
package com.calvevo.controller.units.device.minicap;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.entity.NBSDeviceErrorType;
import com.calvevo.controller.units.device.base.NBSAbstractDeviceService;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.util.NBSFileUtil;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;

public class NBSScreenCapManager extends NBSAbstractDeviceService {
    private static final String ANDROID_TMP_FOLDER = "/data/local/tmp/";
    /**
     * Takes the on-device binary path, then the library path.
     */
    private static final String COMMAND_CHMOD = "chmod 777 %s %s";

    private static final ThreadFactory threadFactory = new ThreadFactoryBuilder()
            .setNameFormat("MinicapManagerKillThread-%d")
            .setDaemon(true)
            .build();

    /**
     * Keyed by serial number; each successful install replaces the entry, and a failed install
     * leaves any earlier entry in place.
     */
    public static Map<String, NBSScreenCap> minicapMap = new ConcurrentHashMap<>();

    private NBSDeviceEntity  deviceEntity;
    private IDevice iDevice;
    private String serialNumber;
    private String cpuAbi;
    private int apiLevel;

    private NBSScreenCap minicap;

    //minicap在手机中的名称
    private String binaryName;

    public NBSScreenCapManager(NBSDeviceEntity deviceEntity) {
        this.deviceEntity = deviceEntity;
        this.iDevice = deviceEntity.getIdevice();
        this.serialNumber = deviceEntity.getSerialNumber();
        cpuAbi = deviceEntity.getCpuAbi();
        // The API level and ABI are read once here; install builds its file paths from these
        // values.
        apiLevel = deviceEntity.getAndroidVersion().getApiLevel();
    }

    @Override
    public boolean start() {
        System.err.println("screen cap初始化完成！");
        return true;
    }

    @Override
    public boolean restart() {
        return false;
    }

    @Override
    public boolean stop() {

        NBSDistributeManager.stopMinicapImageDistribute(serialNumber);
        return true;
    }

    @Override
    public boolean install() {
        // The paths are relative to the process working directory.
        String binFolder = "vendor/minicap/bin/" + cpuAbi + "/";
        //根据不同CPU、api 版本选择对应的minicap 和 so file
        String sharedPath = "vendor/minicap/shared/android-" + apiLevel + "/" + cpuAbi + "/minicap.so";
        // API level 16 and above uses "minicap", lower levels use "minicap-nopie"; e.g. API 28 on
        // arm64-v8a reads vendor/minicap/shared/android-28/arm64-v8a/minicap.so and
        // vendor/minicap/bin/arm64-v8a/minicap.
        if(apiLevel >= 16)
        {
            binaryName = "minicap";
        }
        else {
            binaryName = "minicap-nopie";
        }
        String binPath = binFolder + binaryName;

        if(NBSFileUtil.isFileExist(binPath) && NBSFileUtil.isFileExist(sharedPath))
        {
            CollectingOutputReceiver receiver = new CollectingOutputReceiver();
            try {
                iDevice.pushFile( binPath, ANDROID_TMP_FOLDER + binaryName );
                // On API 28 arm64-v8a, the manufacturer property chooses between two library
                // files, but both are pushed under the name minicap.so, so the device-side path
                // stays the same.
                if (apiLevel == 28 && cpuAbi.equals("arm64-v8a")) {
                    if (iDevice.getProperty("ro.product.manufacturer").toLowerCase().equals("xiaomi")) {
                        //小米设备使用单独的so文件
                        sharedPath = "vendor/minicap/shared/android-" + apiLevel + "/" + cpuAbi + "/minicap_mi.so";
                        iDevice.pushFile(sharedPath, ANDROID_TMP_FOLDER + "minicap.so");
                    } else {
                        iDevice.pushFile( sharedPath, ANDROID_TMP_FOLDER + "minicap.so" );
                    }

                } else {

                    iDevice.pushFile( sharedPath, ANDROID_TMP_FOLDER + "minicap.so" );
                }

            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, "no minicap");
                NBSLoggerFormat.deviceLogError(serialNumber, e);
                // Any failed push records the install error and stops before chmod or forwarding.
                deviceEntity.addError(NBSDeviceErrorType.MINICAP_INSTALL_ERROR);
                return false;
            }

            //e.g. adb shell chmod 777 /data/local/tmp/minicap-nopie /data/local/tmp/minicap.so
            try {
                String command = String.format(COMMAND_CHMOD, ANDROID_TMP_FOLDER + binaryName, ANDROID_TMP_FOLDER + "minicap.so");
                // Only an exception counts as failure; the collected shell output is not checked.
                iDevice.executeShellCommand(command, receiver);
            } catch (Exception e) {
                NBSLoggerFormat.deviceLogError(serialNumber, "install command error");
                NBSLoggerFormat.deviceLogError(serialNumber, e);
                deviceEntity.addError(NBSDeviceErrorType.MINICAP_INSTALL_ERROR);
                return false;
            }

            minicap = new NBSScreenCap(deviceEntity, binaryName);

            // A failed forward returns before the map is touched, so the new instance is never
            // registered.
            if (!minicap.createMinicapForward()){

                deviceEntity.addError(NBSDeviceErrorType.MINICAP_INSTALL_ERROR);
                return false;
            }

            //重新安装时，若旧的minicap仍在运行则重启minicap服务器
            if(minicapMap.containsKey(serialNumber))
            {
                NBSScreenCap oldMinicap = minicapMap.get(serialNumber);
                if(oldMinicap.isMinicapRunning()){

                    // The restart is given the entity rather than an instance, and it runs before
                    // the new instance replaces the old one in the map.
                    NBSScreenCap.restartMinicapServer(deviceEntity);
                }
            }

            minicapMap.put(serialNumber, minicap);

            return true;
        }else{
            NBSLoggerFormat.deviceLogError(serialNumber, " can't find minicap file");
            deviceEntity.addError(NBSDeviceErrorType.MINICAP_INSTALL_ERROR);
            return false;
        }
    }
}
