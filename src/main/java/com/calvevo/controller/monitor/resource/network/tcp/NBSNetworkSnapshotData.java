/*
 * Holds one traffic sample for JSON output: the upstream and downstream bytes for one interval, a
 * foreground flag, a timestamp, and running totals copied from NBSNetworkSnapshotStatistics. The
 * instance asJsonObject reports a single sample, while the static asJsonObject turns a list of
 * samples into time series.
 */
package com.calvevo.controller.monitor.resource.network.tcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSHarvestableObject;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSNumericUtil;

import java.util.List;

public class NBSNetworkSnapshotData extends NBSHarvestableObject {
	
	public boolean isForeground = false;
	public long timestamp  = 0;
	
	/**
	 * Cumulative byte totals. setNetworkStatistics copies them in, and they stay 0 until it is
	 * called.
	 */
	public int totalRxBytes = 0;
	public int totalTxBytes = 0;
	public double upstreamData= 0; 	//byte
	public double downstreamData = 0;
	
	/**
	 * Builds four parallel arrays of ts/val objects, one element per sample in list order:
	 * upstream, downstream, their sum, and a zero series with the same timestamps. totalTraffic
	 * adds each sum and truncates to int at every step, so two sums of 10.6 give 10 and then 20. A
	 * sample that throws is logged and skipped.
	 */
	public static JsonObject asJsonObject(List<NBSNetworkSnapshotData> dataList){
		JsonArray upstreamData=  new JsonArray();
		JsonArray downstreamData = new JsonArray();
		JsonArray totalData = new JsonArray();
		
		int length = dataList.size();
		NBSNetworkSnapshotData data = null;
		int totalTraffic = 0;
		JsonArray emptyArray = new JsonArray();
		for (int ii = 0; ii < length; ii++ ) {
			try{
				data = dataList.get(ii);
				JsonObject upstreamDataItem = new JsonObject();
				upstreamDataItem.add("ts", new JsonPrimitive(data.timestamp));
				upstreamDataItem.add("val", new JsonPrimitive(data.upstreamData));

				JsonObject downstreamDataItem = new JsonObject();
				downstreamDataItem.add("ts", new JsonPrimitive(data.timestamp));
				downstreamDataItem.add("val", new JsonPrimitive(data.downstreamData));

				JsonObject totalDataItem = new JsonObject();
				totalDataItem.add("ts", new JsonPrimitive(data.timestamp));
				double total = data.upstreamData + data.downstreamData;
				totalDataItem.add("val", new JsonPrimitive(total));

				JsonObject empty = new JsonObject();
				empty.add("ts",new JsonPrimitive(data.timestamp));
				empty.add("val",new JsonPrimitive(0));

				emptyArray.add(empty);

				totalTraffic = (int) (totalTraffic + total);
				upstreamData.add(upstreamDataItem);
				downstreamData.add(downstreamDataItem);
				totalData.add(totalDataItem);
			}catch(Exception e){
				String errorMsg = String.format("networkSnapshotQueue take() error, exception: %s",e.getMessage());
				NBSLoggerFormat.error(errorMsg);
			}
		}
		
		JsonObject snapshotData = new JsonObject();

		snapshotData.add("upstreamData", upstreamData);
		snapshotData.add("downstreamData", downstreamData);
		snapshotData.add("totalData", totalData);
		snapshotData.add("emptyArray", emptyArray);
		snapshotData.add("totalTraffic", new JsonPrimitive(totalTraffic));

		return snapshotData;

	}
	
	public void setNetworkStatistics( NBSNetworkSnapshotStatistics statistics ) {
		this.totalRxBytes = statistics.totalRxBytes;
		this.totalTxBytes = statistics.totalTxBytes;
	}


	@Override
	public JsonObject asJsonObject() {
        // Foreground is sent as 1 or 0. The byte values go through NBSNumericUtil.round with 2 and
        // are cast to float.
        int foreground = isForeground ? 1 : 0; 
		float upstream =  (float) NBSNumericUtil.round(upstreamData,2);
		float downstream = (float)NBSNumericUtil.round(downstreamData,2);
		
		JsonObject snapshotData = new JsonObject();
		snapshotData.add("isForeground", new JsonPrimitive(foreground));
		snapshotData.add("upstreamData", new JsonPrimitive(upstream));
		snapshotData.add("downstreamData", new JsonPrimitive(downstream));

		float totalUpstream =  (float) NBSNumericUtil.round(totalTxBytes,2);
		float totalDownstream = (float) NBSNumericUtil.round(totalRxBytes,2);

		snapshotData.add("totalUpstreamData", new JsonPrimitive(totalUpstream));
		snapshotData.add("totalDownstreamData", new JsonPrimitive(totalDownstream));
		
		return snapshotData;
	}
	
}
