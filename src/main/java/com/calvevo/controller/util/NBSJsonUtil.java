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

    public static boolean isJsonArrayEqual(JsonArray json1Object, JsonArray json2Object) {
        try {
            if (json1Object == null || json2Object == null) {
                return false;
            }
            if (json1Object.size() != json2Object.size()) {
                return false;
            }
            if (json1Object.toString().equals(json2Object.toString())) {
                return true;
            }
            boolean isNotEqual = false;
            JsonArray copyJson2Object = new JsonArray();
            for (int k = 0; k < json2Object.size(); k++) {
                copyJson2Object.add(json2Object.get(k));
            }
            for (int i = 0; i < json1Object.size(); i++) {
                JsonObject json1 = json1Object.get(i).getAsJsonObject();
                boolean hasFinded = false;
                for (int j = 0; j < copyJson2Object.size(); j++) {
                    JsonObject json2 = copyJson2Object.get(j).getAsJsonObject();
                    if (json1.toString().equals(json2.toString())) {
                        copyJson2Object.remove(j);
                        hasFinded = true;
                        break;
                    }
                    Set<String> json1Keys = json1.keySet();
                    Set<String> json2Keys = json2.keySet();
                    if (json1Keys.size() == json2Keys.size()) {
                        //只判断key的原始数据
                        Iterator json1Iterator = json1Keys.iterator();
                        boolean isAllKeysEqual = false;
                        while (json1Iterator.hasNext()) {
                            String key = (String) json1Iterator.next();
                            isAllKeysEqual = json2Keys.contains(key) && json1.get(key).getAsString().equals(json2.get(key).getAsString());
                            if (!isAllKeysEqual) {
                                break;
                            }
                        }
                        if (isAllKeysEqual) {
                            copyJson2Object.remove(j);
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
