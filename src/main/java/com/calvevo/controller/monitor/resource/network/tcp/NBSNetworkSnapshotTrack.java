/*
 * Samples one device's traffic for an app uid and turns the samples into NBSNetworkSnapshotData.
 * trackData runs an adb command that prints the kernel's per-uid stats table, then stores the raw
 * text, with the uid and times, as TRAFFIC raw data through NBSMonitorTrack.
 * parseNetworkSnapshotData later parses such text, subtracts the snapshot kept from its previous
 * call, and keeps the new one. Calls must therefore come in sample order, and the first call
 * returns empty data. parseEntries folds each interval into the cumulative statistics shared by
 * all calls.
 */
package com.calvevo.controller.monitor.resource.network.tcp;

import com.android.ddmlib.IDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.monitor.collection.NBSMonitorTrack;
import com.calvevo.controller.monitor.collection.NBSType;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;

import java.util.ArrayList;

public class NBSNetworkSnapshotTrack {
	
	/**
	 * Running totals for the life of this tracker; each parsed interval adds to them.
	 */
	private NBSNetworkSnapshotStatistics statistics = null;
	/**
	 * Full cumulative snapshot from the previous parse, used as the base for the next difference;
	 * null before the first parse.
	 */
	private NBSNetworkPanel.NetworkSnapshot mLastSnapshot = null;
	
	private String taskId = null;
	private IDevice iDevice = null;
	private String serialNumber = null;
	private long startTime = -1;
	private String command = "";
	
	public NBSNetworkSnapshotTrack(String taskId, NBSDeviceEntity device, long startTime) {
		this.taskId = taskId;
		this.iDevice  = device.getIdevice();
		this.serialNumber = device.getSerialNumber();
		this.startTime = startTime;
		this.statistics = new NBSNetworkSnapshotStatistics();
		this.command = String.format("adb -s %s shell cat /proc/net/xt_qtaguid/stats", this.serialNumber);
	}
	
	/**
	 * Reads only the first entry and adds its counts to statistics with an int cast. The
	 * per-second rates use integer division by twice HARVEST_INTERVAL: 1005 rx bytes with an
	 * interval of 5 gives 1005/10 = 100. An empty list is logged and returns a blank sample.
	 */
	private  NBSNetworkSnapshotData parseEntries(ArrayList<NBSNetworkPanel.Entry> entries, long deltaTime, long currentTime){
		int count = entries.size();
		if (0 < count){
			int snapshotInterval = NBSMonitorTrack.HARVEST_INTERVAL*2;
			NBSNetworkPanel.Entry entry = entries.get(0);
			boolean isForeground = entry.isForeground;
			statistics.totalRxBytes = (int) (statistics.totalRxBytes + entry.rxBytes);
			statistics.totalRxPackages = (int) (statistics.totalRxPackages + entry.rxPackets);
			statistics.totalTxBytes= (int) (statistics.totalTxBytes + entry.txBytes);
			statistics.totalTxPackages = (int) (statistics.totalTxPackages + entry.txPackets);
		    statistics.rxPerSecond = entry.rxBytes / snapshotInterval;
            statistics.txPerSecond = entry.txBytes / snapshotInterval;
			long totalData = entry.rxBytes + entry.txBytes;
			long upstreamData = entry.txBytes;
			long downstreamData = entry.rxBytes;
			long txPackets = entry.txPackets;
			long downstreamPackage = entry.rxPackets;
			
			
			long rxBackground = entry.rxBytesBackground;
			long rxForeground = entry.rxBytesForeground;
			long txBackground = entry.txBytesBackground;
			long txForeground = entry.txBytesForeground;
			
			statistics.rxBackground= (int) (statistics.rxBackground + rxBackground);
			statistics.rxForeground= (int) (statistics.rxForeground + rxForeground);
			statistics.txBackground= (int) (statistics.txBackground + txBackground);
			statistics.txForeground= (int) (statistics.txForeground + txForeground);


			NBSNetworkSnapshotData snapshotData = new NBSNetworkSnapshotData();
		
			snapshotData.isForeground = isForeground;
			snapshotData.timestamp = currentTime;
			snapshotData.upstreamData = upstreamData;
			snapshotData.downstreamData = downstreamData;
			snapshotData.setNetworkStatistics(statistics);
			
			return snapshotData;
		} else {
			NBSLoggerFormat.automatedTestLogInfo(taskId, serialNumber, "entries is empty");
			return new NBSNetworkSnapshotData();
		}
		
	}

	public void trackData(long currentTime, int uid) {

		// Wall-clock milliseconds times 1,000,000, plus the last six digits of nanoTime, minus
		// startTime. For 1000 ms and a nanoTime ending in 123456, the first part is 1,000,123,456.
		long deltaTime = System.currentTimeMillis() * 1000000L + System.nanoTime() % 1000000L - startTime;
		String trafficExecuteResult = "";
		try{
			// With uid -1 no command runs, but an entry with empty data is still recorded below.
			if(uid != -1){
			trafficExecuteResult = NBSShellCommand.getCommandOutput(command);
			}else{
				NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,"uid is -1");
			}
		}catch(Exception e){
			NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
		}
		
		try{
			JsonObject trafficJson = new JsonObject();
			trafficJson.add("data", new JsonPrimitive(trafficExecuteResult));
			trafficJson.add("uid", new JsonPrimitive(uid));
			trafficJson.add("deltaTime", new JsonPrimitive(deltaTime));
			trafficJson.add("timestamp", new JsonPrimitive(currentTime));
			NBSMonitorTrack.addRawData(serialNumber, NBSType.TRAFFIC, trafficJson);
		}catch(Exception e){
			NBSLoggerFormat.automatedTestLogError(taskId,serialNumber,e);
		}
	}

	/**
	 * Synchronized because it reads and replaces mLastSnapshot. A fresh parser holds only this
	 * output's totals, which become the base for the next call once the difference is taken.
	 */
	public synchronized NBSNetworkSnapshotData parseNetworkSnapshotData(String networkSnapshotOutput, int uid, long deltaTime,long currentTime){
			NBSNetworkSnapshotData snapshotData = new NBSNetworkSnapshotData();
			snapshotData.timestamp = currentTime;

			if(uid != -1){
				NBSNetworkPanel.NetworkSnapshotParser networkSnapshotParser = NBSNetworkPanel.getInstance().new NetworkSnapshotParser();
				networkSnapshotParser.parseNetworkSnapshotOutput(serialNumber, networkSnapshotOutput,uid);
				NBSNetworkPanel.NetworkSnapshot snapshot = networkSnapshotParser.parseAndGetParseSnapshot(mLastSnapshot);
				mLastSnapshot = networkSnapshotParser.getmSnapshot();

				ArrayList<NBSNetworkPanel.Entry> entries = snapshot.getEntries();
				snapshotData = parseEntries(entries,  deltaTime,currentTime);

				// The empty-list path returns a new object without a timestamp, so the timestamp
				// is set again here.
				snapshotData.timestamp = currentTime;
			}
		    return snapshotData;
	}
	
}
