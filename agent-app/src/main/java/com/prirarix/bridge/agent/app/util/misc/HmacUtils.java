/*
 * Computes HMAC-SHA1 or HMAC-MD5 tags over bytes with the JCE Mac API and returns them as
 * uppercase hex. The String overloads encode the key and data as UTF-8 and delegate to the byte
 * versions. Any failure, such as an unavailable algorithm or a rejected key, is rethrown as an
 * unchecked SecurityException.
 */
package com.prirarix.bridge.agent.app.util.misc;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC处理类
 */
public class HmacUtils {

    /**
     * 使用 HMAC-SHA1 签名方法对输入数据进行签名
     * 
     * @param key
     *            密钥
     * @param data
     *            需要Hash的内容
     * @return 大写十六进制形式的摘要
     */
    public static String hmacSha1(byte[] key, byte[] data) {
        try {
            // SecretKeySpec throws IllegalArgumentException for a null or empty key array, which
            // the catch turns into a SecurityException.
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            // SHA-1 gives 20 bytes, so the result is 40 hex characters.
            byte[] bytes = mac.doFinal(data);
            return byte2Hex(bytes);
        } catch (Exception exp) {
            throw new SecurityException("HMAC-Sha1计算出错", exp);
        }
    }

    /**
     * 使用 HMAC-SHA1 签名方法对输入数据进行签名
     * 
     * @param key
     *            密钥
     * @param data
     *            需要Hash的内容
     * @return 大写十六进制形式的摘要
     */
    public static String hmacSha1(String key, String data) {
        try {
            // A null key or data causes a NullPointerException, which is wrapped here. A
            // SecurityException from the byte overload is also caught and wrapped a second time.
            return hmacSha1(key.getBytes("utf-8"), data.getBytes("utf-8"));
        } catch (Exception exp) {
            throw new SecurityException("HMAC-Sha1计算出错", exp);
        }
    }

    /**
     * 使用 HMAC-MD5 签名方法对输入数据进行签名
     * 
     * @param key
     *            密钥
     * @param data
     *            需要Hash的内容
     * @return 大写十六进制形式的摘要
     */
    public static String hmacMd5(byte[] key, byte[] data) {
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacMD5");
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(signingKey);
            // MD5 gives 16 bytes, so the result is 32 hex characters.
            byte[] bytes = mac.doFinal(data);
            return byte2Hex(bytes);
        } catch (Exception exp) {
            throw new SecurityException("HMAC-Md5计算出错", exp);
        }
    }

    /**
     * 使用 HMAC-MD5 签名方法对输入数据进行签名
     * 
     * @param key
     *            密钥
     * @param data
     *            需要Hash的内容
     * @return 大写十六进制形式的摘要
     */
    public static String hmacMd5(String key, String data) {
        try {
            return hmacMd5(key.getBytes("utf-8"), data.getBytes("utf-8"));
        } catch (Exception exp) {
            throw new SecurityException("HMAC-Md5计算出错", exp);
        }
    }

    /**
     * Masking with 0xFF maps signed bytes to 0-255, and single digits get a leading zero, so -1
     * becomes "FF" and 10 becomes "0A". A null array yields "".
     */
    private static String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int n = 0; null != bytes && n < bytes.length; n++) {
            String strTemp = Integer.toHexString(bytes[n] & 0XFF);

            if (strTemp.length() == 1) {
                sb.append('0');
            }
            sb.append(strTemp);
        }

        return sb.toString().toUpperCase();
    }
}
