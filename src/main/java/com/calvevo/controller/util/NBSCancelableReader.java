/*
 * A BufferedReader whose readLine runs the blocking read on its own background thread and waits
 * for the result. Another thread can call cancelRead to interrupt that wait. readLine then returns
 * null, just as it does at end of stream or on a read error. close stops the thread first, then
 * closes the wrapped reader.
 */
package com.calvevo.controller.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NBSCancelableReader extends BufferedReader {
    private final ExecutorService executor;
    private Future<String> future;

    public NBSCancelableReader(Reader in) {
        super(in);
        this.executor = Executors.newSingleThreadExecutor();
    }

    // 重写 BufferedReader 的 readLine 方法，支持取消阻塞功能
    @Override
    public String readLine() {
        // 提交一个任务到线程池执行，实际的读操作交给 super.readLine() 方法
        future = executor.submit(() -> super.readLine());

        try {
            // 等待任务结束并获取结果
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // An IOException from the read arrives wrapped in ExecutionException, so callers
            // cannot tell a failed read from end of stream.
            e.printStackTrace();
            return null;
        } catch (CancellationException cancellationException){
            return null;
        }
    }

    // 取消读操作
    public void cancelRead() {
        // 取消之前提交的任务，随机会尝试中断阻塞的操作
        if (future != null) {
            future.cancel(true);
        }
    }

    // 关闭时结束读取线程
    @Override
    public void close() throws IOException {
        executor.shutdownNow();
        super.close();
    }
}
