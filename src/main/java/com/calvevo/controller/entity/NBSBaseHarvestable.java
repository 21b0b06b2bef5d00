package com.calvevo.controller.entity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * 采集数据的基类，默认按字段转换为JSON
 */
public class NBSBaseHarvestable implements NBSHarvestable {
    private static final Gson GSON = new Gson();
    protected final transient NBSHarvestableType type;

    public NBSBaseHarvestable(NBSHarvestableType type) {
        this.type = type;
    }

    public JsonObject asJsonObject() {
        return GSON.toJsonTree(this).getAsJsonObject();
    }

    public JsonArray asJsonArray() {
        JsonArray jsonArray = new JsonArray();
        jsonArray.add(asJsonObject());
        return jsonArray;
    }
}
