package com.prirarix.bridge.agent.app.util.lang;

import com.prirarix.bridge.common.StringUtils;

/**
 * 脱敏工具类
 */
public class DesensitizationUtils {

    /**
     * 姓名脱敏：保留首尾字，中间用*代替
     * <p>
     * The name is trimmed; one character stays as it is, two give the first and "*", longer names
     * the first, a "*" for each middle character and the last. Blank input comes back unchanged.
     * The same input always gives the same output, so a typed name masked here matches the stored
     * one.
     */
    public static String nameDesensitization(String name) {
        if (StringUtils.isBlank(name)) {
            return name;
        }
        int[] codePoints = name.trim().codePoints().toArray();
        if (codePoints.length == 1) {
            return name.trim();
        }
        StringBuilder sb = new StringBuilder().appendCodePoint(codePoints[0]);
        for (int i = 1; i < codePoints.length - 1; i++) {
            sb.append('*');
        }
        if (codePoints.length == 2) {
            return sb.append('*').toString();
        }
        return sb.appendCodePoint(codePoints[codePoints.length - 1]).toString();
    }
}
