package com.prirarix.bridge.datasource.bean;

/**
 * Version numbers of the form x.y.z.
 */
public class Version {

    private static final long PART_RANGE = 1_000_000L;

    /**
     * Maps "x.y.z" to x * 10^12 + y * 10^6 + z, so the values order like the versions (1.10.0 comes
     * after 1.9.0). Missing parts count as 0 and a blank version gives 0; each part must be below
     * 10^6.
     */
    public static long getVersionValue(String version) {
        if (version == null || version.trim().isEmpty()) {
            return 0;
        }
        String[] parts = version.trim().split("\\.");
        if (parts.length > 3) {
            throw new IllegalArgumentException("版本号格式错误：" + version);
        }
        long value = 0;
        for (int i = 0; i < 3; i++) {
            long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
            if (part < 0 || part >= PART_RANGE) {
                throw new IllegalArgumentException("版本号格式错误：" + version);
            }
            value = value * PART_RANGE + part;
        }
        return value;
    }
}
