/*
 * Opens JavaFX file and directory choosers that start in the current user's desktop directory. The
 * save, open and multi-open methods all build their chooser through getChoose, which sets the
 * title, one extension filter per map entry and a suggested file name. getFileTypeMap builds a
 * single-entry map in the shape those methods accept. Each dialog blocks until it is closed and
 * returns null when the user cancels.
 */
package com.prirarix.bridge.agent.app.util.fx;

import com.prirarix.bridge.agent.app.util.runtime.WindowsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplorerUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExplorerUtils.class);

    /**
     * 获取文件选择器
     *
     * @param fileName 文件名称
     * @param title 标题
     * @param extenTypeMap 格式设置
     * @return {@see FileChooser}
     */
    private static FileChooser getChoose(String fileName, String title, Map<String, List<String>> extenTypeMap) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(title);
        // Filters appear in the map's iteration order. A map from getFileTypeMap has only one
        // entry, so order does not matter there.
        for (Map.Entry<String, List<String>> entry : extenTypeMap.entrySet()) {
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter(entry.getKey(), entry.getValue()));
        }
        fileChooser.setInitialDirectory(WindowsUtils.getCurrentUserDesktopDir());
        // The initial name is only a suggestion the user can edit, and it matters mostly for save
        // dialogs.
        fileChooser.setInitialFileName(fileName);
        return fileChooser;
    }

    /**
     * Description: 选择输出目录
     * @param  title
     * @param  stage
     */
    public static File openDirChoose(String title, Stage stage){
        DirectoryChooser directoryChooser = new DirectoryChooser();
        directoryChooser.setTitle(title);
        directoryChooser.setInitialDirectory(WindowsUtils.getCurrentUserDesktopDir());
        // Passing the stage as owner ties the dialog to that window. The result is the chosen
        // directory.
        return  directoryChooser.showDialog(stage);
    }

    /**
     * Description: 打开保存对话框
     * @param  fileName
     * @param  title
     * @param  extenTypeMap
     * @param  stage
     */
    public static File openSaveDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName, title, extenTypeMap);
        return fileChooser.showSaveDialog(stage);
    }

    /**
     * Description: 打开文件对话框
     * @param  fileName
     * @param  title
     * @param  extenTypeMap
     * @param  stage
     */
    public static File openFileDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName, title, extenTypeMap);
        return fileChooser.showOpenDialog(stage);
    }

    /**
     * Description: 打开文件对话框 - 多选
     * @param  fileName
     * @param  title
     * @param  extenTypeMap 文件格式
     * @param  stage
     */
    public static List<File> openMultipleFileDialog(String fileName, String title, Map<String, List<String>> extenTypeMap, Stage stage) {
        FileChooser fileChooser = getChoose(fileName, title, extenTypeMap);
        return fileChooser.showOpenMultipleDialog(stage);
    }

    /**
     * Description: 构建文件类型
     * @param  types
     * @param  name
     */
    public static Map<String, List<String>> getFileTypeMap(String[] types, String name) {
        // Example: types {"*.xlsx", "*.xls"} with name "Excel" give {"Excel": ["*.xlsx",
        // "*.xls"]}, which getChoose turns into one filter labelled Excel.
        Map<String, List<String>> map = new HashMap<>();
        List<String> list = new ArrayList<>();
        // Copies into an ArrayList so the returned list does not depend on the caller's array and
        // can be extended.
        list.addAll(Arrays.asList(types));
        map.put(name, list);
        return map;
    }
}
