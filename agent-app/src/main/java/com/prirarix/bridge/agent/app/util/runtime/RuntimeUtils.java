/*
 * Starts Windows Explorer or another program as a separate process. Each method builds the command
 * and starts it without waiting, and only logs an IOException.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuntimeUtils {
    
    private final static Logger LOGGER = LoggerFactory.getLogger(RuntimeUtils.class);
    
    /**
     * Substrings of the os.name property that select the older Explorer argument form in openDir.
     */
    private final static String XP = "XP";
    private final static String WIN_2003 = "2003";

    /**
     * 通过资源管理器打开目录
     */
    public static void openDir(File dir) {

        try {
            Properties props = System.getProperties();
            String osName = props.getProperty("os.name");

            // When os.name contains "XP" or "2003", the path follows "explorer ,"; every other
            // name uses "explorer /open,".
            if (osName.contains(XP) || osName.contains(WIN_2003)) {
                Runtime.getRuntime().exec("explorer , " + dir);
            } else {
                Runtime.getRuntime().exec("explorer /open, " + dir);
            }
        } catch (IOException exp) {
            LOGGER.error("打开" + dir + "发生错误！", exp);
        }

    }
    
    /**
     * 通过资源管理器打开文件所在目录并选中该文件
     */
    public static void openDirAndSelect(File file) {

        try {
            Properties props = System.getProperties();
            String osName = props.getProperty("os.name");

            if (osName.contains(XP) || osName.contains(WIN_2003)) {
                // /select opens the parent folder with the file highlighted; both branches issue
                // this same command.
                Runtime.getRuntime().exec("explorer /select, " + file);
            } else {
                Runtime.getRuntime().exec("explorer /select, " + file);
            }
        } catch (IOException exp) {
            LOGGER.error("打开" + file + "发生错误！", exp);
        }

    }

    /**
     * 在程序所在目录下启动程序
     */
    public static void startProgram(File programPath) {

        try {
            // C:\Program Files\Microsoft FX SDK for Visual Studio 2.0\GrfxCOM\Tutorials\TableOfContents\TutScreens.exe
            File absoluteProgram = programPath.getAbsoluteFile();
            // C:\Program Files\Microsoft FX SDK for Visual Studio 2.0\GrfxCOM\Tutorials\TableOfContents
            File workDir = absoluteProgram.getParentFile();
            ProcessBuilder pb = new ProcessBuilder(absoluteProgram.getPath());
            // Running from the program's own folder lets it resolve relative files next to itself.
            // The started process is not waited on.
            pb.directory(workDir);
            pb.start();
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }

}
