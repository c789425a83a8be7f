/*
 * Small Windows helpers: finding the current user's desktop folder through the registry, and
 * checking whether a process name appears in tasklist output. WinThemeUtils.changeTheme calls
 * getProcess repeatedly while it waits for the settings window.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsUtils.class);

    /**
     * The default is user.home plus /Desktop. It is replaced by the registry's Shell Folders
     * DESKTOP value when that read succeeds; on failure the error is logged and the default is
     * returned.
     */
    public static File getCurrentUserDesktopDir() {
        File desktopDir = new File(System.getProperty("user.home") + "/Desktop");
        try {
            String pathStr = WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "DESKTOP");
            desktopDir = new File(pathStr);
        } catch (Exception e) {
            LOGGER.error("", e);
        }
        LOGGER.info("桌面路径：{}", desktopDir);
        return desktopDir;
    }

    /**
     * Runs tasklist, collects all of its output and checks whether the lowercased text contains
     * processName, so the name must be passed in lowercase. For example, "systemsettings.exe"
     * matches a row for SystemSettings.exe. A match anywhere in the text counts, and an
     * IOException gives false.
     */
    public static boolean getProcess(String processName) {
        boolean flag = false;
        try {

            Process process = Runtime.getRuntime().exec("cmd /c tasklist ");//执行CMD命令
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            InputStream inputStream = process.getInputStream();


            byte[] b = new byte[256];
            int len;
            // The loop ends when read returns -1 at the end of the stream.
            while ((len = inputStream.read(b)) > 0) {
                byteArrayOutputStream.write(b, 0, len);//将命令执行结果存入byteArrayOutputStream中！
            }
            inputStream.close();
            process.destroy();
            // The bytes are decoded with the platform default charset.
            String s = byteArrayOutputStream.toString();
            if (s.toLowerCase().indexOf(processName) >= 0) {
                flag = true;
            } else {
                flag = false;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return flag;
    }

    public static void main(String[] args) {
        System.out.println("Desktop directory : " + getCurrentUserDesktopDir());
    }

}
