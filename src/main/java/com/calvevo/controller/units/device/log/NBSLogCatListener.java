/*
 * Receives batches of logcat messages for one device and, when saving is enabled, appends each
 * message as one line to a file. A file left at the same path is deleted when the listener is
 * built, so every run starts a fresh file. Call stop to close the writer.
 */
package com.calvevo.controller.units.device.log;

import com.android.ddmlib.logcat.LogCatListener;
import com.android.ddmlib.logcat.LogCatMessage;
import com.calvevo.controller.util.NBSLoggerFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

/**
 * 用未处理的log信息
 *
 */
public class NBSLogCatListener implements LogCatListener {
	private DateTime startTime = null;
	private String taskId = "";
	private String serialNumber = null;
	private boolean isSavingLog = false;
	private FileWriter saveFileWriter;
	
	/**
	 * 创建实例
	 * @param taskId  用例ID
	 * @param serialNumber 设备序列号
	 */
	public NBSLogCatListener(String taskId, String serialNumber, String logCatPath,boolean isSaving) {
		super();
		this.taskId = taskId;
		this.serialNumber = serialNumber;
		this.startTime = DateTime.now();
		// initTempFile runs before isSavingLog is set; if it fails the writer stays null and log
		// writes nothing.
		if (isSaving)
			initTempFile(logCatPath);
		this.isSavingLog = isSaving;
	}
	
	/**
	 * Leaves taskId as an empty string, which is then used in log calls.
	 */
	@SuppressWarnings("unused")
	public NBSLogCatListener(String serialNumber, String logCatPath,boolean isSaving) {
		super();
		this.serialNumber = serialNumber;
		this.startTime = DateTime.now();
		if (isSaving)
			initTempFile(logCatPath);
		this.isSavingLog = isSaving;
	}
	
	private void initTempFile(String path) {
		
		try {
			File logFile = new File(path);
			if(logFile.exists() && logFile.isFile()){
				boolean deleteResult = logFile.delete();
				NBSLoggerFormat.automatedTestLogInfo(taskId,
						serialNumber,"delete previous logcat for device:"+serialNumber + ", "+deleteResult);
			}
	
		
			saveFileWriter = new FileWriter(path, true);
		} catch(Exception ex) {
			NBSLoggerFormat.deviceLogError(serialNumber, ex);
			ex.printStackTrace();
		}
	}
	
	//一次写入一行
	@Override
	public void log(List<LogCatMessage> msgList) {

		for (LogCatMessage msg : msgList) {
			String logMsg = msg.toString();	
			
			if (isSavingLog) {
				//log msg to file
				try { 
					if (saveFileWriter != null ) {
						// Flushing after every line keeps the file current while logcat is still
						// streaming.
						saveFileWriter.write(logMsg + System.lineSeparator());
						saveFileWriter.flush();
					}
				} catch (Exception e) {
					String errorMsg = String.format("save log fail, exception: %s", e.getMessage());
					NBSLoggerFormat.automatedTestLogError(taskId, serialNumber, errorMsg);
				}
			}

		}			

		
	}

	
	public void stop() {
		if (saveFileWriter != null) {
			try {
				saveFileWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
