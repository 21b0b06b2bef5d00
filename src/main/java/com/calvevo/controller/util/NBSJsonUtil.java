/*
 * Binds a JSON string to a class with Jackson, returning null on any failure. Also compares two
 * Gson arrays of objects without regard to order.
 */
package com.calvevo.controller.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.Set;

public class NBSJsonUtil {
    public static <T> T jsonTobean(String jsonStr, Class<T> valueType) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(jsonStr, valueType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares the arrays as multisets. Each element of the first array must claim a distinct
     * element from a copy of the second, matched by identical serialization or by the same key set
     * with equal getAsString values per key. So [{"a":1}] equals [{"a":"1"}]. Claimed elements are
     * removed from the copy, so duplicates must pair up one to one, and neither input is changed.
     * Nulls, different sizes, non-object elements, or nested values that getAsString rejects give
     * false, unless both arrays already serialize identically.
     */
    public static boolean isJsonArrayEqual(JsonArray jsonArray1, JsonArray jsonArray2) {
        try {
            if (jsonArray1 == null || jsonArray2 == null) {
                return false;
            }
            if (jsonArray1.size() != jsonArray2.size()) {
                return false;
            }
            if (jsonArray1.toString().equals(jsonArray2.toString())) {
                return true;
            }
            boolean isNotEqual = false;
            JsonArray jsonArray2Copy = new JsonArray();
            for (int k = 0; k < jsonArray2.size(); k++) {
                jsonArray2Copy.add(jsonArray2.get(k));
            }
            for (int i = 0; i < jsonArray1.size(); i++) {
                JsonObject json1 = jsonArray1.get(i).getAsJsonObject();
                boolean hasFinded = false;
                for (int j = 0; j < jsonArray2Copy.size(); j++) {
                    JsonObject json2 = jsonArray2Copy.get(j).getAsJsonObject();
                    if (json1.toString().equals(json2.toString())) {
                        jsonArray2Copy.remove(j);
                        hasFinded = true;
                        break;
                    }
                    Set<String> json1Keys = json1.keySet();
                    Set<String> json2Keys = json2.keySet();
                    if (json1Keys.size() == json2Keys.size()) {
                        //只判断key的原始数据
                        Iterator<String> json1Iterator = json1Keys.iterator();
                        boolean isAllKeysEqual = false;
                        while (json1Iterator.hasNext()) {
                            String key = json1Iterator.next();
                            isAllKeysEqual = json2Keys.contains(key) && json1.get(key).getAsString().equals(json2.get(key).getAsString());
                            if (!isAllKeysEqual) {
                                break;
                            }
                        }
                        if (isAllKeysEqual) {
                            jsonArray2Copy.remove(j);
                            hasFinded = true;
                            break;
                        }
                    }
                }
                if (!hasFinded) {
                    isNotEqual = true;
                }
                if (isNotEqual) {
                    break;
                }
            }
            return !isNotEqual;
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
            return false;
        }
    }
}
