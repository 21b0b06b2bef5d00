/*
 * Boots the controller. At class load, any previous log directory is moved into a timestamped
 * history folder. Main then sets up logging, checks the environment, starts a daily test-directory
 * check, kills any running adb server and sets up the screen, touch, apk and automated-test port
 * ranges. Next it requires an adb instance, a LAN address and a MAC address. Only after that does
 * it start the websocket server, connect the protocol client, schedule the periodic timer task and
 * register a shutdown hook. Every failed check ends the JVM with status 1.
 */
package com.calvevo.controller.main;

import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.config.NBSDirConfig;
import com.calvevo.controller.config.NBSPortConfig;
import com.calvevo.controller.server.netty.NBSProtocolClient;
import com.calvevo.controller.server.websocket.NBSWebsocketServer;
import com.calvevo.controller.system.NBSShutdownWork;
import com.calvevo.controller.task.NBSTimerTask;
import com.calvevo.controller.units.device.base.port.NBSApkPortProvider;
import com.calvevo.controller.units.device.base.port.NBSAutomatedTestPortProvider;
import com.calvevo.controller.units.device.base.port.NBSScreenPortProvider;
import com.calvevo.controller.units.device.base.port.NBSTouchPortProvider;
import com.calvevo.controller.util.NBSAdbUtil;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSLoggerManager;
import com.calvevo.controller.util.NBSNetUtil;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NBSController {
    /**
     * A named Timer thread is not a daemon, so it keeps the JVM running after main returns.
     */
    private static final Timer timer = new Timer("MocMainTimer");

    public static void init() {
        try {
        	Process process;
            String adbPath = NBSDirConfig.ADB_PATH;
            //kill adb server
            if (adbPath != null && !adbPath.isEmpty()) {
            	// Uses the configured adb binary when one is set; otherwise the plain command
            	// relies on adb being on the PATH.
            	String cmd[] = {adbPath, "kill-server"};
                process = Runtime.getRuntime().exec(cmd, null);
            } else {
                process = Runtime.getRuntime().exec("adb kill-server", null);
            }
            // Reading stdout to the end before waitFor keeps the child from blocking on a full
            // pipe. Each byte is echoed as a char.
            InputStream inputStream = process.getInputStream();
            int output;
            while ((output = inputStream.read()) != -1) {
                System.out.print((char) output);
            }
            inputStream.close();
            process.waitFor();
        } catch (Exception e) {
        	// A failed kill is only logged; startup goes on and the port providers are still set
        	// up.
        	NBSLoggerFormat.error(e);
        } 

        NBSScreenPortProvider.init(NBSPortConfig.screenPortStart, NBSPortConfig.screenPortEnd);
        NBSTouchPortProvider.init(NBSPortConfig.touchPortStart, NBSPortConfig.touchPortEnd);
        NBSApkPortProvider.init(NBSPortConfig.apkPortStart, NBSPortConfig.apkPortEnd);
        NBSAutomatedTestPortProvider.init();
    }
    
    public static void moveLogToLogHistoryDirectory(){
    	// Builds ROOT + separator + "log", for example ROOT/log.
    	String logPathStr = MessageFormat.format("{0}{1}log", NBSDirConfig.ROOT, File.separator);
    	File logDir = new File(logPathStr);
    	if(logDir.exists()){
    		DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy_MM_dd_HH_mm_ss");
    		String pattern = fmt.print(DateTime.now());
    		// The log directory ends up at ROOT/logHistory/<yyyy_MM_dd_HH_mm_ss>/log, so each run
    		// gets its own folder, down to the second.
    		String logHistoryPathStr = MessageFormat.format("{0}{1}logHistory{1}{2}", NBSDirConfig.ROOT, File.separator, pattern);
    		File logHistoryFile = new File(logHistoryPathStr);
    		if(!logHistoryFile.exists()){
    			logHistoryFile.mkdirs();
    		}
    		logDir.renameTo(new File(logHistoryFile, logDir.getName()));
    	}
    }

    static {
        // Runs at class load, before main initializes the logger.
        moveLogToLogHistoryDirectory();
    }

    public static void main(String[] args) throws Exception{
    	if(!NBSLoggerManager.isInited()){
    		NBSLoggerManager.initLogger();
    	}
    	
    	if(!NBSGlobals.checkEnvironment()){
            // 环境没有检测成功
            final String message = "fail to check the running environment, it may be due to the environment incorrect installed,"
                    + "the controller already running or some error in config file";
            NBSLoggerFormat.error(message);
            
            System.err.println(message);

            System.exit(1);
        }else{
        	final String message = "check environmet successfully";
            System.out.println(message);
        	NBSLoggerFormat.info(message);
        }
    	
    	deleteOldDataDaily();

        init();
        if (NBSAdbUtil.getADBInstance() == null) {
            final String message = "adb: failed to start daemon";
            NBSLoggerFormat.error(message);

            System.err.println(message);
            System.exit(1);
        }
        try {
            // A null address goes through exitSystem; an exception takes the inline path. Both
            // exit with status 1.
            NBSGlobals.LOCAL_INET_ADDRESS = NBSNetUtil.getLocalHostLANAddress();
            if (NBSGlobals.LOCAL_INET_ADDRESS == null) {
                exitSystem("cannot get the IP of localhost");
            }
        } catch (Exception e) {
            final String message = "cannot get the IP of localhost";
            NBSLoggerFormat.error(message);

            System.err.println(message);
            System.exit(1);
        }
        NBSGlobals.MAC_ADDRESS = NBSNetUtil.getMacAddress(NBSGlobals.LOCAL_INET_ADDRESS);
        if (NBSGlobals.MAC_ADDRESS == null || NBSGlobals.MAC_ADDRESS.isEmpty()) {
            NBSGlobals.MAC_ADDRESS = "";
            exitSystem("cannot get the mac address of localhost");
        }

        final String message = String.format(
                "current IP address is %s, MAC address is %s",
                NBSGlobals.LOCAL_INET_ADDRESS.getHostAddress(),
                NBSGlobals.MAC_ADDRESS);
        NBSLoggerFormat.info(message);

        //启动 socket.io 服务端
        NBSWebsocketServer.start();

        //连接协议服务器
        NBSProtocolClient.connect();

        //每3秒执行一次定时任务
        timer.schedule(new NBSTimerTask(), 2, 3 * 1000);

        // Registered last, so an exit from any earlier check never runs NBSShutdownWork.
        Runtime.getRuntime().addShutdownHook(new Thread(new NBSShutdownWork(), "ShutdownWork"));

    }

    /**
     * Logs the message, prints it to stderr and exits with status 1, so control does not return to
     * the caller.
     */
    public static void exitSystem(final String message) {
        NBSLoggerFormat.error(message);

        System.err.println(message);

        System.exit(1);
    }

    
    public static void deleteOldDataDaily(){
		// Each call creates its own non-daemon Timer, separate from the main timer.
		Timer timer = new Timer();
		TimerTask deleteOldDataDailyTimeTask = new TimerTask(){
			@Override
			public void run() {
				NBSGlobals.checkTestDirectory();
			}
		};
		
		// A delay of 0 runs checkTestDirectory at once, then every 86,400,000 ms, which is 24
		// hours.
		timer.schedule(deleteOldDataDailyTimeTask, 0, 1000 * 60 * 60 * 24);
	}
}
