/*
 * Serves as the base for the per-device queue drainers. start marks the instance busy and submits
 * it to its own single-thread executor, and run calls work until isLoop reports nothing left.
 * Subclasses call start from add only while isWork is false.
 */
package com.calvevo.controller.units.device.distribute;

import com.calvevo.controller.util.NBSLoggerFormat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class NBSAbstractDistribute implements Runnable {
    AtomicBoolean isWork = new AtomicBoolean(false);

    ExecutorService workerThread;

    NBSAbstractDistribute() {
        workerThread = Executors.newSingleThreadExecutor();
    }

    abstract void work();

    abstract boolean isLoop();

    @Override
    public void run() {
        while (isLoop()) {
            work();
        }
        isWork.set(false);
        // 循环结束后、isWork 复位前加入的事件不会再启动工作线程，这里补上
        if (isLoop()) {
            start();
        }
    }

    synchronized void start() {
        try {
            isWork.set(true);
            // A duplicate submission only waits behind the running one on the single thread. After
            // the executor is shut down, execute throws and the error is logged here.
            workerThread.execute(this);
        } catch (Exception ex) {
            NBSLoggerFormat.error(ex);
        }
    }
}
