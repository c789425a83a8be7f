package com.prirarix.bridge.agent.app.service;

import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUpdateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppUpdateService.class);

    /**
     * 更新软件
     * 
     * @param silentMode 静默升级还是手动升级
     * @param delay 执行延迟
     */
    public void update(boolean silentMode, int delay) {
        ThreadUtils.run(() -> {
            try {
                if (silentMode) {
                    ThreadUtils.sleep(delay);
                    LOGGER.info("执行升级程序...");
                    String updaterLocation = System.getProperty("user.dir") + "\\workspace\\updater\\update.bat";
                    LOGGER.info(updaterLocation);
                    // exec only launches the script; the task neither waits for it to finish nor
                    // reads its output.
                    Runtime.getRuntime().exec(new String[] {updaterLocation});
                } else {
                    // 复制一份做手动升级
                    ThreadUtils.sleep(delay);
                    // workspace/updater
                    String source = System.getProperty("user.dir") + "\\workspace\\updater";
                    // workspace/temp/updater
                    String temp = System.getProperty("user.dir") + "\\workspace\\temp\\updater";
                    FileUtils.copyDirectory(new File(source), new File(temp));

                    // workspace/temp/updater/gup.xml 修改升级模式为手动升级 <SilentMode>no</SilentMode>
                    String gupXml = System.getProperty("user.dir") + "\\workspace\\temp\\updater\\gup.xml";
                    // The file is read and written back as GBK. Only the exact text
                    // <SilentMode>yes</SilentMode> is replaced, so any other spelling leaves the
                    // copy unchanged.
                    String xmlStr = FileUtils.readFileToString(new File(gupXml), "GBK");
                    xmlStr = xmlStr.replace("<SilentMode>yes</SilentMode>", "<SilentMode>no</SilentMode>");
                    FileUtils.writeStringToFile(new File(gupXml), xmlStr, "GBK");

                    LOGGER.info("手动触发升级程序...");
                    String updaterLocation = System.getProperty("user.dir") + "\\workspace\\temp\\updater\\update.bat";
                    LOGGER.info(updaterLocation);
                    Runtime.getRuntime().exec(new String[] {updaterLocation});
                }
            } catch (Exception exp) {
                LOGGER.error("", exp);
            }
        });
    }

}
