/*
 * Holds one activity load measurement and turns it into JSON through the asJsonObject override of
 * NBSHarvestableObject. Only the three timestamps ts1, ts2 and ts3 are written into the JSON.
 * deltaTime, loadTime and activityName stay on the object.
 */
package com.calvevo.controller.monitor.interation.activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

public class NBSActivityLoadData extends NBSHarvestableObject {

    public long deltaTime = 0; // 距任务开始执行的时间差
    public int loadTime = 0;
    public String activityName = "";

    public long ts1 = 0;
    public long ts2 = 0;
    public long ts3 = 0;

    @Override
    public JsonObject asJsonObject() {
        JsonObject activityLoadObj = new JsonObject();

        activityLoadObj.add("ts1", new JsonPrimitive(ts1));
        activityLoadObj.add("ts2", new JsonPrimitive(ts2));
        activityLoadObj.add("ts3", new JsonPrimitive(ts3));

        return activityLoadObj;
    }
}
