/*
 * Stores string settings in the Java Preferences user tree under a fixed node path, either
 * directly in that node or in a named child "group" node. Writers flush right away so changes
 * persist, and a BackingStoreException is logged rather than thrown. Readers return "" or a
 * supplied default when a key is absent, and containsKey treats an empty stored value as absent.
 */
package com.prirarix.bridge.agent.app.util.pref;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PreferenceUtils.class);
    /**
     * Resolved against userRoot, so node() creates each missing level of this path on first use.
     */
    private static final String ROOT_NODE = "com/prirarix/bridge/agent";

    /**
     * 键值对，字符串方式保存
     *
     * @param key
     *            键值
     * @param value
     *            值
     */
    public static void put(String key, String value) {
        // node() creates the node if it does not exist, so reads create it as well.
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        // Preferences.put throws an uncaught NullPointerException for a null key or value, and
        // IllegalArgumentException for a key over 80 or a value over 8192 characters.
        preferences.put(key, value);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
    }

    public static void put(String group, String key, String value) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        Preferences groupPref = preferences.node(group);
        groupPref.put(key, value);

        try {
            // Flushing the root node also writes its descendants, which includes the group node
            // changed above.
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
    }

    public static boolean containsKey(String key) {

        try {
            Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
            // With "" as the default, a key stored with an empty value reports false, just as a
            // missing key does.
            String value = preferences.get(key, "");
            if (!"".equals(value)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.error("", e);
            return false;
        }
    }

    public static boolean containsKey(String group, String key) {

        try {
            Preferences preferences = Preferences.userRoot().node(ROOT_NODE);

            // The existence check stops the lookup from creating the group node, which the other
            // group methods do through node(group).
            if (!preferences.nodeExists(group)) {
                return false;
            }

            Preferences groupPref = preferences.node(group);
            String value = groupPref.get(key, "");
            if (!"".equals(value)) {
                return true;
            }
            return false;
        } catch (Exception e) {
            LOGGER.error("", e);
            return false;
        }
    }

    /**
     * 键值对，字符串方式获取
     *
     * @param key
     * @return 键值，默认""
     */
    public static String get(String key) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        return preferences.get(key, "");
    }

    public static List<String> getAllKey(String group) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        // Listing an unknown group creates it as an empty node and returns an empty list.
        Preferences groupPref = preferences.node(group);

        List<String> keyList = new ArrayList<String>();
        try {
            // Arrays.asList gives a fixed-size list, so add or remove on the result throws
            // UnsupportedOperationException. After a failure, the empty ArrayList is returned
            // instead.
            keyList = Arrays.asList(groupPref.keys());
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
        return keyList;
    }

    /**
     * Creates the group node if missing and then returns defaultValue.
     */
    public static String get(String group, String key, String defaultValue) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);

        Preferences groupPref = preferences.node(group);
        return groupPref.get(key, defaultValue);
    }

    /**
     * 键值对，字符串方式获取
     *
     * @param key
     *            键值
     * @param defaultValue
     *            失败返回值
     * @return
     */
    public static String get(String key, String defaultValue) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        return preferences.get(key, defaultValue);
    }

    /**
     * 按key删除
     *
     * @param key
     *            键值
     */
    public static void remove(String key) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        // Removing an absent key does nothing, and the flush still runs.
        preferences.remove(key);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
    }

    public static void remove(String group, String key) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        Preferences groupPref = preferences.node(group);

        groupPref.remove(key);
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
    }

    public static void removeAllkey(String group) {
        Preferences preferences = Preferences.userRoot().node(ROOT_NODE);
        Preferences groupPref = preferences.node(group);

        try {
            // clear removes only this group's keys; the group node and any child nodes remain.
            groupPref.clear();
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("", e);
        }
    }

}
