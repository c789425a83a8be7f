package com.prirarix.mbs.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

/**
 * Stand-in for the Windows registry, which only Windows has: string values by hive, key path and
 * value name, kept across runs in workspace/registry.properties under the working folder. Key paths
 * and value names ignore case, as the registry's do. A value written to a key that does not exist yet
 * creates it. A file that cannot be read or written throws UncheckedIOException. Only the operations
 * that the agent's WinRegistryUtils offers are here.
 */
public final class WindowsRegistry {

    static final File FILE = new File("workspace/registry.properties");

    private WindowsRegistry() {
    }

    /**
     * 读取字符串值，项或值不存在时为 null
     */
    public static synchronized String readString(int hkey, String key, String valueName) {
        return load().getProperty(name(hkey, key, valueName));
    }

    public static synchronized void writeStringValue(int hkey, String key, String valueName, String value) {
        Properties values = load();
        values.setProperty(name(hkey, key, null), "");
        values.setProperty(name(hkey, key, valueName), value);
        store(values);
    }

    /**
     * 删除值（项或值不存在时不变）
     */
    public static synchronized void deleteValue(int hkey, String key, String valueName) {
        Properties values = load();
        if (values.remove(name(hkey, key, valueName)) != null) {
            store(values);
        }
    }

    /**
     * 创建注册表项（已存在时不变）
     */
    public static synchronized void createKey(int hkey, String key) {
        Properties values = load();
        if (values.putIfAbsent(name(hkey, key, null), "") == null) {
            store(values);
        }
    }

    /**
     * "hive|key" marks a key, "hive|key|valueName" holds a value
     */
    private static String name(int hkey, String key, String valueName) {
        String name = Integer.toHexString(hkey) + "|" + key.toLowerCase(Locale.ROOT);
        return valueName == null ? name : name + "|" + valueName.toLowerCase(Locale.ROOT);
    }

    private static Properties load() {
        Properties values = new Properties();
        if (FILE.exists()) {
            try (InputStream in = Files.newInputStream(FILE.toPath())) {
                values.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return values;
    }

    private static void store(Properties values) {
        try {
            Files.createDirectories(FILE.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(FILE.toPath())) {
                values.store(out, "Windows registry stand-in");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
