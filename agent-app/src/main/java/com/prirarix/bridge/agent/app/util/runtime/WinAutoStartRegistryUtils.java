/*
 * Adds, removes and checks a per-user Windows auto-start entry by writing a fixed value name under
 * the current user's Run key through WinRegistryUtils.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import com.prirarix.bridge.agent.app.exception.NoPermissionException;
import com.prirarix.bridge.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

/**
 * 此工具类只用于配置Windows的自动启动项
 *
 */
public class WinAutoStartRegistryUtils {

    private final static String KEY = "PrirarixBridge";

    /**
     * Command line stored as the entry: the quoted executable path followed by the argument
     * AutoRun.
     */
    private final static String VALUE = "\"C:\\Prirarix\\bridge\\小锐云桥.exe\" AutoRun";

    private final static String REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    public static void delete() throws InvocationTargetException, IllegalAccessException {
        WinRegistryUtils.deleteValue(WinRegistryUtils.HKEY_CURRENT_USER, REGISTRY_PATH, KEY);
    }

    public static void add() throws IllegalAccessException, NoPermissionException, InvocationTargetException {
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_CURRENT_USER, REGISTRY_PATH, KEY, VALUE);
    }

    public static boolean isAutoStart() throws InvocationTargetException, IllegalAccessException, NoPermissionException, UnsupportedEncodingException {

        // Any non-blank stored value counts as enabled; its content is not compared with VALUE.
        String value = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, REGISTRY_PATH, KEY);
        if (StringUtils.isNotBlank(value)) {
            return true;
        }

        return false;
    }

    /**
     * Removes the entry, catching and printing only the two reflection exception types.
     */
    public static void main(String[] args) {
        try {
            delete();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
