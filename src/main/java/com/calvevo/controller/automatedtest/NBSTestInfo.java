/*
 * Groups action results by test case and counts passes and failures for each case. One instance
 * serves as the container: addActionData creates or updates a child NBSTestInfo per test case in
 * testInfoMap. asJsonArray outputs only those children.
 */
package com.calvevo.controller.automatedtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class NBSTestInfo extends NBSHarvestableObject {
    public String testSuite="";//测试集
    public String testCase="";//测试用例
    public long startDeltaTime=0;
    public long endDeltaTime=0;
    public int passCount=0;
    public int failCount=0;
    private JsonArray actionArray =new JsonArray();

    /**
     * Keyed by testCase; the skip-list map keeps keys in sorted string order, which sets the order
     * of asJsonArray's output.
     */
    private NavigableMap<String,NBSTestInfo > testInfoMap = new ConcurrentSkipListMap<>();


    @Override
    public JsonObject asJsonObject() {
        JsonObject object = new JsonObject();
        object.add("testSuite", new JsonPrimitive(this.testSuite));
        object.add("testCase", new JsonPrimitive(this.testCase));
        object.add("startDeltaTime", new JsonPrimitive(this.startDeltaTime));
        object.add("endDeltaTime", new JsonPrimitive(this.endDeltaTime));
        object.add("passCount", new JsonPrimitive(this.passCount));
        object.add("failCount", new JsonPrimitive(this.failCount));
        object.add("actionArray", this.actionArray);
        return object;
    }

    //按测试用例归并动作数据并统计通过/失败次数
    public void addActionData(NBSActionData actionData){
        String key=actionData.testCase;
        JsonObject actionDataObject=actionData.asJsonObject();
        // A true status counts as one pass, a false one as one fail; for example, actions true,
        // false, true give passCount 2 and failCount 1.
        int pass=actionData.status?1:0;
        int fail=1-pass;
        if(testInfoMap.containsKey(key)){
            NBSTestInfo testInfo=testInfoMap.get(key);
            testInfo.passCount+=pass;
            testInfo.failCount+=fail;
            // The end time is overwritten by the latest added action rather than kept as a
            // maximum, while startDeltaTime keeps the first action's value; for example, deltaTime
            // 300 with duration 50 gives 350.
            testInfo.endDeltaTime=actionData.deltaTime+actionData.duration;
            (testInfo.actionArray).add(actionDataObject);
        }
        else{
            NBSTestInfo testInfo =new NBSTestInfo();
            testInfo.testSuite=actionData.testSuite;
            testInfo.testCase=actionData.testCase;
            testInfo.startDeltaTime=actionData.deltaTime;
            testInfo.endDeltaTime=actionData.deltaTime+actionData.duration;
            testInfo.passCount=pass;
            testInfo.failCount=fail;
            testInfo.actionArray.add(actionDataObject);
            testInfoMap.put(key, testInfo);
        }
    }

    @Override
    public JsonArray asJsonArray() {
        JsonArray jsonArray = new JsonArray();
        for (Map.Entry<String, NBSTestInfo> entry : testInfoMap.entrySet()) {
            NBSTestInfo testInfo = entry.getValue();
            jsonArray.add(testInfo.asJsonObject());
        }
        return jsonArray;
    }

}
