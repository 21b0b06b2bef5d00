/*
 * Running per-device counters that NBSNetworkSnapshotTrack adds each interval's traffic into, plus
 * the latest per-second rates.
 */
package com.calvevo.controller.monitor.resource.network.tcp;

public class NBSNetworkSnapshotStatistics {
	public int totalRxBytes = 0;
	public int totalRxPackages = 0;
	public double rxPerSecond = 0;
	public int totalTxBytes = 0;
	public int totalTxPackages = 0;
	public double txPerSecond = 0;
	public int txBackground =0;
	public int txForeground= 0;
	public int rxBackground= 0;
	public int rxForeground=0;

	public NBSNetworkSnapshotStatistics() {
	}
}
