/*
 * Converts sampled memory figures into the JSON array sent for charting. Each sample's fields are
 * divided by 1024 and rounded to two decimals in place, then emitted as a {ts, val} object holding
 * the timestamp and total PSS. A single static flag decides which builder asJsonObject uses for
 * every later call; NBSMemoryTrack sets it when a dump had an App Summary section.
 */
package com.calvevo.controller.monitor.resource.memory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.util.NBSNumericUtil;

import java.util.List;

/**
 * Memory data
 */
public class NBSMemoryData extends NBSHarvestableObject {
    /**
     *  Memory data ratio
     */
    private static final int proportion = 1024;
    /** 
     * This field determines the number of decimal places to round to or down to.
     */
    private static final int decimalCount = 2;
    /**
     * Shared by all instances and never reset here, so once any sample sets it, every later call
     * to asJsonObject takes the getASData path.
     */
    private static boolean hasAppSummary = false;
    public long timestamp = 0;
    public double totalPss = 0;
    public double javaHeap = 0;
    public double nativeHeapAS = 0;
    public double graphics = 0;
    public double nativeHeap = 0;
    public double dalvikHeap = 0;
    public double dalvikOther = 0;
    
    public static JsonArray asJsonObject(List<NBSMemoryData> collection) {
        if (hasAppSummary) {
            return getASData(collection);
        } else {
            return getNonASData(collection);
        }
    }
    
    /**
     * Each element is changed in place by convertDataUnitToMB, so serializing the same list a
     * second time divides its values by 1024 again.
     */
    public static JsonArray getASData(List<NBSMemoryData> collection) {
        JsonArray array = new JsonArray();
        int size = collection.size();
        for (int i = 0; i < size; ++i) {
            NBSMemoryData data = collection.get(i);
            convertDataUnitToMB(data);
            JsonObject object = new JsonObject();
            object.add("ts", new JsonPrimitive(data.timestamp));
            object.add("val", new JsonPrimitive(data.totalPss));
            array.add(object);
        }
        
        return array;
    }
    
    /**
     * Emits the same ts and totalPss pair as getASData and also rescales the list in place.
     */
    public static JsonArray getNonASData(List<NBSMemoryData> collection) {
        JsonArray array = new JsonArray();
        int size = collection.size();
        for (int i = 0; i < size; ++i) {
            NBSMemoryData data = collection.get(i);
            convertDataUnitToMB(data);
            JsonObject object = new JsonObject();
            object.add("ts", new JsonPrimitive(data.timestamp));
            object.add("val", new JsonPrimitive(data.totalPss));
            array.add(object);
        }
        
        return array;
    }
    
    /**
     * Example: a totalPss of 153600 from dumpsys, which reports kB, becomes 153600 / 1024 = 150.0,
     * and zero stays zero. The result is rounded by NBSNumericUtil to decimalCount places.
     */
    private static void convertDataUnitToMB(NBSMemoryData data) {
        data.totalPss = NBSNumericUtil.round((data.totalPss/proportion), decimalCount);
        data.javaHeap = NBSNumericUtil.round((data.javaHeap/proportion), decimalCount);
        data.nativeHeapAS = NBSNumericUtil.round((data.nativeHeapAS/proportion), decimalCount);
        data.graphics = NBSNumericUtil.round((data.graphics/proportion), decimalCount);
        data.nativeHeap = NBSNumericUtil.round((data.nativeHeap/proportion), decimalCount);
        data.dalvikHeap = NBSNumericUtil.round((data.dalvikHeap/proportion), decimalCount);
        data.dalvikOther = NBSNumericUtil.round((data.dalvikOther/proportion), decimalCount);
    }
    
    /**
     * Package-private, so classes in this package such as NBSMemoryTrack can call it. It changes
     * the static flag for all instances, not just this one.
     */
    void setHasAppSummary() {
        hasAppSummary = true;
    }

}
