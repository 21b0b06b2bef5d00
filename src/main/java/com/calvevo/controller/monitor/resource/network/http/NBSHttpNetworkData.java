/*
 * Holds one HTTP or HTTPS request record that NBSHttpNetworkTrack decodes from a device event.
 * Every field starts as an empty string or zero, and that default stays when the source omits the
 * value.
 */
package com.calvevo.controller.monitor.resource.network.http;

import com.calvevo.controller.entity.NBSHarvestableObject;

/**
 * HTTP/HTTPS network data
 */
public class NBSHttpNetworkData extends NBSHarvestableObject {
    public String url = "";
    public String requestMethod = "";
    public String startTime = "";
    public long requestHeaderSize = 0;
    public long requestBodySize = 0;
    public long time = 0;
    public long dnsTime = 0;
    public long connectTime = 0;
    public long waitTime = 0;
    public long sslTime = 0;
    public int responseCode = 0;
    public long responseHeaderSize = 0;
    public long responseBodySize = 0;
    public String ip = "";
    public String networkType = "";
    public String queryString = "";
    /**
     * Text fields such as this hold JSON text made with toString, so string values keep their
     * quotes.
     */
    public String requestHeaders = "";
    public String requestCookies = "";
    public String postData = "";
    public String responseHeaders = "";
    public String responseCookies = "";
    public String responseContent = "";
    public String redirectUrl = "";
    /**
     * Package name taken from the controllerpkg request header. NBSHttpNetworkTrack enrolls a
     * record only when this equals the monitored package.
     */
    public String controllerPkg = "";
}
