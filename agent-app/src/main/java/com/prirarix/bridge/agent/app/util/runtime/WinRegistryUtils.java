/*
 * Reads and writes registry values. Each public method looks up the reflected natives once and
 * caches them, opens the key to get a native handle, calls the native function with
 * zero-terminated byte strings, and closes the handle in finally. Status codes become
 * NoPermissionException for access denied and InvocationTargetException for other failures.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import com.prirarix.bridge.agent.app.exception.NoPermissionException;
import com.prirarix.mbs.stubs.WindowsRegistry;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.prefs.Preferences;

/**
 * Windows 注册表读写
 * <p>
 * Reaches the registry through the native methods of java.util.prefs.WindowsPreferences by
 * reflection (their Java 17 forms, which take and return long handles). Where that class is absent,
 * off Windows, every method hands on to the registry stand-in WindowsRegistry.
 */
public class WinRegistryUtils {

    public static final int HKEY_CURRENT_USER = 0x80000001;

    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private static final int REG_SUCCESS = 0;

    private static final int REG_NOTFOUND = 2;

    private static final int REG_ACCESSDENIED = 5;

    /**
     * Access masks for the open call: full access for writes and deletes, read access for queries.
     */
    private static final int KEY_ALL_ACCESS = 0xf003f;

    private static final int KEY_READ = 0x20019;

    private static final String PREFERENCES_CLASS = "java.util.prefs.WindowsPreferences";

    /**
     * Cached after the first successful lookup. Being volatile, it lets other threads see a fully
     * filled Methods; two threads racing at first use only repeat the lookup.
     */
    private static volatile Methods methods;

    /**
     * Holds the six reflected native methods; filled in methods() and not changed after it is
     * published.
     */
    private static final class Methods {
        private Method regOpenKey;
        private Method regCloseKey;
        private Method regCreateKeyEx;
        private Method regQueryValueEx;
        private Method regSetValueEx;
        private Method regDeleteValue;
    }

    /**
     * Returns null where WindowsPreferences is absent.
     */
    private static Methods methods() throws IllegalAccessException {
        Methods found = methods;
        if (found != null) {
            return found;
        }
        Class<?> prefsClass;
        try {
            // Passing false loads the class without running its static initializer; loading
            // through the same class loader as Preferences finds the JDK's own class.
            prefsClass = Class.forName(PREFERENCES_CLASS, false, Preferences.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing class is the only case that returns null, and each caller then hands the
            // call on to WindowsRegistry.
            return null;
        }
        try {
            found = new Methods();
            found.regOpenKey = method(prefsClass, "WindowsRegOpenKey", long.class, byte[].class, int.class);
            found.regCloseKey = method(prefsClass, "WindowsRegCloseKey", long.class);
            found.regCreateKeyEx = method(prefsClass, "WindowsRegCreateKeyEx", long.class, byte[].class);
            found.regQueryValueEx = method(prefsClass, "WindowsRegQueryValueEx", long.class, byte[].class);
            found.regSetValueEx = method(prefsClass, "WindowsRegSetValueEx", long.class, byte[].class, byte[].class);
            found.regDeleteValue = method(prefsClass, "WindowsRegDeleteValue", long.class, byte[].class);
        } catch (NoSuchMethodException | RuntimeException e) {
            IllegalAccessException exp = new IllegalAccessException("Windows 注册表不可用：" + e);
            exp.initCause(e);
            throw exp;
        }
        methods = found;
        return found;
    }

    private static Method method(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
        Method method = c.getDeclaredMethod(name, types);
        // getDeclaredMethod also finds non-public methods, and setAccessible lets invoke call
        // them.
        method.setAccessible(true);
        return method;
    }

    /**
     * 读取字符串值
     *
     * @return the value, or null when the key or value does not exist
     */
    public static String readString(int hkey, String key, String valueName) throws IllegalAccessException,
            InvocationTargetException, NoPermissionException, UnsupportedEncodingException {
        Methods m = methods();
        if (m == null) {
            return WindowsRegistry.readString(hkey, key, valueName);
        }
        // KEY_READ is enough for a query; a missing key gives handle 0, and the method returns
        // null.
        long handle = openKey(m, hkey, key, KEY_READ);
        if (handle == 0) {
            return null;
        }
        try {
            byte[] value = (byte[]) m.regQueryValueEx.invoke(null, handle, toCstr(valueName));
            // Bytes are decoded in the native charset; trim and the removal of zero characters
            // strip the terminator, so abc followed by a zero byte reads as abc.
            return value == null ? null : new String(value, nativeCharset()).trim().replace("\0", "");
        } finally {
            // Closing in finally keeps the handle from leaking when the query throws.
            m.regCloseKey.invoke(null, handle);
        }
    }

    /**
     * 写入字符串值
     */
    public static void writeStringValue(int hkey, String key, String valueName, String value)
            throws IllegalAccessException, InvocationTargetException, NoPermissionException {
        Methods m = methods();
        if (m == null) {
            WindowsRegistry.writeStringValue(hkey, key, valueName, value);
            return;
        }
        long handle = openKey(m, hkey, key, KEY_ALL_ACCESS);
        if (handle == 0) {
            // Writing needs an existing key; for a new key createKey must run first.
            throw new InvocationTargetException(null, "注册表项不存在：" + key);
        }
        try {
            // The name and the value both go as zero-terminated bytes, and check turns the
            // returned status into an exception.
            int rc = (Integer) m.regSetValueEx.invoke(null, handle, toCstr(valueName), toCstr(value));
            check(rc, key);
        } finally {
            m.regCloseKey.invoke(null, handle);
        }
    }

    /**
     * 删除值（项或值不存在时不变）
     */
    public static void deleteValue(int hkey, String key, String valueName)
            throws IllegalAccessException, InvocationTargetException {
        Methods m = methods();
        if (m == null) {
            WindowsRegistry.deleteValue(hkey, key, valueName);
            return;
        }
        // Opened here rather than through openKey: a missing key returns quietly, and any other
        // failure, access denied included, throws InvocationTargetException carrying the code.
        long[] result = (long[]) m.regOpenKey.invoke(null, (long) hkey, toCstr(key), KEY_ALL_ACCESS);
        // result[0] is the handle and result[1] the status code, the same layout openKey reads.
        if (result[1] == REG_NOTFOUND) {
            return;
        }
        if (result[1] != REG_SUCCESS) {
            throw new InvocationTargetException(null, "打开注册表项失败，rc=" + result[1] + " key=" + key);
        }
        try {
            int rc = (Integer) m.regDeleteValue.invoke(null, result[0], toCstr(valueName));
            // A value that is already absent counts as success, so deleting twice does no harm.
            if (rc != REG_SUCCESS && rc != REG_NOTFOUND) {
                throw new InvocationTargetException(null, "删除注册表值失败，rc=" + rc + " key=" + key + " value=" + valueName);
            }
        } finally {
            m.regCloseKey.invoke(null, result[0]);
        }
    }

    /**
     * 创建注册表项（已存在时不变）
     */
    public static void createKey(int hkey, String key)
            throws IllegalAccessException, InvocationTargetException, NoPermissionException {
        Methods m = methods();
        if (m == null) {
            WindowsRegistry.createKey(hkey, key);
            return;
        }
        // Creates the key or opens the existing one; the handle returned is closed right after the
        // status is checked.
        long[] result = (long[]) m.regCreateKeyEx.invoke(null, (long) hkey, toCstr(key));
        check((int) result[1], key);
        m.regCloseKey.invoke(null, result[0]);
    }

    /**
     * Returns the opened handle, or 0 when the key does not exist.
     */
    private static long openKey(Methods m, int hkey, String key, int access)
            throws IllegalAccessException, InvocationTargetException, NoPermissionException {
        long[] result = (long[]) m.regOpenKey.invoke(null, (long) hkey, toCstr(key), access);
        // Not found is mapped to 0 before check runs, so 0 means only a missing key and every
        // other failure throws.
        if (result[1] == REG_NOTFOUND) {
            return 0;
        }
        check((int) result[1], key);
        return result[0];
    }

    /**
     * Access denied gets its own exception type; every other non-zero code travels in the message
     * of an InvocationTargetException with a null target.
     */
    private static void check(int rc, String key) throws NoPermissionException, InvocationTargetException {
        if (rc == REG_ACCESSDENIED) {
            throw new NoPermissionException("无权限访问注册表：" + key);
        }
        if (rc != REG_SUCCESS) {
            throw new InvocationTargetException(null, "注册表操作失败，rc=" + rc + " key=" + key);
        }
    }

    /**
     * The registry functions take and return text in the system's ANSI code page.
     */
    private static String nativeCharset() {
        // sun.jnu.encoding names the charset the JVM uses for platform strings; when it is unset
        // the default charset is used.
        String encoding = System.getProperty("sun.jnu.encoding");
        return encoding != null ? encoding : Charset.defaultCharset().name();
    }

    private static byte[] toCstr(String str) {
        // Falls back to the default charset when this JVM does not support the native charset's
        // name.
        byte[] bytes = str.getBytes(Charset.isSupported(nativeCharset()) ? Charset.forName(nativeCharset()) : Charset.defaultCharset());
        // The extra byte stays zero in the new array and ends the string for the native side; "ab"
        // becomes three bytes ending in 0.
        byte[] result = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, result, 0, bytes.length);
        return result;
    }
}
