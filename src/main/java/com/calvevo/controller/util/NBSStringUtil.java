package com.calvevo.controller.util;

/**
 * @description 字符串工具类
 */
public class NBSStringUtil {

    /**
     * 比较两个版本号，如 "1.2.10" 与 "1.2.9"，逐段比较每段开头的数字，缺少的段按 0 处理
     *
     * @return 大于0表示 version1 较新，小于0表示 version1 较旧，等于0表示相同
     */
    public static int versionCompare(String version1, String version2) {
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long number1 = i < parts1.length ? leadingNumber(parts1[i]) : 0;
            long number2 = i < parts2.length ? leadingNumber(parts2[i]) : 0;
            if (number1 != number2) {
                return Long.compare(number1, number2);
            }
        }
        return 0;
    }

    private static long leadingNumber(String part) {
        int index = 0;
        while (index < part.length() && Character.isDigit(part.charAt(index))) {
            index++;
        }
        return index == 0 ? 0 : Long.parseLong(part.substring(0, index));
    }
}
