package com.calvevo.controller.util;

import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;

/**
 * @description MD5 工具类
 */
public class NBSMD5Util {

    /**
     * 计算字符串（UTF-8）的 MD5，返回32位小写十六进制字符串
     */
    public static String MD5(String text) {
        return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
