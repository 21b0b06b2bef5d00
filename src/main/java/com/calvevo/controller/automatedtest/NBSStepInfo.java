/*
 * Holds one test step's index, serial number, title, state, two long values, image names and
 * assertion list, and writes them out as one JSON object through asJsonObject.
 */
package com.calvevo.controller.automatedtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

public class NBSStepInfo extends NBSHarvestableObject {
    private int stepIndex = 0;
    /**
     * -1 marks an unset value; asJsonObject writes any negative value as 0, so the default -1
     * becomes 0.
     */
    private int serialNo = -1;
    private String title = "";
    private int state = 0;
    /**
     * Both start at 0 and are written out unchanged.
     */
    private long ts1 = 0L;
    private long ts2 = 0L;
    private JsonArray imageNames = new JsonArray();
    private JsonArray assertList = new JsonArray();

    @Override
    public JsonObject asJsonObject() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("stepIndex", new JsonPrimitive(stepIndex));
        jsonObject.add("serialNo", new JsonPrimitive(serialNo >= 0 ? serialNo : 0));
        jsonObject.add("title", new JsonPrimitive(title));
        jsonObject.add("state", new JsonPrimitive(state));
        jsonObject.add("ts1", new JsonPrimitive(ts1));
        jsonObject.add("ts2", new JsonPrimitive(ts2));
        jsonObject.add("imageNames", imageNames);
        jsonObject.add("assertList", assertList);
        return jsonObject;
    }

    public int getStepIndex() {
        return stepIndex;
    }

    public void setStepIndex(int stepIndex) {
        this.stepIndex = stepIndex;
    }

    public int getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(int serialNo) {
        this.serialNo = serialNo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getTs1() {
        return ts1;
    }

    public void setTs1(long ts1) {
        this.ts1 = ts1;
    }

    public long getTs2() {
        return ts2;
    }

    public void setTs2(long ts2) {
        this.ts2 = ts2;
    }

    public JsonArray getImageNames() {
        return imageNames;
    }

    public void setImageNames(JsonArray imageNames) {
        this.imageNames = imageNames;
    }

    public JsonArray getAssertList() {
        return assertList;
    }

    public void setAssertList(JsonArray assertList) {
        this.assertList = assertList;
    }
}
