/*
 * Formats log lines with the caller's source file, method and source line, optionally tagged with
 * a device serial or task id, and sends them to an SLF4J logger through a throttle. Each public
 * method captures the current stack trace and passes it to a getMessage variant, which reads the
 * caller from it. The text then goes to checkHighFrequencyMessage, which checks a shared list of
 * recent messages and either logs normally, logs once with a high-frequency note, or drops the
 * line. The full text, including the call site, is the throttle key, so the same wording from two
 * call sites is counted separately.
 */
package com.calvevo.controller.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 日志输出格式化封装类
 */
public class NBSLoggerFormat {
    private static final Logger logger = LoggerFactory.getLogger(NBSLoggerFormat.class);
    private static final boolean SHOW_LOG = true;
    /**
     * Used by the overloads without a flag: no call chain is appended.
     */
    private static final boolean SHOW_STACK = false;
    private static final String MONITOR_LOG_HEADER = "monitor_log";
    private static final String DEVICE_LOG_HEADER = "device_log";
    /**
     * The list itself is read and changed only inside the synchronized getHighFrequencyMessage.
     */
    private static List<HighFrequencyMessage> highFrequencyMessageList = new ArrayList<HighFrequencyMessage>();

    /**
     * Returns null when the message should be logged normally, and the entry once it has repeated
     * too often. Trace for one text repeated within 10 s gaps: call 1 adds an entry with count 0;
     * calls 2 to 7 raise the count to 6 and still log; call 8 and later see a count above 5 and
     * get the entry back. Each repeat refreshes the timestamp, so a message repeated at least
     * every 10 s stays throttled. After 10 s of quiet it is purged and the cycle starts again with
     * a fresh entry.
     */
    private static synchronized HighFrequencyMessage getHighFrequencyMessage(String message) {
        //先将高频率日志列表进行清理。保留最近10秒内已经出现的日志信息
        for (Iterator<HighFrequencyMessage> iterator = highFrequencyMessageList.iterator(); iterator.hasNext(); ) {
            HighFrequencyMessage highFrequencyMessage = iterator.next();
            if (System.currentTimeMillis() - highFrequencyMessage.timestamp > 10000) {
                iterator.remove();
            }
        }
        boolean isContaining = false;
        for (Iterator<HighFrequencyMessage> iterator = highFrequencyMessageList.iterator(); iterator.hasNext(); ) {
            HighFrequencyMessage highFrequencyMessage = iterator.next();
            if (highFrequencyMessage.message.equals(message)) {
                isContaining = true;
                highFrequencyMessage.timestamp = System.currentTimeMillis();
                if (highFrequencyMessage.count > 5) {
                    return highFrequencyMessage;
                } else {
                    highFrequencyMessage.count += 1;
                }
            }
        }

        //如果高频日志列表中没有，则新增
        if (!isContaining) {
            HighFrequencyMessage highFrequencyMessage = new HighFrequencyMessage();
            highFrequencyMessage.message = message;
            highFrequencyMessage.timestamp = System.currentTimeMillis();
            highFrequencyMessage.count = 0L;
            highFrequencyMessageList.add(highFrequencyMessage);
        }
        return null;
    }


    private static String getMessage(StackTraceElement[] stackTraceElements, String message, boolean showsStack) {
        // Index 0 is Thread.getStackTrace and index 1 is the public logging method, so index 2 is
        // the code that called the logger. Each public method must call getStackTrace itself and
        // pass the result straight here, or the reported site shifts. Output looks like Foo.java,
        // run, 42, message: text.
        StackTraceElement stackTraceElement = stackTraceElements[2];
        message = message != null ? message : "";
        int lineNumber = stackTraceElement.getLineNumber();
        String sourceFileName = stackTraceElement.getFileName();
        String methodName = stackTraceElement.getMethodName();
        if (showsStack) {
            return String.format("%s, %s, %d, message: %s, stack: %s", sourceFileName, methodName, lineNumber, message, getMethodStack(stackTraceElements));
        } else {
            return String.format("%s, %s, %d, message: %s", sourceFileName, methodName, lineNumber, message);
        }
    }

    /**
     * Adds a device_log prefix and the serial, e.g. device_log, Foo.java, run, 42, device: SN1,
     * message: text. A null serial or message becomes empty.
     */
    private static String getMessage(String serialNumber, StackTraceElement[] stackTraceElements, String message, boolean showsStack) {
        StackTraceElement stackTraceElement = stackTraceElements[2];
        serialNumber = serialNumber != null ? serialNumber : "";
        message = message != null ? message : "";
        int lineNumber = stackTraceElement.getLineNumber();
        String sourceFileName = stackTraceElement.getFileName();
        String methodName = stackTraceElement.getMethodName();
        if (showsStack) {
            return String.format("%s, %s, %s, %d, device: %s, message: %s, stack: %s", DEVICE_LOG_HEADER, sourceFileName, methodName, lineNumber, serialNumber, message, getMethodStack(stackTraceElements));
        } else {
            return String.format("%s, %s, %s, %d, device: %s, message: %s", DEVICE_LOG_HEADER, sourceFileName, methodName, lineNumber, serialNumber, message);
        }
    }

    private static String getMessage(String taskId, String serialNumber, StackTraceElement[] stackTraceElements, String message, boolean showsStack) {
        StackTraceElement stackTraceElement = stackTraceElements[2];
        // Blank ids are left out rather than printed empty. With taskId t1 and a blank serial, the
        // line is monitor_log, Foo.java, run, 42, taskId: t1, message: x.
        taskId = StringUtil.isBlank(taskId) ? "" : String.format(" taskId: %s,", taskId);
        serialNumber = StringUtil.isBlank(serialNumber) ? "" : String.format(" serialNumber: %s,", serialNumber);
        message = message != null ? message : "";
        int lineNumber = stackTraceElement.getLineNumber();
        String sourceFileName = stackTraceElement.getFileName();
        String methodName = stackTraceElement.getMethodName();
        return String.format("%s, %s, %s, %d,%s%s message: %s", MONITOR_LOG_HEADER, sourceFileName, methodName, lineNumber, taskId, serialNumber, message);
    }

    /**
     * Joins frames from the caller outward as Class.method(line), separated by ->, for example
     * Foo.run(42)->Bar.main(10).
     */
    private static String getMethodStack(StackTraceElement[] stackTraceElements) {
        StringBuilder calledStack = new StringBuilder();
        for (int i = 2; i < stackTraceElements.length; i++) {
            StackTraceElement element = stackTraceElements[i];
            // 生成的类没有源文件名，用类名代替
            String fileName = element.getFileName();
            // Foo.java becomes Foo. Frames with no file name, or with no dot after the first
            // character, use the fully qualified class name.
            String className = fileName != null && fileName.indexOf('.') > 0 ? fileName.substring(0, fileName.indexOf('.')) : element.getClassName();
            String methodName = element.getMethodName();
            int line = element.getLineNumber();
            if (i == 2) {
                calledStack.append(className).append('.').append(methodName).append('(').append(line).append(')');
            } else {
                calledStack.append("->").append(className).append('.').append(methodName).append('(').append(line).append(')');
            }
        }
        return calledStack.toString();
    }

    /**
     * Logs normally while the message is not throttled. When it first becomes throttled, it logs
     * once with a trailing note. After that it logs nothing until the entry expires.
     */
    private static void checkHighFrequencyMessage(String message, LogLevel logLevel) {
        HighFrequencyMessage highFrequencyMessage = getHighFrequencyMessage(message);
        if (highFrequencyMessage == null) {
            showMessage(logLevel, message);
        } else if (!highFrequencyMessage.hasShowTip) {
            highFrequencyMessage.hasShowTip = true;
            String newMessage = message + ". this message is high frequency message!";
            showMessage(logLevel, newMessage);
        }
    }

    /**
     * Applies the same rule with an exception, but puts the note first. Exception calls pass an
     * empty message, so the key is only the call site, and different exceptions from one site
     * share a count.
     */
    private static void checkHighFrequencyMessage(String message, LogLevel logLevel, Exception exception) {
        HighFrequencyMessage highFrequencyMessage = getHighFrequencyMessage(message);
        if (highFrequencyMessage == null) {
            showMessage(logLevel, message, exception);
        } else if (!highFrequencyMessage.hasShowTip) {
            highFrequencyMessage.hasShowTip = true;
            String newMessage = "this message is high frequency message: " + message;
            showMessage(logLevel, newMessage, exception);
        }
    }

    private static void showMessage(LogLevel logLevel, String message) {
        switch (logLevel) {
            case info:
                logger.info(message);
                break;
            case warn:
                logger.warn(message);
                break;
            case error:
                logger.error(message);
                break;
            default:
                logger.error(message);
                break;
        }

    }

    private static void showMessage(LogLevel logLevel, String message, Exception exception) {
        switch (logLevel) {
            case info:
                logger.info(message, exception);
                break;
            case warn:
                logger.warn(message, exception);
                break;
            case error:
                logger.error(message, exception);
                break;
            default:
                logger.error(message, exception);
                break;
        }
    }

    /**
     * The overloads with showStackinfo append the caller chain when it is true. In the monitor_log
     * format the flag is passed but not used.
     */
    public static void info(String message, boolean showStackinfo) {
        String msg = getMessage(Thread.currentThread().getStackTrace(), message, showStackinfo);
        checkHighFrequencyMessage(msg, LogLevel.info);
    }

    public static void error(String message, boolean showStackinfo) {
        String msg = getMessage(Thread.currentThread().getStackTrace(), message, showStackinfo);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    public static void deviceLogInfo(String serialNumber, String message, boolean showStackinfo) {
        String msg = getMessage(serialNumber, Thread.currentThread().getStackTrace(), message, showStackinfo);
        checkHighFrequencyMessage(msg, LogLevel.info);
    }

    public static void deviceLogError(String serialNumber, String message, boolean showStackinfo) {
        String msg = getMessage(serialNumber, Thread.currentThread().getStackTrace(), message, showStackinfo);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    public static void automatedTestLogError(String taskId, String serialNumber, String message, boolean showStackinfo) {
        String msg = getMessage(taskId, serialNumber, Thread.currentThread().getStackTrace(), message, showStackinfo);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    public static void info(String message) {
        String msg = getMessage(Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.info);
    }

    public static void error(String message) {
        String msg = getMessage(Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    /**
     * The exception and its stack trace go to SLF4J as the throwable argument, and the text holds
     * only the call site.
     */
    public static void error(Exception e) {
        String msg = getMessage(Thread.currentThread().getStackTrace(), "", SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error, e);
    }

    public static void deviceLogInfo(String serialNumber, String message) {
        String msg = getMessage(serialNumber, Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.info);
    }

    public static void deviceLogError(String serialNumber, String message) {
        String msg = getMessage(serialNumber, Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    public static void deviceLogError(String serialNumber, Exception exception) {
        String msg = getMessage(serialNumber, Thread.currentThread().getStackTrace(), "", SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error, exception);
    }


    public static void automatedTestLogInfo(String taskId, String serialNumber, String message) {
        String msg = getMessage(taskId, serialNumber, Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.info);
    }

    public static void automatedTestLogError(String taskId, String serialNumber, String message) {
        String msg = getMessage(taskId, serialNumber, Thread.currentThread().getStackTrace(), message, SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error);
    }

    public static void automatedTestLogError(String taskId, String serialNumber, Exception e) {
        String msg = getMessage(taskId, serialNumber, Thread.currentThread().getStackTrace(), "", SHOW_STACK);
        checkHighFrequencyMessage(msg, LogLevel.error, e);
    }

    /**
     * Throttle state for one message text: when it was last seen, how many repeats since it was
     * added, and whether the high-frequency note has been printed.
     */
    private static class HighFrequencyMessage {
        public String message = "";
        public long timestamp = 0L;
        public long count = 0;
        public boolean hasShowTip = false;
    }

    private enum LogLevel {
        info,
        warn,
        error
    }
}
