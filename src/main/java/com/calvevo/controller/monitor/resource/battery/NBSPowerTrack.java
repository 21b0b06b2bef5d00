/*
 * Samples one device's battery over adb and turns each sample into a power record. trackData runs
 * dumpsys batterystats (filtered to the package when one is given) and dumpsys battery, derives
 * capacity, temperature, level and voltage, and passes a JSON object to NBSMonitorTrack under
 * NBSType.POWER. parsePowerData reads such an object back into an NBSPowerData, and checkData
 * clamps it against running maxima kept on this instance. oldLevel and oldVoltage likewise carry
 * the last nonzero readings from one trackData call to the next.
 */
package com.calvevo.controller.monitor.resource.battery;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.agent.NBSAgentManager;
import com.calvevo.controller.monitor.collection.NBSMonitorTrack;
import com.calvevo.controller.monitor.collection.NBSType;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSNumericUtil;
import com.calvevo.controller.util.NBSShellCommand;

public class NBSPowerTrack {
    private static final int MAX_ERROR_COUNT = 5;
    private final Object SET_BATTERY_UNCHARGED_LOCKER = new Object();
    private String resetBatteryStats = "";

	private String taskId = null;
	private NBSDeviceEntity deviceEntity = null;
	private String serialNumber = null;
	private String packageName = null;
	/**
	 * Countdown from 5 to 1 that getBatteryOutput uses to run dumpsys battery only when it is at
	 * 5.
	 */
	private int getTemperatureCount = 5;
	/**
	 * Raised when batterystats output lacks the estimated-power header and reset when it has it;
	 * trackData stops querying once it exceeds MAX_ERROR_COUNT.
	 */
	private int errorCount = 0;
	private NBSAgentManager agentManager = null;
	private float currentTotalDrain = 0.0f;
	private float currentCapacity = 0.0f;
	private float currentScreenDrain = 0.0f;
	private float currentWifiDrain = 0.0f;
	private float currentBluetoothDrain = 0.0f;
	private float currentTemperature = 0.0f;
	private float currentGps = 0.0f;

	private JsonParser jsonParser = new JsonParser();

	public NBSPowerTrack(String taskId, NBSDeviceEntity deviceEntity, NBSAgentManager agentManager, String packageName) {
		this.taskId = taskId;
		this.deviceEntity = deviceEntity;
		this.serialNumber = deviceEntity.getSerialNumber();
		this.agentManager = agentManager;
		this.packageName = packageName;
	}
	/**
	 * Last nonzero level and voltage, used when the current battery output gives 0 or is empty.
	 */
	float oldLevel = 0.0f;
	float oldVoltage = 0.0f;
	/**
	 * Returns the rest of the "Uid <uid>: " line, trimmed, or "" if the uid or a following newline
	 * is absent; e.g. "Uid 10123: 45.2 (cpu=1)\n" gives "45.2 (cpu=1)".
	 */
	private String getBatteryUse(String uid, String estimatedString)
	{
		String stringContainsUid = String.format("Uid %s: ", uid);
		int index = estimatedString.indexOf(stringContainsUid);
		if (index > -1) {
			int newlineIndex = estimatedString.indexOf('\n', index);
			if (newlineIndex > -1) {
				return estimatedString.substring(index+stringContainsUid.length(), newlineIndex).trim();
			}
		}
		return "";
	}
	/**
	 * Expects the voltage, timestamp, level, capacity and temperature keys that trackData writes;
	 * checkData then replaces a capacity or temperature lower than any seen before with the
	 * maximum so far.
	 */
	public NBSPowerData parsePowerData(JsonObject jsonObject)
	{
		NBSPowerData powerData = new NBSPowerData();
		NBSAppPowerConsumed data = new NBSAppPowerConsumed();
        data.voltage = jsonObject.get("voltage").getAsFloat();
        data.timestamp = jsonObject.get("timestamp").getAsLong();
        data.level = jsonObject.get("level").getAsFloat();
        data.capacity = jsonObject.get("capacity").getAsFloat();
        data.temperature = jsonObject.get("temperature").getAsFloat();
		checkData(data);
		powerData.appPowerConsumed = data;
		return powerData;
	}
	/**
	 * Reads the number after "Screen: " up to the next space, or to the line end if no space
	 * follows; a parse failure is logged and gives 0.
	 */
	private float getScreen(String estimatedString)
	{
		String screenTag = "Screen: ";
		int index = estimatedString.indexOf(screenTag);
		if (index > -1) {
			int endIndex = estimatedString.indexOf(' ', index + screenTag.length());
			if (endIndex == -1) {
				endIndex = estimatedString.indexOf("\n", index);
			}
			if (endIndex > -1) {
				String screenString = estimatedString.substring(index + screenTag.length(), endIndex);
				float screen = 0;
				try {
					screen = Float.parseFloat(screenString);
				} catch (Exception e) {
					String message = String.format("parse screen data error, screenString: %s" , screenString);
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
				}
				return screen;
			}
		}
		return 0;
	}

	/**
	 * Same scan as getScreen, but drops any " (" suffix; a non-numeric value throws from
	 * parseStringValue and is left to the caller's catch.
	 */
	private float getValue(String tag, String estimatedString)
	{
		int index = estimatedString.indexOf(tag);
		if (index > -1) {
			int endIndex = estimatedString.indexOf(' ', index + tag.length());
			if (endIndex == -1) {
				endIndex = estimatedString.indexOf("\n", index);
			}
			if (endIndex > -1) {
				String valueString = estimatedString.substring(index + tag.length(), endIndex).trim();
				return parseStringValue(valueString);
			}
		}
		return 0;
	}

	/**
	 * The value ends at the first space after "gps="; with no space at all, or on a parse failure,
	 * 0 is returned.
	 */
	private float getGps(String estimatedString)
	{
		String tag = "gps=";
		int gpsIndex = estimatedString.indexOf(tag);
		if (gpsIndex > -1)
		{
			int spaceIndex = estimatedString.indexOf(' ', gpsIndex);
			if (spaceIndex > -1)
			{
				String gpsString = estimatedString.substring(gpsIndex + tag.length(), spaceIndex).trim();
				try {
					return Float.parseFloat(gpsString);
				} catch (Exception e) {
					String message = String.format("parse gps data error, gpsString: %s", gpsString);
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, message);
				}
			}
		}
		return 0;
	}
	/**
	 * Null or empty input parses as 0; "12.5 (x)" is cut at " (" and gives 12.5.
	 */
	private Float parseStringValue(String string) {
		String value = "0";
		if (string == null || string.isEmpty())
		{

		} else {
			int index = string.indexOf(" (");
			if (0 > index)
			{
				value = string.trim();
			} else {
				value = string.substring(0, index).trim();
			}
		}
		return Float.parseFloat(value);
	}
	/**
	 * Keeps the leading number of a batteryUse string, so "45.2 (cpu=1)" gives "45.2" and "" gives
	 * "0".
	 */
	private String parseTotalDrain(String batteryUse) {
		String total = "0";
		if (batteryUse == null || batteryUse.isEmpty())
		{

		} else {
			String totalDrain = "";
			int index = batteryUse.indexOf(" (");
			if (0 > index)
			{
				total = batteryUse;
			} else {
				total = batteryUse.substring(0, index);
			}
		}
		return total;
	}
	/**
	 * Fills data from the text after the "Estimated power use (mAh):" header; without the header,
	 * data is left unchanged and errorCount grows.
	 */
	private void parseBatteryStatsOutput(NBSAppPowerConsumed data, String batteryStatsOutput, String uid, int voltage, long current, long timestamp) {
		String estimatedSeparate = "Estimated power use (mAh):";
		int estimatedIndex = batteryStatsOutput.indexOf(estimatedSeparate);
		if (0 > estimatedIndex)
		{
			errorCount++;
			return;
		}
		errorCount = 0;
		// Drops the final character of the output, then the header itself, before trimming.
		String estimatedString = batteryStatsOutput.substring(estimatedIndex, batteryStatsOutput.length() - 1).replace(estimatedSeparate, "").trim();
		// Fields are set in order, so an exception partway leaves earlier fields filled and later
		// ones at their defaults.
		try {
			data.uid = uid;
			data.timestamp = timestamp;
			data.batteryUse = getBatteryUse(data.uid, estimatedString);
			data.capacity = getCapacity(estimatedString);
			data.screenDrain = getScreen(estimatedString);


			data.wifiDrain = getValue("Wifi: ", estimatedString);
			data.bluetoothDrain = getValue("Bluetooth: ", estimatedString);

			data.totalDrain = Float.parseFloat(parseTotalDrain(data.batteryUse));

			data.gps = getGps(estimatedString);
			data.voltage = voltage;
			data.current = current;
		} catch (Exception e) {//有可能获取信息有误
			NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
		}
	}

	/**
	 * Runs dumpsys battery only when the countdown is at 5, so of five calls one queries the
	 * device and the other four return "". An empty command result returns before the countdown
	 * moves, so the next call tries again.
	 */
	private String getBatteryOutput() {
		String batteryOutput = "";
		if (getTemperatureCount == 5)
		{
			String command = String.format("adb -s %s shell dumpsys battery", serialNumber);
			batteryOutput = NBSShellCommand.getCommandOutput(command);
			if (null == batteryOutput || batteryOutput.isEmpty())
			{
				batteryOutput = "";
				return "";
			}
		}
		getTemperatureCount--;
		if (getTemperatureCount <= 0)
		{
			getTemperatureCount = 5;
		}
		return batteryOutput;
	}

	/**
	 * Hands the reset to the device entity; no sampling state on this instance is cleared.
	 */
	public void stop() {
		deviceEntity.resetBatteryState();
	}
	/**
	 * Takes the text between "Capacity: " and the next comma, e.g. "Capacity: 3000, ..." gives
	 * 3000; no tag, no comma or a parse failure gives 0.
	 */
	private float getCapacity(String estimatedString)
	{
		if (estimatedString.isEmpty())
		{
			return 0.0f;
		}
		String capacityTag = "Capacity: ";
		int index = estimatedString.indexOf(capacityTag);
		if (index > -1) {
			int commaIndex = estimatedString.indexOf(',', index);
			if (commaIndex < 0) {
				return 0;
			}
			String capacityString = estimatedString.substring(index + capacityTag.length(), commaIndex);
			float capacity = 0;
			try {
				capacity = Float.parseFloat(capacityString);
			} catch (Exception e) {
				NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, e);
			}
			return capacity;
		}
		return 0;
	}
	/**
	 * Parses the integer after tag up to the line end; a missing tag gives 0, while a non-integer
	 * value throws NumberFormatException to the caller.
	 */
	public static int getBatteryValue(String batteryOutput, String tag)
    {
        int index = batteryOutput.indexOf(tag);
        int value = 0;
        if (0 < index)
        {
            int separatorIndex = batteryOutput.indexOf('\n', index);
            if (0 > separatorIndex)
            {
                separatorIndex = batteryOutput.indexOf("\r\n", index);
            }
            if (0 <= separatorIndex)
            {
                String substring = batteryOutput.substring(index + tag.length(), separatorIndex).trim();
                value = Integer.parseInt(substring);
            }
        }
        return value;
    }

    /**
     * Reads the batterystats and battery output and records one power sample.
     */
    public void trackData(long timestamp)
	{
		if (null == this.resetBatteryStats || this.resetBatteryStats.equals(""))
		{
			synchronized (this.SET_BATTERY_UNCHARGED_LOCKER) {
			}
		}

		String batteryStatsOutput = "";
		// Once errorCount exceeds MAX_ERROR_COUNT the output stays "" and capacity below comes out
		// 0.
		if (MAX_ERROR_COUNT >= errorCount)
		{
			String command = "";
			if (null != packageName && !packageName.equals(""))
			{
				command = String.format("adb -s %s shell dumpsys batterystats %s", serialNumber, packageName);
			} else {
				command = String.format("adb -s %s shell dumpsys batterystats", serialNumber);
			}
			// Bounded by a 1000 ms timeout so a stalled adb call cannot hold up sampling.
			batteryStatsOutput = NBSShellCommand.getCommandOutputWithTimeout(command, 1000L);
		}
		// Empty on four of every five calls, in which case temperature stays 0 and level and
		// voltage fall back to the stored values.
		String battery = getBatteryOutput();
        float capacity = getCapacity(batteryStatsOutput);
        float temperature = 0.0f;
        float level = 0.0f;
        float voltage = 0.0f;
		if (null != battery && !battery.isEmpty())
        {
            int temp = getBatteryValue(battery, "temperature:");
            // The raw value is in tenths of a degree: 285 becomes 28.5.
            temperature = (float) NBSNumericUtil.round(temp / 10.0, 1);
            level = getBatteryValue(battery, "level:");
            if (level != 0){
                oldLevel = level;
            }
            voltage = getBatteryValue(battery, "  voltage:");//两个空格：跳过 "Max charging voltage:" 行
            if (voltage != 0){
                oldVoltage = voltage;
            }
        }

        if (level == 0){
            level = oldLevel;
        }
        JsonObject dprops = new JsonObject();
        dprops.add("voltage", new JsonPrimitive(voltage == 0 ? oldVoltage : voltage));
        // Level is stored as charge rather than percent: capacity 3000 at level 80 gives 3000 * 80
        // / 100 = 2400; a level of 0 with no earlier reading gives 0.
        dprops.add("level", new JsonPrimitive(level > 0?(capacity * level / 100):0.0f));
        dprops.add("temperature", new JsonPrimitive(temperature));
        dprops.add("timestamp", new JsonPrimitive(timestamp));
        dprops.add("capacity", new JsonPrimitive(capacity));
        NBSMonitorTrack.addRawData(serialNumber, NBSType.POWER, dprops);
	}

	/**
	 * Keeps capacity and temperature from dropping below the highest values seen so far.
	 */
	private void checkData(NBSAppPowerConsumed data)
	{
		// A sample only raises the maxima, so once 3000 has been seen, a later 0 from a failed
		// read is replaced by 3000.
		if (data.capacity > this.currentCapacity)
		{
			this.currentCapacity = data.capacity;
		} else {
			data.capacity = this.currentCapacity;
		}
		if (data.temperature > this.currentTemperature)
		{
			this.currentTemperature = data.temperature;
		} else {
			data.temperature = this.currentTemperature;
		}
	}
}
