/*
 * Holds one smoothness sample: timestamp, frame rate, smoothness score and skipped frames.
 * asJsonObject turns a list of samples into one JSON object that holds two matching arrays, one
 * for frame rate and one for skipped frames.
 */
package com.calvevo.controller.monitor.resource.smoothness;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

import java.util.List;

/**
 * 流畅度数据
 */
public class NBSSmoothnessData extends NBSHarvestableObject {
    private long timestamp = 0;
    /**
     * 每秒刷新的 frames
     */
    private int frameRate = 0;
    /**
     * 流畅度
     */
    private int smoothness = 0;
    /**
     * 卡顿的 frames
     */
    private int skippedFrames = 0;

    /**
     * NBSSmoothnessTrack builds these with skippedFrames clamped to 0..60 and smoothness set to 60
     * minus that count.
     */
    public NBSSmoothnessData(long timestamp, int frameRate, int smoothness, int skippedFrames) {
        this.timestamp = timestamp;
        this.frameRate = frameRate;
        this.smoothness = smoothness;
        this.skippedFrames = skippedFrames;
    }

    /**
     * 获取流畅度数据
     */
    public static JsonObject asJsonObject(List<NBSSmoothnessData> dataList) {
        // The two arrays are filled in step, so entry i of each comes from dataList.get(i),
        // written as {"ts": timestamp, "val": value}; an empty list yields two empty arrays.
        JsonArray frameRateArray = new JsonArray();
        JsonArray skippedFramesArray = new JsonArray();

        int dataCount = dataList.size();
        for (int index = 0; index < dataCount; index++) {
            NBSSmoothnessData smoothnessData = dataList.get(index);

            JsonObject fpsObject = new JsonObject();
            fpsObject.add("ts", new JsonPrimitive(smoothnessData.timestamp));
            fpsObject.add("val", new JsonPrimitive(smoothnessData.frameRate));

            JsonObject jankObject = new JsonObject();
            jankObject.add("ts", new JsonPrimitive(smoothnessData.timestamp));
            jankObject.add("val", new JsonPrimitive(smoothnessData.skippedFrames));

            frameRateArray.add(fpsObject);
            skippedFramesArray.add(jankObject);
        }

        // The result has the shape {"frameRate": [...], "jank": [...]}; the smoothness field is
        // not written out.
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("frameRate", frameRateArray);
        jsonObject.add("jank", skippedFramesArray);

        return jsonObject;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
