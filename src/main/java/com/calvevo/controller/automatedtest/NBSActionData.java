package com.calvevo.controller.automatedtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

public class NBSActionData extends NBSHarvestableObject {
    public String testSuite = "";//测试集
    public String testCase = "";//测试用例
    public String description = "";
    public boolean status = false;
    public long deltaTime = 0;//相对任务开始的时间（毫秒）
    public NBSActionType actionType;
    public long duration = 0;
    private JsonArray coordinates = new JsonArray();

    //解析坐标数组 [[x,y],...]
    public void parseCoordinateArray(JsonArray coordinateArray) {
        coordinates = new JsonArray();
        for (JsonElement element : coordinateArray) {
            JsonArray coordinate = element.getAsJsonArray();
            JsonObject point = new JsonObject();
            point.add("x", new JsonPrimitive(coordinate.get(0).getAsInt()));
            point.add("y", new JsonPrimitive(coordinate.get(1).getAsInt()));
            coordinates.add(point);
        }
    }

    @Override
    public JsonObject asJsonObject() {
        JsonObject object = new JsonObject();
        object.add("testSuite", new JsonPrimitive(this.testSuite));
        object.add("testCase", new JsonPrimitive(this.testCase));
        object.add("description", new JsonPrimitive(this.description));
        object.add("status", new JsonPrimitive(this.status));
        object.add("deltaTime", new JsonPrimitive(this.deltaTime));
        object.add("actionType", new JsonPrimitive(this.actionType == null ? "" : this.actionType.name()));
        object.add("duration", new JsonPrimitive(this.duration));
        object.add("coordinates", this.coordinates);
        return object;
    }
}
