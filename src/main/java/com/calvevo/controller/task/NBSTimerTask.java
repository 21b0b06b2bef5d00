/*
 * A TimerTask whose run calls each sub-task's run directly on the timer's thread; the constructor
 * installs a new NBSDeviceConnectListenerTask as the only sub-task.
 */
package com.calvevo.controller.task;

import com.calvevo.controller.units.device.base.NBSDeviceConnectListenerTask;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class NBSTimerTask extends TimerTask {
   private static NBSDeviceConnectListenerTask deviceConnectListenerTask;
   List<TimerTask> tasks;

public NBSTimerTask() {
	   deviceConnectListenerTask = new NBSDeviceConnectListenerTask();
	   tasks = new ArrayList<TimerTask>();
	   tasks.add(deviceConnectListenerTask);
   }

@Override
public void run() {
    
    // An exception from a sub-task skips the rest of the list and reaches the timer.
    for (TimerTask task : tasks) {
		task.run();
	}
   }
}
