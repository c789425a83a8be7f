/*
 * Records where a product is installed and at which version, as Location and Version string values
 * under a per-product key of HKEY_LOCAL_MACHINE, with reads and writes going through
 * WinRegistryUtils.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import com.prirarix.bridge.agent.app.exception.NoPermissionException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

/**
 * 此工具类只用于注册表中更新安装信息
 *
 */
public class WinInstallRegistryUtils {

    public static String getValue(String productId, String key) throws IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, NoPermissionException, UnsupportedEncodingException {
        return WinRegistryUtils.readString(WinRegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\RuiJie\\" + productId, key);
    }

    public static void writeValue(String productId, String key, String value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoPermissionException {
        WinRegistryUtils.createKey(WinRegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\RuiJie\\" + productId);
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_LOCAL_MACHINE, "SOFTWARE\\RuiJie\\" + productId, key,
                value);
    }

    /**
     * 把安装信息更新到注册表中
     *
     * @throws Exception
     */
    public static void update(String productId, String version) throws Exception {

        // 更新安装信息
        try {

            // The install location is taken to be the agent's current working directory
            // (user.dir).
            String location = getValue(productId, "Location");
            String installPath = System.getProperty("user.dir");

            // Nothing is written when both Location and Version already match.
            if (location != null && location.equals(installPath)
                    && version.equals(getValue(productId, "Version"))) {
                return;
            }
            // Both values are rewritten together whenever Location is absent or either value
            // differs. version must be non-null, because equals is called on it.
            writeValue(productId, "Location", installPath);
            writeValue(productId, "Version", version);
        } catch (IllegalAccessException e) {
            // The three registry exception types are wrapped with a message. Other exceptions,
            // such as IllegalArgumentException, propagate unchanged.
            throw new Exception("注册表非法访问异常！", e);
        } catch (InvocationTargetException e) {
            throw new Exception("注册表操作失败！", e);
        } catch (NoPermissionException e) {
            throw new Exception("无读注册表权限！", e);
        }
    }
}
