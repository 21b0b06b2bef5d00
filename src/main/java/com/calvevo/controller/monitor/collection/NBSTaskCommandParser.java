/*
 * Turns a task command JSON string into one of two parser subtypes and exposes their fields
 * through a single base type. parseTaskCommand looks at the top-level keys and hands the full
 * parse to the automated or the manual subclass. Callers then check isAutomatedTest or
 * isManualTest and read values through the getters. Each getter checks the runtime subtype and
 * downcasts to read the subclass field. A field that exists for only one subtype comes back as
 * null, or 0 for getDownload, on the other.
 */
package com.calvevo.controller.monitor.collection;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvevo.controller.util.NBSLoggerFormat;

/**
 * 任务命令解析基类，具体实现类其成员变量存放任务命令解析返回数据（不同类型任务命令返回值有一定差异）
 */
public class NBSTaskCommandParser {
    /**
     * Protected, so only subclasses or code in the same package can construct it; parseTaskCommand
     * gets its instances from the two subclass factories.
     */
    protected NBSTaskCommandParser() {
    }


    /**
     * 根据参数 jsonValue 构建对应的 NBSTaskCommandParser 实现类
     *
     * @return 如果数据非法返回 null 否则返回实现类 {@link NBSAutomatedTestCommandParser} 或者 {@link NBSManualTestCommandParser}
     */
    public static NBSTaskCommandParser parseTaskCommand(String jsonValue) {
        JsonParser parser = new JsonParser();
        NBSTaskCommandParser taskCommandParser = null;
        try {
            // The cast throws ClassCastException when the text is valid JSON but not an object,
            // such as an array; the catch below then logs it and returns null.
            JsonObject jsonObject = (JsonObject) parser.parse(jsonValue);

            // devices is tested first, so a command that carries both devices and serialNumber is
            // treated as automated. A command with neither key leaves taskCommandParser null,
            // which is returned with no log entry.
            if (jsonObject.has("devices")) // 自动化任务会有 devices 字段
            {
                // The raw string is passed on, not the parsed object, so the subclass parses the
                // JSON again.
                taskCommandParser = NBSAutomatedTestCommandParser.parseCommand(jsonValue);
            } else if (jsonObject.has("serialNumber")) // 手动化任务会有 serialNumber 字段
            {
                taskCommandParser = NBSManualTestCommandParser.parseCommand(jsonValue);
            }
        } catch (Exception e) {
            // Any exception from parsing or from either subclass factory ends up here, and the
            // whole command text is written into the log message.
            String message = String.format("parse command error, command: %s, message: %s", jsonValue, e.getMessage());
            NBSLoggerFormat.error(message);

            return null;
        }

        return taskCommandParser;
    }

    public boolean isAutomatedTest() {
        return this instanceof NBSAutomatedTestCommandParser;
    }

    public boolean isManualTest() {
        return this instanceof NBSManualTestCommandParser;
    }

    public String getProjectId() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).projectId;
        } else if (this instanceof NBSManualTestCommandParser) {
            return ((NBSManualTestCommandParser) this).projectId;
        }
        return null;
    }

    public String getTaskId() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).taskId;
        } else if (this instanceof NBSManualTestCommandParser) {
            return ((NBSManualTestCommandParser) this).taskId;
        }
        return null;
    }

    public JsonArray getSerialNumberArray() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).serialNumberArray;
        }
        return null;
    }

    public String getApkPath() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).apkPath;
        }
        return null;
    }

    public String getApkUrl() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).apkUrl;
        }
        return null;
    }

    /**
     * 0 is returned for manual tasks and is also a value the automated subclass may hold, so check
     * isAutomatedTest before treating 0 as meaningful.
     */
    public int getDownload() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).download;
        }
        return 0;
    }

    public String getScriptPath() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).scriptPath;
        }
        return null;
    }

    public String getScriptUrl() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).scriptUrl;
        }
        return null;
    }

    public NBSDeviceTaskInfo.TestMode getTestMode() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).testMode;
        }
        return null;
    }

    public String getMainActivity() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).mainActivity;
        }
        return null;
    }

    public String getSerialNumber() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            // Device serials for automated tasks are read through getSerialNumberArray instead.
            return null; //  自动化测试任务一个任务有多个设备
        } else if (this instanceof NBSManualTestCommandParser) {
            return ((NBSManualTestCommandParser) this).serialNumber;
        }
        return null;
    }

    public String getPackageName() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).packageName;
        } else if (this instanceof NBSManualTestCommandParser) {
            return ((NBSManualTestCommandParser) this).packageName;
        }
        return null;
    }

    public String getAppName() {
        if (this instanceof NBSAutomatedTestCommandParser) {
            return ((NBSAutomatedTestCommandParser) this).appName;
        } else if (this instanceof NBSManualTestCommandParser) {
            return ((NBSManualTestCommandParser) this).appName;
        }
        return null;
    }
}
