/*
 * Converts a list of power samples into a Gson JSON array with one object per sample, holding its
 * timestamp, level, capacity (as "scale"), a status of 0, voltage and temperature, in list order.
 */
package com.calvevo.controller.monitor.resource.battery;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

import java.util.List;

public class NBSPowerData extends NBSHarvestableObject {
    public NBSAppPowerConsumed appPowerConsumed = null;
    public NBSPowerData() {
    }

    public static JsonArray asJsonObject(List<NBSPowerData> batteriesData) {
        JsonArray batteries = new JsonArray();
        int length = batteriesData.size();
        for (int i=0;i<length;i++) {
            // Each element must have appPowerConsumed set, as parsePowerData does; a null value
            // here fails on the first field read.
            NBSPowerData metricData = batteriesData.get(i);
            NBSAppPowerConsumed bat = metricData.appPowerConsumed;
            JsonObject battery = new JsonObject();
            battery.add("ts", new JsonPrimitive(bat.timestamp));
            battery.add("level", new JsonPrimitive(bat.level));
            battery.add("scale", new JsonPrimitive(bat.capacity));
            // No status field exists on the sample, so the constant 0 is written for every entry.
            battery.add("status", new JsonPrimitive(0));
            battery.add("voltage", new JsonPrimitive(bat.voltage));
            battery.add("temperature", new JsonPrimitive(bat.temperature));
            batteries.add(battery);
        }

        return batteries;
    }
}
