package com.calvevo.controller.util;

import com.android.ddmlib.CollectingOutputReceiver;
import com.android.ddmlib.IDevice;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.common.NBSOperatingSystem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * @description 执行主机命令与设备 shell 命令的工具类
 */
public class NBSShellCommand {

    /**
     * 执行主机命令，返回 stdout 与 stderr 的全部输出（不会返回 null）
     *
     * @param command 命令字符串，按空白拆分参数（同 Runtime.exec(String)）
     */
    public static String getCommandOutput(String command) {
        return getCommandOutput(tokenize(command), null);
    }

    /**
     * 执行主机命令，返回 stdout 与 stderr 的全部输出（不会返回 null）
     */
    public static String getCommandOutput(String[] command) {
        return getCommandOutput(command, null);
    }

    /**
     * 执行主机命令，command 在运行时为 String 或 String[]
     */
    public static String getCommandOutput(Object command) {
        if (command instanceof String) {
            return getCommandOutput((String) command);
        } else if (command instanceof String[]) {
            return getCommandOutput((String[]) command);
        }
        NBSLoggerFormat.error("unsupported command type: " + (command == null ? "null" : command.getClass().getName()));
        return "";
    }

    /**
     * 在指定的工作目录执行主机命令
     *
     * @param command 命令及参数
     * @param workDir 工作目录，为空时使用当前目录
     */
    public static String getCommandOutput(String[] command, String workDir) {
        if (command == null || command.length == 0) {
            NBSLoggerFormat.error("command is null or empty");
            return "";
        }
        StringBuilder output = new StringBuilder();
        Process process = null;
        try {
            process = startProcess(command, workDir);
            readLines(process.getInputStream(), output);
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            NBSLoggerFormat.error(String.format("command interrupted: %s", String.join(" ", command)));
        } catch (Exception e) {
            NBSLoggerFormat.error(String.format("fail to execute command: %s, exception: %s", String.join(" ", command), e.getMessage()));
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return output.toString();
    }

    /**
     * 执行主机命令，超时后杀掉进程，返回已读取到的输出
     *
     * @param command   命令字符串
     * @param timeoutMs 超时时间（毫秒）
     */
    public static String getCommandOutputWithTimeout(String command, long timeoutMs) {
        String[] cmd = tokenize(command);
        if (cmd.length == 0) {
            NBSLoggerFormat.error("command is null or empty");
            return "";
        }
        final StringBuilder output = new StringBuilder();
        Process process = null;
        Thread readerThread = null;
        try {
            process = startProcess(cmd, null);
            final InputStream inputStream = process.getInputStream();
            // 逐行追加，超时后也能拿到已输出的内容
            readerThread = new Thread(() -> readLines(inputStream, output), "commandOutputReader");
            readerThread.setDaemon(true);
            readerThread.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                NBSLoggerFormat.error(String.format("command timeout(%d ms), kill it: %s", timeoutMs, command));
                process.destroyForcibly();
            }
            // 进程结束后，等待读取线程把剩余输出读完（子进程可能仍占用管道，只等一小段时间）
            readerThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            NBSLoggerFormat.error(String.format("command interrupted: %s", command));
        } catch (Exception e) {
            NBSLoggerFormat.error(String.format("fail to execute command: %s, exception: %s", command, e.getMessage()));
        } finally {
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
        // 读取线程可能仍在追加（子进程占用管道），在同一把锁下取出
        synchronized (output) {
            return output.toString();
        }
    }

    /**
     * 构造带 grep 管道的命令：cmd | grep grepArgs
     *
     * @param command  管道前的命令
     * @param grepArgs grep 的参数（原样交给 shell 解析，可以带引号）
     */
    public static String[] getCommandWithPipe(String command, String grepArgs) {
        if (NBSGlobals.OPERATING_SYSTEM == NBSOperatingSystem.WINDOWS) {
            String cmd = String.format("%s | findstr %s", command, grepArgs);
            return new String[]{"cmd", "/c", cmd};
        }
        String cmd = String.format("%s | grep %s", command, grepArgs);
        return new String[]{"/bin/sh", "-c", cmd};
    }

    /**
     * 通过 ddmlib 在设备上执行 shell 命令（不会返回 null）
     */
    public static String getShellCommandOutput(IDevice device, String command) {
        if (device == null) {
            NBSLoggerFormat.error(String.format("device is null, command: %s", command));
            return "";
        }
        String serialNumber = device.getSerialNumber();
        CollectingOutputReceiver receiver = new CollectingOutputReceiver();
        try {
            device.executeShellCommand(command, receiver);
        } catch (Exception e) {
            String message = String.format("fail to execute shell command: %s, exception: %s", command, e);
            NBSLoggerFormat.deviceLogError(serialNumber, message);
        }
        receiver.flush();
        String output = receiver.getOutput();
        return output == null ? "" : output;
    }

    /**
     * 启动主机命令，返回进程对象
     */
    public static Process getProcess(String command) throws IOException {
        return Runtime.getRuntime().exec(command);
    }

    /**
     * 阻塞读取进程的 stdout 与 stderr，每一行都交给 receiver 处理，直到两个流都结束
     */
    public static void executeCommand(Process process, NBSIOutputReceiver receiver) throws InterruptedException {
        BufferedReader inputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        executeCommand(process, inputReader, errorReader, receiver);
    }

    /**
     * 阻塞读取进程的输出，outReader/errReader 可由调用者取消
     */
    public static void executeCommand(Process process, NBSCancelableReader outReader, NBSCancelableReader errReader,
                                      NBSIOutputReceiver receiver) throws InterruptedException {
        executeCommand(process, (BufferedReader) outReader, (BufferedReader) errReader, receiver);
    }

    /**
     * 在当前目录外的工作目录启动命令，返回合并了 stderr 的输出流
     */
    public static BufferedReader getBufferedReader(String[] command, String workDir) throws IOException {
        Process process = startProcess(command, workDir);
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    private static void executeCommand(Process process, BufferedReader outReader, BufferedReader errReader,
                                       NBSIOutputReceiver receiver) throws InterruptedException {
        // stderr 在单独线程读取，stdout 在当前线程读取
        Thread errorThread = new Thread(() -> pumpLines(errReader, receiver), "commandErrorReader");
        errorThread.setDaemon(true);
        errorThread.start();
        try {
            pumpLines(outReader, receiver);
            errorThread.join();
            process.waitFor();
        } finally {
            closeQuietly(outReader);
            closeQuietly(errReader);
        }
    }

    private static void pumpLines(BufferedReader reader, NBSIOutputReceiver receiver) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (receiver != null) {
                    // 两个读取线程共用一个 receiver，串行调用
                    synchronized (receiver) {
                        receiver.processNewLine(line);
                    }
                }
            }
        } catch (IOException e) {
            // 进程被结束或流被关闭
            NBSLoggerFormat.info("stream closed: " + e.getMessage());
        } catch (Exception e) {
            NBSLoggerFormat.error(e);
        }
    }

    private static Process startProcess(String[] command, String workDir) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workDir != null && !workDir.isEmpty()) {
            builder.directory(new File(workDir));
        }
        // stderr 合并到 stdout，例如 java -version 的输出在 stderr
        builder.redirectErrorStream(true);
        return builder.start();
    }

    private static void readLines(InputStream inputStream, StringBuilder output) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (output) {
                    output.append(line).append('\n');
                }
            }
        } catch (IOException e) {
            NBSLoggerFormat.info("stream closed: " + e.getMessage());
        }
    }

    private static String[] tokenize(String command) {
        List<String> tokens = new ArrayList<>();
        if (command != null) {
            StringTokenizer tokenizer = new StringTokenizer(command);
            while (tokenizer.hasMoreTokens()) {
                tokens.add(tokenizer.nextToken());
            }
        }
        return tokens.toArray(new String[0]);
    }

    private static void closeQuietly(BufferedReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
