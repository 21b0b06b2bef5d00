/*
 * Turns timestamped screen-capture images from one device into fixed-rate video frames and hands
 * them, in fragments, to a video listener. Incoming images go through add into a timestamp-sorted
 * map; each work pass takes the oldest one and repeats the previous image as often as needed to
 * fill 125 ms slots (8 frames per second). Once 40 frames are buffered, they are passed out one by
 * one and announced as a numbered fragment. A static registry keyed by serial number routes images
 * and frame counts to the instance registered for that device, and stopListener drains it, flushes
 * the rest as a last fragment and asks the listener to merge.
 */
package com.calvevo.controller.units.device.distribute;

import com.calvevo.controller.monitor.video.NBSOnVideoDataOperationListener;
import com.calvevo.controller.units.device.minicap.NBSScreenCapImageDistributeListener;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class NBSVideoImageDistribute extends NBSAbstractDistribute implements NBSScreenCapImageDistributeListener {
	
	private String serialNumber;							//设备序列号
	private boolean controlDevice = false;			// 是否正在操作设备
	/**
	 * Sorted by capture time so pollFirstEntry always yields the oldest image; a second image with
	 * the same timestamp replaces the first.
	 */
	private NavigableMap<Long, byte[]> bytesMap ;								// 收到的minicap图片集合
	private long previousTimestamp;
	private byte[] previousBytes = null;
	private ArrayList<byte[]> bytesList = null;
	private NBSOnVideoDataOperationListener listener; 
	private int fragmentVideoCount;

    private static final int PART_VIDEO_OFFSET = 5 * 1000;
	private static final int INTERVAL_TIME = 1000 / 8;	
	
	private boolean addImage = false;
	
	private int currentFrameCount = 0;
    public static final int FRAME_RATE = 8;
	private static Map<String, NBSVideoImageDistribute > videoImageDistributeMap = 
			new ConcurrentHashMap<String, NBSVideoImageDistribute>(); 
	/**
	 * Only the first instance built for a serial number is registered; a later one with the same
	 * serial is left out of the registry and only logs.
	 */
	public NBSVideoImageDistribute(String serialNumber, NBSOnVideoDataOperationListener listener) {
		this.serialNumber = serialNumber;
		this.listener = listener;
		bytesMap = new ConcurrentSkipListMap<Long, byte[]>();
		previousTimestamp = 0;
		fragmentVideoCount = 0;
		bytesList = new ArrayList<byte[]>();
		if (videoImageDistributeMap.containsKey(serialNumber)) {	
			String log = String.format("videoImageDistributeMap already contains device: %s", serialNumber);
			NBSLoggerFormat.deviceLogInfo(serialNumber, log);
			return;
		}
		videoImageDistributeMap.put(serialNumber, this);

	}
	
	/**
	 * Counts every non-null image passed to add, including ones that replaced an equal timestamp;
	 * returns 0 and logs when the device is not registered.
	 */
	public static int getFrameCount(String serialNumber) {
		if (videoImageDistributeMap.containsKey(serialNumber)) {
			return videoImageDistributeMap.get(serialNumber).currentFrameCount;
		} else {
			String log = String.format("videoImageDistributeMap does not contain device: %s", serialNumber);
			NBSLoggerFormat.deviceLogError(serialNumber, log);
			return 0;
		}
	}
	
	public static void resetFrameCount(String serialNumber) {
		if (videoImageDistributeMap.containsKey(serialNumber)) {	
			videoImageDistributeMap.get(serialNumber).currentFrameCount = 0;
		} else {
			String log = String.format("videoImageDistributeMap does not contain device: %s", serialNumber);
			NBSLoggerFormat.deviceLogError(serialNumber, log);
		}
		
	}
	

	@Override
	void work() {
		Map.Entry<Long, byte[]> poll = bytesMap.pollFirstEntry();
		long currentTimestamp = 0;
		byte[] currentBytes = null;
    	if (null != poll) {
    		currentTimestamp = poll.getKey();
    		currentBytes = poll.getValue();
    		// The first image only sets the time baseline and becomes frame one; no gap is filled
    		// yet.
    		if (0 == previousTimestamp) {
				bytesList.add(currentBytes);
				previousTimestamp = currentTimestamp;
				previousBytes = currentBytes;
				return;
			}
    	} else if (previousTimestamp != 0) {
    		currentTimestamp = System.currentTimeMillis();
    		currentBytes = previousBytes;
    	} else {
    		NBSLoggerFormat.error("empty of video map!");
    	}
    	// When the map is empty and there is no baseline, both timestamps are 0, so no frames are
    	// added.
    	previousTimestamp = addBytesToList(bytesList, previousTimestamp, 
    			previousBytes, currentTimestamp, currentBytes);
		previousBytes = currentBytes;
		combineListBytesFrame();
	}
	
	/**
	 * 合成视频文件，从bytesList中生产视频对文件
	 * 如果 bytesList 的 size 不小于40才会进行合成视频文件
	 */
	private void combineListBytesFrame() {
    	int size = bytesList.size();
    	int framesPerFragment = 40;
		// 40 frames at FRAME_RATE 8 give five seconds of video; here length always resolves to 40.
		if (size >= framesPerFragment) {	//合成一段式移除一段
			int length = framesPerFragment > size ?  size : framesPerFragment;

			combineVideoFrame(length);
		}
    }
	
	/**
	 * Frames are numbered from 0 within each fragment and fragments count up from 0; without a
	 * listener the buffered frames are simply dropped.
	 */
	private synchronized void combineVideoFrame(int length) {
		if (length == 0) return;
    	if (listener == null) {
    		bytesList.clear();
    		return;
		}
		if (length > bytesList.size()) {
			length = bytesList.size();
		}

		for (int i = 0; i < length; i++) {
   			listener.generateVideoFrame(bytesList.get(i), i);
		}
		listener.generateVideoFragment(fragmentVideoCount);
		fragmentVideoCount++;
		// Only the frames just sent are removed, so any beyond length stay for the next fragment.
		bytesList.subList(0, length).clear();
		
	}
	

	
	/**
	 * Fills the gap with one frame per whole 125 ms slot. Example: previous 1000, current 1300
	 * gives 300 ms, two slots and 50 ms left, so two copies of the previous image are added and
	 * 1250 is returned; the 50 ms carry into the next gap. A gap under 125 ms adds nothing and
	 * keeps the baseline.
	 */
	private long addBytesToList(ArrayList<byte[]> list, long previousTimestamp,
			byte[] previousBytes, long currentTimestamp, byte[] currentBytes) {
		long time = currentTimestamp - previousTimestamp;
		long remainder = time % INTERVAL_TIME;
		int loop = (int) (time / INTERVAL_TIME);
		for (int i = 0; i < loop; i++) {
			// The new image takes the last slot only when the gap ends exactly on a slot boundary.
			if (i == loop - 1) {
				if (0 == remainder) {
					list.add(currentBytes);
				} else {
					list.add(previousBytes);
				}
			} else {
				list.add(previousBytes);
			}
		}
		return previousTimestamp + loop * INTERVAL_TIME;
	}

	void stop() {
    	NBSLoggerFormat.deviceLogInfo(serialNumber, "start to stop videoImageDistribute");
    	int count = 0;
		// Waits at most four one-second sleeps for the worker to empty the map before discarding
		// what is left.
		while (isLoop()) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				String exception = String.format("thread sleep error, exception: %s", Arrays.toString(e.getStackTrace()));
				NBSLoggerFormat.deviceLogError(serialNumber, exception);
			}
			if (count++ >= 3) {	
				break;
			}
		}
		NBSLoggerFormat.deviceLogInfo(serialNumber, "start to clear bytesMap");
		bytesMap.clear();		
		// Whatever is buffered, even under 40 frames, goes out as the final fragment before the
		// merge call.
		combineVideoFrame(bytesList.size());
		if (listener != null) {
			listener.onVideoMerge(fragmentVideoCount);
		} else {
			NBSLoggerFormat.deviceLogError(serialNumber,"the listener is null");
		}
	}

	@Override
	boolean isLoop() {	
		return !bytesMap.isEmpty();
	}


	@Override
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Routes by the given serial number through the registry, so the image may go to another
	 * instance than the one called.
	 */
	@Override
	public void queueMinicapImageData(String serialNumber, byte[] minicapImg, long timestampInMilli) {
		if (videoImageDistributeMap.containsKey(serialNumber)) {	
			videoImageDistributeMap.get(serialNumber).add(minicapImg, timestampInMilli);
		} else {
			String log = String.format("videoImageDistributeMap does not contain device: %s", serialNumber);
			NBSLoggerFormat.deviceLogInfo(serialNumber, log);
		}

		
	}
	

	@Override
	public synchronized void stopListener() {
		NBSLoggerFormat.deviceLogInfo(serialNumber,
				"videoImageDistribute.stopListener");
		if (videoImageDistributeMap.containsKey(serialNumber)) {
			NBSLoggerFormat.deviceLogInfo(serialNumber,
					"start to remove videoImageDistribute");
			NBSVideoImageDistribute distribute = videoImageDistributeMap
					.remove(serialNumber);
			NBSLoggerFormat.deviceLogInfo(serialNumber, "distribute start to stop");
			distribute.stop();
			NBSLoggerFormat.deviceLogInfo(serialNumber, "distribute stop completely");
		} else {
			String log = String.format(
					"videoImageDistributeMap does not contain the device: %s",
					serialNumber);
			NBSLoggerFormat.deviceLogError(serialNumber, log);
		}
	}
	
	public void setControlDevice(boolean controlDevice) {
		this.controlDevice = controlDevice;
	}
	
	public boolean isControlingDevice() {
		return controlDevice;
	}
    
    void add(byte[] b, long gatheringTime) {
		if (b != null) {	
			currentFrameCount++;
			bytesMap.put(gatheringTime, b);
			this.addImage  = true;
			// Starts the inherited worker when its isWork flag is not set.
			if (!isWork.get()) {
				start();
			}
		}
	}
    
    public boolean hasAddedImage() {
		return addImage;
	}
	
}
