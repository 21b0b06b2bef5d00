package com.calvevo.controller.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.OutputStreamAppender;
import com.calvevo.controller.config.NBSDirConfig;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.LoggerFactory;

/**
 * 日志初始化：写入 ROOT/log/controller.log，同时输出到控制台
 */
public class NBSLoggerManager {
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %msg%n";
    private static boolean inited = false;

    public static boolean isInited() {
        return inited;
    }

    public static synchronized void initLogger() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.INFO);

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setFile(MessageFormat.format("{0}{1}log{1}controller.log", NBSDirConfig.ROOT, File.separator));
        addAppender(context, root, fileAppender, "FILE");
        addAppender(context, root, new ConsoleAppender<>(), "CONSOLE");
        inited = true;
    }

    private static void addAppender(LoggerContext context, Logger root,
                                    OutputStreamAppender<ILoggingEvent> appender, String name) {
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();
        appender.setContext(context);
        appender.setName(name);
        appender.setEncoder(encoder);
        appender.start();
        root.addAppender(appender);
    }
}
