/*
 * Turns batches of device event JSON into HTTP request records for one device and hands the
 * monitored app's records to NBSMonitorDataCenter. parseLoopEvent decodes the received bytes as an
 * array of event arrays and picks type 13 events whose value mentions "overview". Each such value
 * goes to parseHttpNetworkData, which maps the positional overview array and the optional named
 * sections onto an NBSHttpNetworkData. An exception anywhere in a batch is logged once and ends
 * that batch.
 */
package com.calvevo.controller.monitor.resource.network.http;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorDataCenter;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.nio.charset.StandardCharsets;

public class NBSHttpNetworkTrack {
    private String taskId = null;
    private NBSDeviceEntity entity;
    private String serialNumber = null;
    public NBSHttpNetworkTrack(String taskId, NBSDeviceEntity entity) {
        this.taskId = taskId;
        this.entity = entity;
        this.serialNumber = entity.getSerialNumber();
    }
    
    private NBSHttpNetworkData parseHttpNetworkData(String json) {
        JsonParser parser = new JsonParser();
        // The value must be a JSON object with an overview array and a requestheaders entry. If
        // either is missing, this throws and the exception reaches parseLoopEvent's catch.
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        JsonArray overviewArray = jsonObject.getAsJsonArray("overview");
        
        // Overview entries are read by position: 0 URL, 1 method, 2 start time, 3 request bytes, 4
        // total time, 5 DNS, 6 connect, 7 wait, 8 SSL, 9 response code, 10 response bytes, 11 IP
        // and an optional 12 network type. An array with fewer than 12 entries throws.
        String urlStr = overviewArray.get(0).getAsString();
        String requestMethodStr = overviewArray.get(1).getAsString();
        String startTime = overviewArray.get(2).getAsString();
        String requestBytesStr = overviewArray.get(3).getAsString();
        // The bytes entry is a "header,body" pair: "320,0" gives a 320-byte header and an empty
        // body. A value with no comma throws.
        String[] bytesStringArray = requestBytesStr.split(",");
        long requestHeaderSize = Long.parseLong(bytesStringArray[0]);
        long requestBodySize = Long.parseLong(bytesStringArray[1]);
        long time = overviewArray.get(4).getAsLong();
        long dnsTime = overviewArray.get(5).getAsLong();
        long connectTime = overviewArray.get(6).getAsLong();
        long waitTime = overviewArray.get(7).getAsLong();
        long sslTime = overviewArray.get(8).getAsLong();
        int responseCode = overviewArray.get(9).getAsInt();
        String responseBytesStr = overviewArray.get(10).getAsString();
        bytesStringArray = responseBytesStr.split(",");
        long responseHeaderSize = Long.parseLong(bytesStringArray[0]);
        long responseBodySize = Long.parseLong(bytesStringArray[1]);
        String ip = overviewArray.get(11).getAsString();
        
        String networkType = "";
        // Index 12 is optional: a shorter array is logged, and networkType stays empty.
        if (overviewArray.size() >= 13) {
            networkType = overviewArray.get(12).getAsString();
        } else {
            String message = String.format("cannot get networkType, overviewArray: %s", overviewArray.toString());
            NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,message);
        }
        
        String queryString = "";
        if (jsonObject.has("querystring")) {
            queryString = jsonObject.get("querystring").toString();
        }
        String requestHeaders = jsonObject.get("requestheaders").toString();
        int uidStart = requestHeaders.indexOf("controlleruid");
        int pkgStart = requestHeaders.indexOf("controllerpkg");
        int uidEnd = -1;
        if (uidStart > -1) {
            uidEnd = requestHeaders.indexOf(",", uidStart);
        }
        
        int pkgEnd = -1;
        if (pkgStart > -1) {
            pkgEnd = requestHeaders.indexOf("}", pkgStart);
        }
        
        // A size of zero or less means the key or its end marker is missing. With no key, both
        // indexes are -1 and the size is 0, and a key with no later end marker gives a negative
        // size; in either case the value stays empty.
        int uidSize = uidEnd - uidStart;
        int pkgSize = pkgEnd - pkgStart;
        String controllerUid = "";
        String controllerPkg = "";
        if (0 < uidSize) {
            controllerUid = requestHeaders.substring(uidStart, uidEnd).replace("controlleruid", "").replace("\"", "").replace(":", "").trim();
        }
        if (0 < pkgSize) {
            // The value runs from the key to the next closing brace, then the key, quotes and
            // every colon are stripped, so {"controllerpkg":"com.example.app"} gives
            // com.example.app. It is exact only when controllerpkg is the last key of its object,
            // because any later keys fall inside the slice.
            controllerPkg = requestHeaders.substring(pkgStart, pkgEnd).replace("controllerpkg", "").replace("\"", "").replace(":", "").trim();
        }
        String requestCookies = "";
        if (jsonObject.has("requestcookies")) {
            requestCookies = jsonObject.get("requestcookies").toString();
        }
        String postData = "";
        if (jsonObject.has("postdata")) {
            postData = jsonObject.get("postdata").toString();
        }
        String responseHeaders = "";
        if (jsonObject.has("responseheaders")) {
            responseHeaders = jsonObject.get("responseheaders").toString();
        }
        String responseCookies = "";
        if (jsonObject.has("responsecookie")) {
            responseCookies = jsonObject.get("responsecookie").toString();
        }
        String responseContent = "";
        if (jsonObject.has("responsecontent")) {
            responseContent = jsonObject.get("responsecontent").toString();
        }
        String redirectUrl = "";
        if (jsonObject.has("redirecturl")) {
            redirectUrl = jsonObject.get("redirecturl").toString();
        }
        NBSHttpNetworkData data = new NBSHttpNetworkData();
        data.url = urlStr;
        data.requestMethod = requestMethodStr;
        data.startTime = startTime;
        // Negative sizes and phase timings are clamped to zero; total time and response code are
        // copied unchanged.
        if (requestHeaderSize < 0) {
            requestHeaderSize = 0;
        }
        data.requestHeaderSize = requestHeaderSize;
        if (requestBodySize < 0) {
            requestBodySize = 0;
        }
        data.requestBodySize = requestBodySize;
        data.time = time;
        if (dnsTime < 0) {
            dnsTime = 0;
        }
        data.dnsTime = dnsTime;
        if (connectTime < 0) {
            connectTime = 0;
        }
        data.connectTime = connectTime;
        if (waitTime < 0) {
            waitTime = 0;
        }
        data.waitTime = waitTime;
        if (sslTime < 0) {
            sslTime = 0;
        }
        data.sslTime = sslTime;
        data.responseCode = responseCode;
        if (responseHeaderSize < 0) {
            responseHeaderSize = 0;
        }
        data.responseHeaderSize = responseHeaderSize;
        if (responseBodySize < 0) {
            responseBodySize = 0;
        }
        data.responseBodySize = responseBodySize;
        data.ip = ip;
        data.networkType = networkType;
        data.queryString = queryString;
        data.requestHeaders = requestHeaders;
        data.controllerPkg = controllerPkg;
        data.requestCookies = requestCookies;
        data.postData = postData;
        data.responseHeaders = responseHeaders;
        data.responseCookies = responseCookies;
        data.responseContent = responseContent;
        data.redirectUrl = redirectUrl;
        
        return data;
    }
    
    public void parseLoopEvent(String packageName, byte[] rcvBytes) {
        try {
            String str = new String(rcvBytes, StandardCharsets.UTF_8);

            JsonParser jsonParser = new JsonParser();
            JsonArray jsonArray = jsonParser.parse(str).getAsJsonArray();

            int length = jsonArray.size();
            for(int i = 0; i < length; ++i){
                // Each outer element must itself be an array of events. Anything else throws and
                // ends the batch.
                JsonArray parentArray = jsonArray.get(i).getAsJsonArray();
                int eventLen = parentArray.size();

                for(int j = 0; j < eventLen; ++j){
                    JsonElement jsonElement = parentArray.get(j);
                    // Null entries are logged and skipped without ending the batch.
                    if(null == jsonElement || jsonElement.isJsonNull()){
                        String message = String.format("the jsonElement is null, string is: %s, index: %d", str,j);
                        NBSLoggerFormat.info(message);
                        continue;
                    }
                    JsonObject jsonObject = parentArray.get(j).getAsJsonObject();

                    // type, time and value must all be present, and a missing one throws, which
                    // drops the rest of the batch.
                    int type = jsonObject.get("type").getAsInt();
                    jsonObject.get("time").getAsLong();
                    String value = jsonObject.get("value").getAsString();

                    if(13 == type){
                        // Only type 13 events whose value mentions overview are handled, and the
                        // whole value is parsed as a JSON object.
                        int start = value.indexOf("overview");
                        if(-1 < start){
                            String message = "get network data";
                            NBSHttpNetworkData httpNetworkData = parseHttpNetworkData(value);
                            // Records whose extracted package differs from packageName are
                            // dropped, including those without the header, whose package is empty.
                            if(httpNetworkData.controllerPkg.equals(packageName)){
                                message = "get app network data";
                                addDataToQueue(httpNetworkData);
                            }
                        }
                    }
                }// for
            }// parent for
         } catch (Exception e) {
             NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
         }
     }

    private void addDataToQueue(NBSHttpNetworkData httpNetworkData) {
        // Records are keyed by the device serial number, the same value held in serialNumber.
        NBSMonitorDataCenter.enrollMonitorData(entity.getSerialNumber(), httpNetworkData);
    }
}
