package com.calvevo.controller.util;

import org.apache.commons.codec.binary.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import java.nio.charset.StandardCharsets;

/**
 * @description DES 解密工具类（DES/CBC/PKCS5Padding）
 */
public class NBSDesUtil {
    private static final String ALGORITHM = "DES";
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    /**
     * 解密 Base64 编码的密文
     *
     * @param key  密钥（UTF-8 编码后至少8字节，取前8字节）
     * @param iv   初始向量（UTF-8 编码后8字节）
     * @param data Base64 编码的密文
     * @return UTF-8 明文，解密失败时返回 null
     */
    public static String decode(String key, String iv, String data) {
        try {
            byte[] encrypted = Base64.decodeBase64(data.trim());
            DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKey secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            byte[] plain = cipher.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            NBSLoggerFormat.error(String.format("fail to decode data, exception: %s", e));
            return null;
        }
    }
}
