package com.calvevo.controller.entity;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.RawImage;
import com.android.sdklib.AndroidVersion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.monitor.collection.NBSCommonData;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSDesUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.TextUtils;

/**
 * 记录设备信息
 */
public class NBSDeviceEntity extends NBSHarvestableObject {
    public static final int AGENT_REMOTE_PORT = 1324;
    public static final int AGENT_REMOTE_CLIENT_PORT = 1325;
    public final Object startMinicapLocker = new Object();
    private final Object controllerAgentLocker = new Object();
    public int controllerAgentLocalPort = 0;
    public int controllerAgentServerSocketLocalPort = 0;
    public Object restartServiceLocker = new Object();
    public int serviceLocalPort = 0;
    public int agentLocalPort = 0;
    public AtomicBoolean onInitializing = new AtomicBoolean(false);
    public int minitouchMaxX = 0;
    public int minitouchMaxY = 0;
    private String serialNumber;//序列号
    private String manufacturer;
    private String brand;
    private String model;
    private String cpuAbi;
    private boolean isOnline;
    private NBSScreenTouchEntity nbsScreenTouchEntity;
    private AndroidVersion androidVersion;
    private String osVersion;
    private int screenDensity;
    private int screenWidth;
    private int screenHeight;
    private int virtualScreenWidth;
    private int virtualScreenHeight;
    private String[] resolutions = new String[5];
    private IDevice idevice;
    private String reportTime;
    private int rotation = -1;
    private NBSAgentManager nbsAgentManager = null;
    private Boolean isRunning = false;
    private List<NBSDeviceErrorType> deviceErrorTypeList = new ArrayList<NBSDeviceErrorType>();

    private JsonObject nodeInfo = new JsonObject();

    private String udid = "";
    private String deviceId = "";
    private String appVersion = "";

    private String memberId = "";
    private int dataType = 1;//客户端发送报文类型，默认1：终端报文
    private String dataVer = "";//报文版本
    private int secLevel = 0;//报文加密等级
    private String ip  = "";
    private String ipv6 = "";

    // 上报格式，单精度
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.0");

    public NBSDeviceEntity(IDevice device) {
        try {
            this.serialNumber = device.getSerialNumber();
            this.model = device.getProperty("ro.product.model");
            if (TextUtils.isEmpty(this.model)) {
                this.model = "unknown";
            }
            this.manufacturer = device.getProperty("ro.product.manufacturer");
            if (TextUtils.isEmpty(this.manufacturer)) {
                this.manufacturer = "unknown";
            }
            if (device.getAbis().size() == 0) {
                deviceErrorTypeList.add(NBSDeviceErrorType.GET_ABI_ERROR);
                NBSLoggerFormat.deviceLogError(this.serialNumber, "fail to get abis");
            } else {
                this.cpuAbi = device.getAbis().get(0);
            }

            //品牌
            Map properties = device.getProperties();
            this.brand = (String) properties.get("ro.product.brand");

            //屏幕参数信息
            String str = "Physical size: (\\d+)x(\\d+)";
            String sizeInfo = NBSShellCommand.getShellCommandOutput(device, "wm size");
            Pattern r = Pattern.compile(str);
            Matcher m = r.matcher(sizeInfo);
            if (m.find()) {
                screenWidth = Integer.parseInt(m.group(1));
                screenHeight = Integer.parseInt(m.group(2));
            }

            this.androidVersion = device.getVersion();
            this.osVersion = device.getProperty("ro.build.version.release");
            this.idevice = device;

            if (null != this.androidVersion) {
                NBSLoggerFormat.deviceLogInfo(this.serialNumber,String.format("androidVersion: %s", this.androidVersion));
            } else {
                NBSLoggerFormat.deviceLogError(this.serialNumber,"androidVersion is null");
            }

            //华为手机强制设置为在线状态
            if(this.manufacturer.equalsIgnoreCase("HUAWEI") && this.osVersion.equalsIgnoreCase("8.1.0")) {
                this.isOnline = true;
            }
            else {
                this.isOnline = device.isOnline();
            }

            /**
             * 当前时间格式如下：currentTimeMillis*1000000 + (nanoTime % 1000000)
             */
            long timestamp = System.currentTimeMillis() * 1000000 + System.nanoTime() % 1000000;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            this.reportTime = sdf.format(timestamp);

            // 从 ifconfig 输出中解析 ip 和 ipv6
            sizeInfo = NBSShellCommand.getShellCommandOutput(device, "ifconfig wlan0");
            try{

                String flag = "inet addr:";
                int startNumber = sizeInfo.indexOf(flag);
                int endNumber = sizeInfo.indexOf(' ',  startNumber + flag.length());
                this.ip = sizeInfo.substring(startNumber + flag.length(), endNumber);

                flag = "inet6 addr: ";
                startNumber = sizeInfo.indexOf(flag);
                endNumber = sizeInfo.indexOf(' ',  startNumber + flag.length());
                this.ipv6 = sizeInfo.substring(startNumber + flag.length(), endNumber);
                System.err.println(this.ip + " " + this.ipv6);
            } catch(Exception e) {
                NBSLoggerFormat.error(e);
            }

            //手机运行内存信息
            long[] memoryInfo = NBSCommonData.getRamInfo(device);
            this.ramSize = (int) (Math.ceil(memoryInfo[0]/1024.0/1024.0) * 1024); // 内存大小
            long availableMemory = memoryInfo[2] > 0 ? memoryInfo[2] : memoryInfo[1];
            this.ramAvailable = availableMemory / 1024.f;

            parseDeviceInfo();

        } catch (Exception e) {
            deviceErrorTypeList.add(NBSDeviceErrorType.GET_DEVICE_INFO_ERROR);
            NBSLoggerFormat.deviceLogError(this.serialNumber, e);
            return;
        }

        this.screenDensity = device.getDensity();
        getScreenSizeInfo();
    }

    @Override
    public JsonObject asJsonObject() {
        return new JsonObject();
    }

    public JsonObject asJsonObject(JsonObject nodeInfo, String appVersion){
        this.nodeInfo = nodeInfo;
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("nodeInfo", nodeInfo);
        jsonObject.add("appVersion", new JsonPrimitive(appVersion));
        jsonObject.add("hardwareInfo", getHardwareInfo());
        jsonObject.add("deviceStatus", getDeviceStatus());
        jsonObject.add("appLists", getAppList());

        return jsonObject;
    }

    public JsonObject getNodeInfo(){
        JsonArray mccArray = new JsonArray();
        mccArray.add(this.mcc);
        JsonObject nodeInfo = new JsonObject();
        nodeInfo.add("udid", new JsonPrimitive(this.udid));
        nodeInfo.add("deviceID", new JsonPrimitive(this.deviceId));
        nodeInfo.add("mcc", mccArray);
        nodeInfo.add("ip", new JsonPrimitive(this.ip));
        nodeInfo.add("ipv6", new JsonPrimitive(this.ipv6));
        nodeInfo.add("appVersion", new JsonPrimitive(this.appVersion));

        return nodeInfo;
    }

    /**
     * 硬件信息，包含设备名、品牌、系统版本、屏幕参数、内存大小等
     */
    private JsonObject getHardwareInfo() {
        JsonObject hardwareInfo = new JsonObject();
        hardwareInfo.add("deviceName", new JsonPrimitive(serialNumber));
        hardwareInfo.add("brand", new JsonPrimitive(brand));
        hardwareInfo.add("osType", new JsonPrimitive(2));
        hardwareInfo.add("osVersion", new JsonPrimitive(this.androidVersion.getApiLevel()));
        hardwareInfo.add("hdModel", new JsonPrimitive(model));
        JsonArray connectIdsArray = new JsonArray();
        connectIdsArray.add(this.networkStatus);
        hardwareInfo.add("connectIDs", connectIdsArray);
        hardwareInfo.add("screenDensity", new JsonPrimitive(screenDensity));
        hardwareInfo.add("screenResolution", new JsonPrimitive(screenWidth + "*" + screenHeight));
        //屏幕尺寸 = 对角线像素数 / 屏幕密度
        double diagonal = Math.sqrt((screenWidth * screenWidth + screenHeight * screenHeight));
        double inch = 6.5;
        if(screenDensity > 0) inch = diagonal / screenDensity;
        hardwareInfo.add("screenSize", new JsonPrimitive(decimalFormat.format(inch)));
        hardwareInfo.add("screenWidth", new JsonPrimitive(screenWidth));
        hardwareInfo.add("screenHeight", new JsonPrimitive(screenHeight));
        hardwareInfo.add("serialNumber", new JsonPrimitive(serialNumber));
        hardwareInfo.add("ramSize", new JsonPrimitive(ramSize));
        hardwareInfo.add("romSize", new JsonPrimitive(romSize));
        hardwareInfo.add("cpuModel", new JsonPrimitive("Qualcomm Technologies,Inc SM8250"));
        hardwareInfo.add("gpuVendor", new JsonPrimitive("Qualcomm"));
        hardwareInfo.add("gpuRenderer", new JsonPrimitive("Adreno 650"));

        return hardwareInfo;
    }

    /**
     * 从设备上读取并解密登录信息
     */
    private void parseDeviceInfo(){
        String commandString = "cat /sdcard/CalveVo/com.calvevo.aibmember/m.data";
        String members = NBSShellCommand.getShellCommandOutput(idevice, commandString);
        String decodeMember = null;
        try {
            decodeMember = NBSDesUtil.decode(brand + "&" + model, "12345678", members);
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
        // 登录文件不存在或解密失败：记为设备信息错误，屏幕参数照常读取
        if (decodeMember == null) {
            deviceErrorTypeList.add(NBSDeviceErrorType.GET_DEVICE_INFO_ERROR);
            return;
        }
        JsonObject jsonObject = new JsonParser().parse(decodeMember).getAsJsonObject();
        JsonObject data = jsonObject.get("data").getAsJsonObject();
        appVersion = data.get("appVersion").getAsString();
        memberId = data.get("memberID").getAsString();
        udid = data.get("udid").getAsString();
        dataType = jsonObject.get("dataType").getAsInt();
        dataVer = jsonObject.get("dataVer").getAsString();
        secLevel = jsonObject.get("secLevel").getAsInt();
    }

    public JsonObject getDeviceStatus() {
        String command;
        String bluetoothResult = "";
        int bluetooth = 0;
        try {
            command = "settings get global bluetooth_on";
            bluetoothResult = NBSShellCommand.getShellCommandOutput(idevice, command);
            bluetooth = Integer.parseInt(bluetoothResult.trim());
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }

        JsonArray mccArray = new JsonArray();
        mccArray.add(this.mcc);
        JsonArray ispArray = new JsonArray();
        ispArray.add("0" + this.mnc);

        JsonObject deviceStatus = new JsonObject();
        deviceStatus.add("mcc", mccArray);
        deviceStatus.add("ispID", ispArray);
        deviceStatus.add("x", new JsonPrimitive(116.33));
        deviceStatus.add("y", new JsonPrimitive(39.58));
        deviceStatus.add("ip", new JsonPrimitive(this.ip));
        deviceStatus.add("ipv6", new JsonPrimitive(this.ipv6));
        deviceStatus.add("bluetoothStatus", new JsonPrimitive(bluetooth));
        deviceStatus.add("mouseStatus", new JsonPrimitive(0));//直接配置鼠标状态为0
        deviceStatus.add("networkStatus", new JsonPrimitive(this.networkStatus));
        deviceStatus.add("currentMnc", new JsonPrimitive("0" + this.mnc));
        deviceStatus.add("power", new JsonPrimitive(this.power));
        deviceStatus.add("ramAvailable", new JsonPrimitive(this.ramAvailable));
        deviceStatus.add("romAvailable", new JsonPrimitive(this.romAvailable));

        return deviceStatus;
    }


    /**
     获取app列表数据
     */
    public JsonArray getAppList() {
        JsonArray appLists = nbsAgentManager.getAppManager().getAppInfos(true);
        JsonArray array = new JsonArray();
        for (JsonElement element : appLists) {
            JsonObject jsonObject = element.getAsJsonObject();
            JsonObject jObject = new JsonObject();
            jObject.add("packageName", new JsonPrimitive(jsonObject.get("packageName").getAsString()));
            jObject.add("versionCode", new JsonPrimitive(jsonObject.get("versionCode").getAsNumber()));
            jObject.add("versionName", new JsonPrimitive(jsonObject.get("versionName").getAsString()));
            jObject.add("appName", new JsonPrimitive(jsonObject.get("appName").getAsString()));

            array.add(jObject);
        }
        System.err.println("app array is: " + array);
        return array;
    }

    private int networkStatus = 1;
    private int mcc = 0;
    private int mnc = 0;
    private int power = 100;
    private int ramSize =  4096;
    private float ramAvailable = 0;
    private int romSize = 64;
    private String currentTaskId = "";
    private float romAvailable = 0;

    public boolean updateDeviceInfo() {
        boolean  changed = false;
        try {
            if (this.nbsAgentManager == null) {
                return false;
            }
            String info = this.nbsAgentManager.getDeviceInfo();
            if (null == info) {
                return false;
            }
            JsonParser jp = new JsonParser();
            JsonObject json = jp.parse(info).getAsJsonObject();
            // 更新网络状态
            int newNetworkStatus = json.get("networkStatus").getAsInt();
            // 更新MCC
            int newMcc = json.get("mcc").getAsInt();
            // 更新MNC
            int newMnc = json.get("mnc").getAsInt();
            // 更新电量信息
            int newPower = json.get("power").getAsInt();
            // 更新可用的RAM
            float newRamAvailable = json.get("ramAvailable").getAsFloat();
            // 更新可用的ROM
            float newRomAvailable = json.get("romAvailable").getAsFloat();
            // 更新RamSize
            int newRamSize = json.get("ramSize").getAsInt();
            // 更新RomSize
            int newRomSize = json.get("romSize").getAsInt();

            changed = this.networkStatus != newNetworkStatus ||
                    this.mcc != newMcc ||
                    this.mnc != newMnc ||
                    this.power != newPower ||
                    this.ramAvailable != newRamAvailable ||
                    this.romAvailable != newRomAvailable ||
                    this.ramSize != newRamSize ||
                    this.romSize != newRomSize;
            this.networkStatus = newNetworkStatus;
            this.mcc = newMcc;
            this.mnc = newMnc;
            this.power = newPower;
            this.ramAvailable = newRamAvailable;
            this.romAvailable = newRomAvailable;
            this.ramSize = newRamSize;
            this.romSize = newRomSize;

        } catch (Exception e) {
            System.err.println(e);
            NBSLoggerFormat.deviceLogError(this.serialNumber, e);
        }
        return changed;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public IDevice getIdevice() {
        return this.idevice;
    }

    public AndroidVersion getAndroidVersion() {
        return this.androidVersion;
    }

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public NBSScreenTouchEntity getNbsScreenTouchEntity() {
        return nbsScreenTouchEntity;
    }

    public void setNbsScreenTouchEntity(NBSScreenTouchEntity nbsScreenTouchEntity) {
        this.nbsScreenTouchEntity = nbsScreenTouchEntity;
    }

    public Boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(Boolean isRunning) {
        this.isRunning = isRunning;
    }

    public int getVirtualScreenWidth() {
        return virtualScreenWidth;
    }

    public void setVirtualScreenWidth(int virtualScreenWidth) {
        this.virtualScreenWidth = virtualScreenWidth;
    }

    public int getVirtualScreenHeight() {
        return virtualScreenHeight;
    }

    public void setVirtualScreenHeight(int virtualScreenHeight) {
        this.virtualScreenHeight = virtualScreenHeight;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String[] getResolutions() {
        return resolutions;
    }

    public String getModel() {
        return model;
    }

    public String getCpuAbi() {
        return cpuAbi;
    }

    public void resetRotation() {
        NBSLoggerFormat.deviceLogInfo(this.serialNumber, "reset rotation to -1");
        this.rotation = -1;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * 获得一个设备的唯一的通信器(用于和手机设备进行socket链接)
     *
     * @return NBSAgentManager
     */
    public NBSAgentManager getControllerAgentManagerInstance() {
        synchronized (controllerAgentLocker) {
            if (null != nbsAgentManager) {
                return nbsAgentManager;
            } else {
                nbsAgentManager = new NBSAgentManager(this);
                return nbsAgentManager;
            }
        }
    }
    private static final int MAX_DEFAULT_VIRTUALWIDTH = 450;
    private static final int MAX_DEFAULT_VIRTUALHEIGHT = 800;
    /**
     * 获取设备的屏幕分辨率
     */
    private void getScreenSizeInfo() {
        try {
            int width = 0, height = 0;

            RawImage rawImage = null;
            try{
                rawImage = this.idevice.getScreenshot();
            } catch (Exception e){
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
            if (null != rawImage) {
                width = rawImage.width;
                height = rawImage.height;

                // 宽度为0时最多重试5次截屏
                for(int  i = 0; width == 0 && i < 5; ++i) {
                    try{
                        rawImage = this.idevice.getScreenshot();
                    } catch (Exception e){
                        NBSLoggerFormat.deviceLogError(serialNumber, e);
                    }
                    if (null != rawImage) {
                        width = rawImage.width;
                        height = rawImage.height;
                    }
                }
            } else {
                int[] screenSizevalue = NBSAndroidDeviceUtil.getScreenSizeByCommand(this.serialNumber);
                width = screenSizevalue[0];
                height = screenSizevalue[1];
                if (width == 0 || height == 0) {
                    deviceErrorTypeList.add(NBSDeviceErrorType.GET_SCREEN_SIZE_ERROR);
                    NBSLoggerFormat.deviceLogError(this.serialNumber, "fail to get the screen size of device");
                    return;
                }
            }

            // 保证宽度不大于高度
            if (width > height) {
                width = height + width;
                height = width - height;
                width -= height;
            }
            this.screenWidth = width;
            this.screenHeight = height;

            int virtualWidth = width / 2;
            int virtualHeight = height / 2;

            if(virtualWidth > MAX_DEFAULT_VIRTUALWIDTH){
                virtualWidth = MAX_DEFAULT_VIRTUALWIDTH;
                virtualHeight = MAX_DEFAULT_VIRTUALHEIGHT;
            }

            this.virtualScreenWidth = virtualWidth;
            this.virtualScreenHeight = virtualHeight;

            this.resolutions = new String[]{String.format("%dx%d", width / 4, height / 4), String.format("%dx%d", virtualWidth, virtualHeight),
                    String.format("%dx%d", width, height), String.format("%dx%d", width * 2, height * 2),
                    String.format("%dx%d", width * 4, height *4)};
        } catch (Exception e) {
            String message = String.format("serialNumber: %s cannot get screensizeinfo: %s", this.serialNumber,e.getStackTrace());
            NBSLoggerFormat.deviceLogError(this.serialNumber, message);
            NBSLoggerFormat.deviceLogError(this.serialNumber, e);
            this.deviceErrorTypeList.add(NBSDeviceErrorType.GET_SCREEN_SIZE_ERROR);
        }
    }
    /**
     * 设备是否处于充电模式
     * @return true or false
     */
    public boolean isBatteryInChargeMode(){
        String output = "";
        String serialNumber = this.idevice.getSerialNumber();
        String command = String.format("adb -s %s shell dumpsys battery", serialNumber);
        try{
            output = NBSShellCommand.getCommandOutput(command);
        } catch (Exception e){
            NBSLoggerFormat.deviceLogError(serialNumber, e);
        }

        if (output != null && !output.isEmpty() && (output.contains("status: 2") || output.contains("status: 5"))) {
           return true;
      }
      return false;
    }

    /**
     * 重置电池状态
     */
    public void resetBatteryState(){
        if(null != this.idevice && this.idevice.isOnline()){
            String serialNumber = this.idevice.getSerialNumber();
            String command = "";
            try{
                command = String.format("adb -s %s shell dumpsys battery reset", serialNumber);
                NBSShellCommand.getCommandOutput(command);
            }  catch (Exception e){
                NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
        } else {
            NBSLoggerFormat.deviceLogError(this.serialNumber, "device is null or offline");
        }
    }

    /**
     * 设备初始化过程有错误出现则返回true
     * @return true or false
     */
    public boolean hasError() {
        return !this.deviceErrorTypeList.isEmpty();
    }

    /**
     * 添加错误项
     */
    public void addError(NBSDeviceErrorType deviceErrorType){
        if(!deviceErrorTypeList.contains(deviceErrorType)){
            deviceErrorTypeList.add(deviceErrorType);
        }
    }

    /*返回错误信息*/
    public JsonArray getErrorJsonArray(){
        JsonArray jsonArray = new JsonArray();
        try {
            for(NBSDeviceErrorType deviceErrorType : this.deviceErrorTypeList){
                jsonArray.add(deviceErrorType.getNumber());
            }
        }catch (Exception e){
            NBSLoggerFormat.deviceLogError(this.serialNumber, e);
        }
        return jsonArray;
    }

    public String getUdid() {
        return udid;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDataVer() {
        return dataVer;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getSecLevel() {
        return secLevel;
    }

    public int getNetworkStatus() {
        return networkStatus;
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setCurrentTaskId(String currentTaskId) {
        this.currentTaskId = currentTaskId;
    }
}
