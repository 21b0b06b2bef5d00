/*
 * Parses the text of a per-uid network statistics table into Entry rows, merges rows that share a
 * key, and diffs two such snapshots to get the traffic for one interval. NetworkSnapshotParser
 * feeds each matching line through NetworkSnapshot.combine into its own snapshot.
 * parseAndGetParseSnapshot then subtracts an earlier snapshot held by the caller. The three inner
 * classes are non-static, so they must be created through an outer instance, which getInstance
 * supplies as one lazily built shared object. kernelToTag turns the tag column into a number.
 */
package com.calvevo.controller.monitor.resource.network.tcp;

import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.ArrayList;

public class NBSNetworkPanel {

	/**
	 * One row of counts keyed by iFace, uid, set and tag. The parser fills the rx/tx totals and
	 * copies the bytes into either the foreground pair or the background pair, depending on the
	 * set column.
	 */
	public class Entry {

		public String iFace  = null;
		public int set       = 0;
		public int uid       = 0;
		public long tag		 = 0;
		public boolean isForeground = false;
		public long rxBytes  = 0;
		public long rxPackets= 0;
		public long txBytes  = 0;
		public long txPackets= 0;
		public long rxBytesBackground  = 0;
		public long rxBytesForeground  = 0;
		public long txBytesBackground  = 0;
		public long txBytesForeground  = 0;
	}


	public class NetworkSnapshot {

		/**
		 * Entries in insertion order. combine keeps at most one entry per key, and getEntries
		 * returns this same list rather than a copy.
		 */
		private ArrayList<Entry> mStats = new ArrayList<Entry>();

		/**
		 * Adds the counters of the given entry into the stored entry with the same key. When no
		 * entry matches, it stores the given object itself, so later combines change the caller's
		 * object. Any exception is logged and swallowed.
		 */
		public void combine(Entry entry) {

			try{
				Entry myEntry = findEntry(entry.iFace, entry.uid, entry.set, entry.tag);

				if (myEntry != null) {
					myEntry.rxBytes += entry.rxBytes;
					myEntry.rxPackets += entry.rxPackets;
					myEntry.txBytes += entry.txBytes;
					myEntry.txPackets += entry.txPackets;

					myEntry.rxBytesForeground += entry.rxBytesForeground;
					myEntry.rxBytesBackground += entry.rxBytesBackground;
					myEntry.txBytesForeground += entry.txBytesForeground;
					myEntry.txBytesBackground += entry.txBytesBackground;
				} else {
					mStats.add(entry);
				}
			}catch(Exception e){
				NBSLoggerFormat.error("Exception: "+e.getMessage());
			}
		}

		/**
		 * Searches the list in order. iFace is compared null-safely, so two null interfaces count
		 * as a match.
		 */
		public Entry findEntry(String iFace, int uid, int set, long tag) {
			for (Entry entry : mStats) {
				if (entry.uid == uid && entry.set == set && entry.tag == tag &&
						equal(entry.iFace, iFace)) {
					return entry;
				}
			}
			return null;
		}

		private boolean equal(Object a, Object b) {
			return a == b || (a != null && a.equals(b));
		}

		public ArrayList<Entry> getEntries() {
			return mStats;
		}

		/**
		 * Builds a new snapshot of a minus b, key by key. Only keys present in a appear, and a key
		 * missing from b is subtracted as zero through a blank Entry. Each difference is stored as
		 * its magnitude, so 100 in a and 150 in b gives 50.
		 */
		public NetworkSnapshot subtract(NetworkSnapshot a,NetworkSnapshot b) {
			NetworkSnapshot result = new NetworkSnapshot();
			for (Entry entry : a.getEntries()) {
				Entry bEntry = b.findEntry(entry.iFace, entry.uid, entry.set, entry.tag);
				if(bEntry == null) bEntry = new Entry();
				Entry left = new Entry();
				left.iFace  = entry.iFace;
				left.uid    = entry.uid;
				left.set    = entry.set;
				left.tag    = entry.tag;
				left.isForeground  = entry.isForeground;
				left.rxBytes  = entry.rxBytes - bEntry.rxBytes;
				left.rxPackets= entry.rxPackets - bEntry.rxPackets;
				left.txBytes  = entry.txBytes - bEntry.txBytes;
				left.txPackets= entry.txPackets - bEntry.txPackets;

				left.rxBytes    = left.rxBytes < 0 ? -left.rxBytes : left.rxBytes;
				left.rxPackets  = left.rxPackets < 0 ? -left.rxPackets : left.rxPackets;
				left.txBytes    = left.txBytes < 0 ? -left.txBytes : left.txBytes;
				left.txPackets  = left.txPackets < 0 ? -left.txPackets : left.txPackets;


				left.rxBytesBackground  = entry.rxBytesBackground - bEntry.rxBytesBackground;
				left.rxBytesForeground  = entry.rxBytesForeground - bEntry.rxBytesForeground;
				left.txBytesBackground  = entry.txBytesBackground - bEntry.txBytesBackground;
				left.txBytesForeground  = entry.txBytesForeground - bEntry.txBytesForeground;

				left.rxBytesBackground    = left.rxBytesBackground < 0 ? -left.rxBytesBackground : left.rxBytesBackground;
				left.rxBytesForeground    = left.rxBytesForeground < 0 ? -left.rxBytesForeground : left.rxBytesForeground;
				left.txBytesBackground    = left.txBytesBackground < 0 ? -left.txBytesBackground : left.txBytesBackground;
				left.txBytesForeground    = left.txBytesForeground < 0 ? -left.txBytesForeground : left.txBytesForeground;


				result.combine(left);
			}

			return result;
		}
	}

	public class NetworkSnapshotParser {

		/**
		 * Accumulates the rows parsed by this parser; each new parser starts with an empty
		 * snapshot.
		 */
		private NetworkSnapshot mSnapshot = null;

		public NetworkSnapshotParser() {
			mSnapshot = new NetworkSnapshot();
		}

		/**
		 * Splits the text into lines, skips blank lines and lines starting with idx, and stops at
		 * the first line ending in No such file or directory. Each line is split on single spaces
		 * and needs at least 9 columns: column 2 is the tag, 3 the uid, 4 the foreground flag, and
		 * 5 to 8 rx bytes, rx packets, tx bytes and tx packets. Only rows whose uid equals the
		 * argument are kept; a bad number is logged and only that line is skipped.
		 */
		public void parseNetworkSnapshotOutput(String serialNumber, String data, int uid){

			String LINE_SEPARATOR = "\r?\n";
			if(data== null || data.isEmpty()) return;
			String[] arr = data.split(LINE_SEPARATOR);

			for(String item:arr){
				if (item.endsWith("No such file or directory")) return;
				if(item.isEmpty())  continue;
				if (item.startsWith("idx")) continue;
				String[] cols = item.split(" ");
				if (cols.length >= 9) {
					try {
						Entry entry = new Entry();

						// iFace is blanked and set is fixed at -1, so rows with the same tag merge
						// into one entry across all interfaces and both sets.
						entry.iFace  = "";
						entry.uid    = Integer.parseInt(cols[3]);

						if( entry.uid  == uid){
							entry.set    = -1;
							entry.tag    = NBSNetworkPanel.kernelToTag(cols[2]);
							entry.rxBytes= Long.parseLong(cols[5]);
							entry.rxPackets= Long.parseLong(cols[6]);
							entry.txBytes  = Long.parseLong(cols[7]);
							entry.txPackets= Long.parseLong(cols[8]);

							if(entry.txBytes < 0) {
								NBSLoggerFormat.deviceLogError(serialNumber, "upstreamData is: " + entry.txBytes);
								entry.txBytes = -entry.txBytes;
							}
							if(entry.rxBytes < 0) {
								NBSLoggerFormat.deviceLogError(serialNumber, "downstreamData is: " + entry.rxBytes);
								entry.rxBytes = -entry.rxBytes;
							}

							entry.txPackets =  entry.txPackets < 0 ? -entry.txPackets : entry.txPackets;
							entry.rxPackets = entry.rxPackets < 0 ? -entry.rxPackets : entry.rxPackets;

							// A value of 1 puts all bytes in the foreground fields; any other
							// value puts them in the background fields.
							int foreground = Integer.parseInt(cols[4]);
							if( 1 == foreground){
								entry.isForeground = true;
								entry.rxBytesForeground= entry.rxBytes;
								entry.rxBytesBackground= 0;
								entry.txBytesForeground= entry.txBytes;
								entry.txBytesBackground= 0;
							}
							else{
								entry.isForeground = false;
								entry.rxBytesBackground= entry.rxBytes;
								entry.rxBytesForeground= 0;
								entry.txBytesBackground= entry.txBytes;
								entry.txBytesForeground= 0;
							}
							mSnapshot.combine(entry);
						}
					} catch (Exception e) {
						NBSLoggerFormat.deviceLogError(serialNumber, e);
					}
				}
			}
		}

		/**
		 * With no earlier snapshot the result is empty, so the first sample yields no traffic.
		 * Otherwise the result is this parser's totals minus lastSnapshot.
		 */
		public NetworkSnapshot parseAndGetParseSnapshot(NetworkSnapshot lastSnapshot) {
			if(lastSnapshot == null) return new NetworkSnapshot();
			return new NetworkSnapshot().subtract(mSnapshot,lastSnapshot);
		}

		public NetworkSnapshot getmSnapshot(){
			return mSnapshot;
		}
	}

	/**
	 * Shared outer instance that serves as the enclosing object for the inner classes; the
	 * synchronized getInstance guards its creation.
	 */
	private static NBSNetworkPanel instance;

	public static  synchronized NBSNetworkPanel getInstance() {
		if (null == instance) {
			instance = new NBSNetworkPanel();
		}
		return instance;
	}

	// Drops the last 8 characters (the uid part) of the kernel tag and decodes the rest.
	public static long kernelToTag(String string) {
		try {
			int length = string.length();
			// Strings of 10 or fewer characters give 0, and so does any decode failure. Longer
			// strings lose their last 8 characters, so an 18-character 0x value keeps its first
			// 10. The decoded long is narrowed by intValue to its low 32 bits and sign-extended
			// back to long.
			if (length > 10) {
				return Long.decode(string.substring(0, length - 8)).intValue();
			} else {
				return 0;
			}
		}catch(Exception e) {
			String message = String.format("Exception: tag: %s, exception: %s", string, e.getMessage());
			NBSLoggerFormat.error(message);
			NBSLoggerFormat.error(e);
			return 0;
		}
	}
}
