/*
 * Switches the Windows desktop to a bundled purple wallpaper and theme, and later puts the user's
 * own back. The static initializer records the user's wallpaper path and current theme file from
 * HKEY_CURRENT_USER. basicTheme extracts the bundled files to a workspace folder, copies the
 * current theme to a temp file beside it and applies the bundled theme. restoreTheme relies on
 * those recorded values and that backup, so basicTheme must run first for a full restore. Every
 * theme switch goes through changeTheme, and every wallpaper switch goes through changeWallpaper.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import com.prirarix.bridge.agent.app.exception.NoPermissionException;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinThemeUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(WinThemeUtils.class);
    /**
     * These relative paths resolve against the process working directory, so the extracted files
     * land in workspace/theme under the directory the agent was started from.
     */
    private static final File WALLPAPER_FILE = new File("workspace/theme/wallpaper-purple.png");
    private static final File BRIDGE_BASIC_THEME = new File("workspace/theme/bridge-basic.theme");
    private static File TEMP_THEME;
    private static String THEME_PATH;
    private static String OLD_IMG_PATH;
    private static File OLD_THEME;

    static {
        // The user's wallpaper and theme are read once at class load. If a read throws, the
        // exception is logged and any field not yet set stays null.
        try {
            OLD_IMG_PATH = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "Wallpaper");
            LOGGER.info("当前桌面背景 = " + OLD_IMG_PATH);
            OLD_THEME = new File(WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Themes", "CurrentTheme"));
            // The backup copy lives in the same folder as the user's current theme file, and
            // THEME_PATH names that folder.
            TEMP_THEME = new File(OLD_THEME.getParent() + File.separator + "temp-theme.theme");
            THEME_PATH = OLD_THEME.getParentFile().getAbsolutePath();
            LOGGER.info("当前主题 = " + OLD_THEME);
        } catch (Exception e) {
            LOGGER.error("读取当前桌面背景和主题失败", e);
        }
    }

    public static void basicTheme() {
        try {
            //应用壁纸
            InputStream inputStream = WinThemeUtils.class.getResourceAsStream("/theme/wallpaper-purple.png");
            // The image is extracted first so that the path handed to Windows points at a real
            // file on disk.
            FileUtils.copyInputStreamToFile(inputStream, WALLPAPER_FILE);
            changeWallpaper(WALLPAPER_FILE.getAbsolutePath());

            //拷贝bridge主题
            InputStream themeInputStream = WinThemeUtils.class.getResourceAsStream("/theme/bridge-basic.theme");
            FileUtils.copyInputStreamToFile(themeInputStream, BRIDGE_BASIC_THEME);

            //备份当前主题
            FileUtils.copyFile(OLD_THEME, TEMP_THEME);

            //切换主题
            changeTheme(BRIDGE_BASIC_THEME);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * The wallpaper is restored first. If the registry's CurrentTheme no longer mentions
     * bridge-basic, the method stops and leaves the theme the user now has.
     */
    public static void restoreTheme() {
        try {
            changeWallpaper(OLD_IMG_PATH);
            String currentTheme = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Themes", "CurrentTheme");
            if (!currentTheme.contains("bridge-basic")) {
                return;
            }
            // It applies the backup copy, copies it back over the original file, and then applies
            // the original path, so the last theme applied is the user's own theme file rather
            // than the temp copy.
            changeTheme(TEMP_THEME);
            FileUtils.copyFile(TEMP_THEME, OLD_THEME);
            changeTheme(OLD_THEME);
            new File(THEME_PATH + "/bridge-basic.theme").delete();
            TEMP_THEME.delete();
            // The wallpaper is set again because applying a theme can also change it.
            // changeWallpaper does nothing when the registry already holds this exact path.
            changeWallpaper(OLD_IMG_PATH);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Opens the .theme file through the shell so that Windows applies it. It then checks up to 20
     * times, 500 ms apart (about 10 s), for systemsettings.exe, and force-kills it the first time
     * it is seen. If the process never shows up, the loop simply ends. A theme file that does not
     * exist is skipped without logging.
     */
    private static void changeTheme(File theme) {
        try {
            if (!theme.exists()) {
                return;
            }
            LOGGER.info("修改主题为：{}", theme.getAbsolutePath());
            Runtime.getRuntime().exec("cmd /c start /b " + theme.getAbsolutePath());
            for (int i = 0; i < 20; i++) {
                Thread.sleep(500);
                if (WindowsUtils.getProcess("systemsettings.exe")) {
                    Runtime.getRuntime().exec("TASKKILL /F /IM systemsettings.exe");
                    return;
                }
            }
        } catch (Exception e) {
            LOGGER.error("切换basic主题失败", e);
        }
    }

    private static interface MyUser32 extends StdCallLibrary {
        /**
         * JNA binds this interface to user32 with the stdcall convention once, when the interface
         * is first used.
         */
        MyUser32 INSTANCE = Native.loadLibrary("user32", MyUser32.class);

        boolean SystemParametersInfoA(int uiAction, int uiParam, String pvParam, int fWinIni);
    }

    /**
     * Writes the path to the Wallpaper registry value, sets WallpaperStyle to 10 and asks user32
     * to reapply the desktop wallpaper. It returns early when the registry already holds the same
     * path, compared as exact case-sensitive strings.
     */
    private static void changeWallpaper(String imgPath) throws IllegalAccessException, NoPermissionException, InvocationTargetException, UnsupportedEncodingException {
        String currentWallpaper = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "Wallpaper");
        if (imgPath.equals(currentWallpaper)) {
            return;
        }
        LOGGER.info("修改桌面背景：{}", imgPath);
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "Wallpaper", imgPath);
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "WallpaperStyle", 10 + "");

        int SPI_SETDESKWALLPAPER = 20;
        // The flags combine as 0x01 | 0x02 = 0x03, which writes the setting to the user profile
        // and broadcasts the settings change.
        int SPIF_UPDATEINIFILE = 0x01;
        int SPIF_SENDWININICHANGE = 0x02;
        MyUser32.INSTANCE.SystemParametersInfoA(SPI_SETDESKWALLPAPER, 0, null, SPIF_UPDATEINIFILE | SPIF_SENDWININICHANGE);
    }

    /**
     * Manual round trip: applies the bundled theme, waits one second, restores, prints the
     * registry wallpaper and writes the recorded original path back.
     */
    public static void main(String[] args) throws IOException, InterruptedException, IllegalAccessException, NoPermissionException, InvocationTargetException {
        System.out.println(OLD_IMG_PATH.equals("C:\\Users\\user01\\Desktop\\新建文件夹\\1002048.jpg"));
        basicTheme();
        Thread.sleep(1000);
        restoreTheme();
        System.out.println("主题已恢复");

        String currentWallpaper = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "Wallpaper");
        System.out.println("currentWallpaper = " + currentWallpaper);
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_CURRENT_USER, "Control Panel\\Desktop", "Wallpaper", OLD_IMG_PATH);
    }

}
