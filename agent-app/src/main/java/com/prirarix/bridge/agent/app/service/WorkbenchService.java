/*
 * Builds the workbench settings popup on the FX thread. A gear label in the top bar opens a
 * JFXPopup whose list holds an auto-start checkbox and entries for checking updates, viewing
 * remote history and exporting the software log. Each entry records a usage event through
 * StatService before doing its work. settingMenu and autoStartMenu use the popupMenus field, so
 * they must run after initSettingMenus creates it, and the list order follows the call order
 * there.
 */
package com.prirarix.bridge.agent.app.service;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXPopup;
import com.prirarix.bridge.agent.app.ui.componenet.dialog.Dialog;
import com.prirarix.bridge.agent.app.ui.componenet.worbench.Workbench;
import com.prirarix.bridge.agent.app.util.fx.ExplorerUtils;
import com.prirarix.bridge.agent.app.util.runtime.WinAutoStartRegistryUtils;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作台业务 
 *
 */
public class WorkbenchService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkbenchService.class);

    @Inject
    protected StatService statService;

    private JFXAlert historyDialog;

    private JFXPopup popupMenus;

    public void initSettingMenus(Workbench workbench) {
        Platform.runLater(() -> {
            popupMenus = new JFXPopup();
            JFXListView<Node> listView = new JFXListView<>();
            popupMenus.setPopupContent(listView);

            // Any click in the list clears the selection and hides the popup, so no row stays
            // highlighted, while the clicked row's own handler still does its work.
            listView.setOnMouseClicked(event -> {
                listView.getSelectionModel().clearSelection();
                popupMenus.hide();
            });
            
            settingMenu(workbench);
            autoStartMenu(workbench, listView);
            updateAppMenu(listView);
            remoteHistoryMenu(workbench, listView);
            softLogMenu(workbench, listView);
        });
    }

    private void settingMenu(Workbench workbench) {
        // The text is a glyph code drawn by the font-awesome style class added below, not readable
        // letters.
        Label settingLbl = new Label("\uf013");
        settingLbl.setTooltip(new Tooltip("系统设置"));
        settingLbl.getStyleClass().add("font-awesome");
        settingLbl.setOnMouseClicked(event -> {
            // Anchors the popup to the gear label, aligned top-right with no horizontal offset and
            // 30 pixels down.
            popupMenus.show(settingLbl, JFXPopup.PopupVPosition.TOP, JFXPopup.PopupHPosition.RIGHT, 0, 30);
            statService.func("agent-page/setting-btn", "代理端页/点击设置按钮");
        });
        workbench.addTopMenu(settingLbl);
    }

    /**
     * @param listView
     */
    private void updateAppMenu(JFXListView<Node> listView) {
        Label updateAppLbl = new Label("检测更新");
        HBox hBox = new HBox(updateAppLbl);
        hBox.setAlignment(Pos.CENTER);

        hBox.setOnMouseClicked(event -> {
            AppUpdateService appUpdateService = new AppUpdateService();
            // Passing false with a zero delay takes the interactive update path immediately.
            appUpdateService.update(false, 0);
            statService.func("agent-page/update-app-btn", "代理端页/点击检测更新按钮");
        });

        listView.getItems().add(hBox);
    }

    private void remoteHistoryMenu(Workbench workbench, JFXListView<Node> listView) {
        Label remoteHistoryLbl = new Label("远程操作记录");
        HBox hBox = new HBox(remoteHistoryLbl);
        hBox.setAlignment(Pos.CENTER);

        hBox.setOnMouseClicked(event -> {
            statService.func("agent-page/remote-history-btn", "代理端页/点击查看历史连接记录按钮");
            try {
                // At most one history dialog is kept: any open one is closed before the FXML is
                // reloaded, so repeated clicks replace it instead of stacking. Modality.NONE keeps
                // the workbench usable while it is open.
                if (historyDialog != null) {
                    historyDialog.close();
                    historyDialog = null;
                }

                StackPane historyPane =
                        FXMLLoader.load(getClass().getResource("/fxml/remote-history.fxml"));
                historyDialog = new Dialog(workbench).open("历史记录", historyPane, Modality.NONE);
            } catch (IOException e) {
                LOGGER.error("", e);
            }
        });

        listView.getItems().add(hBox);
    }

    private void autoStartMenu(Workbench workbench,JFXListView<Node> listView) {
        JFXCheckBox autoStartBox = new JFXCheckBox("自动启动");
        // Only the user's click changes the registry; the shown handler below just reads it back.
        autoStartBox.setOnAction(event -> {
            try {
                if (autoStartBox.isSelected()) {
                    statService.func("agent-page/set-auto-start-btn", "代理端页/打开开机启动");
                    WinAutoStartRegistryUtils.add();
                } else {
                    statService.func("agent-page/cancel-auto-start-btn", "代理端页/关闭开启启动");
                    WinAutoStartRegistryUtils.delete();
                }
            } catch (Exception e) {
                // Any registry write failure, such as missing rights, shows an administrator
                // prompt. The checkbox keeps its new state until the popup next reads the
                // registry.
                new Dialog(workbench).error("设置失败，请使用管理员身份运行");
            }
        });

        // Each time the popup opens, the checkbox is refreshed from the registry, so changes made
        // outside the app appear. A read failure shows the same message as a failed write.
        popupMenus.setOnShown(event -> {
            try {
                boolean isAutoStart = WinAutoStartRegistryUtils.isAutoStart();
                autoStartBox.setSelected(isAutoStart);
            } catch (Exception e) {
                new Dialog(workbench).error("设置失败，请使用管理员身份运行");
            }
        });
        
        HBox hBox = new HBox(autoStartBox);
        hBox.setAlignment(Pos.CENTER);
        listView.getItems().add(hBox);

    }

    private void softLogMenu(Workbench workbench, JFXListView<Node> listView) {
        Label softLogLbl = new Label("打包软件日志");
        HBox hBox = new HBox(softLogLbl);
        hBox.setAlignment(Pos.CENTER);

        hBox.setOnMouseClicked(event -> {
            statService.func("agent-page/soft-log-btn", "代理端页/点击打包软件日志");
            
            // 目标文件
            Stage stage = (Stage) workbench.getScene().getWindow();
            File saveFile = ExplorerUtils.openSaveDialog("小锐云桥日志.txt", "选择日志存放位置",
                    ExplorerUtils.getFileTypeMap(new String[] {"*.txt"}, "TXT"),
                    stage);
            // A null result means the save dialog was cancelled, so nothing is copied.
            if (saveFile == null) {
                return;
            }

            // 源文件
            File dailyLog = new File("workspace/log/daily.txt");

            try {
                FileUtils.copyFile(dailyLog, saveFile);
            } catch (IOException e) {
                LOGGER.error("", e);
                new Dialog(workbench).error("打包软件日志失败");
            }
        });

        listView.getItems().add(hBox);
    }
}
