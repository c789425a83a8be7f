/*
 * Collects the settings for a dialog shown inside a parent StackPane: its content (a Region, or an
 * FXML path with its loader), title and text, buttons, type, modality, callbacks, a background
 * Task and the confirm-button text. The setters only store values and do not return the builder,
 * so callers configure it in separate statements and then call build. build hands this whole
 * object to the Dialog constructor, which reads it through the getters. Any field left unset keeps
 * the default declared here, such as WINDOW_MODAL, INFO, the confirm text, and buttons shown.
 */
package com.prirarix.bridge.agent.app.ui.componenet.dialog;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义Dialog，可配置
 *
 */
public class DialogBuilder {
    /**
     * One logger is shared by all builders and exposed through the static getLogger, so other
     * classes can log under this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DialogBuilder.class);

    /**
     * 父窗格
     */
    private StackPane parentPane =null;
    /**
     * 对话框展示内容区域(不是fxml创建的dialog可以用这个)
     */
    private Region regionContent =null;
    /**
     * 对话框展示内容区域(通过fxml创建的dialog传这个)
     */
    private String fxmlPath="";

    /**
     * 如果是通过fxml创建的dialog，则至少拿到这个loader，不然没法确认moudle
     */
    private FXMLLoader loader=null;
    /**
     * 对话框模式
     */
    private Modality modality = Modality.WINDOW_MODAL;
    /**
     * 好的点击回调
     */
    private Dialog.CallbackWhenYes<JFXAlert<Void>> yesCallback=(dialog)->{
        // The default confirm action only closes the alert. A replacement set through
        // setYesCallback does not inherit this close, so it has to call close itself when the
        // alert should be dismissed.
        dialog.close();
    };
    /**
     * 关闭回调
     */
    private Dialog.CallbackWhenClose<JFXAlert<Void>> closeCallback = (dialog) ->{
        // The default close handling likewise just closes the alert, while the default show
        // callback below does nothing.
        dialog.close();
    };
    /**
     * 显示回调
     */
    private Dialog.CallbackWhenShowed<JFXAlert<Void>> showCallback =(dialog)->{

    };
    /**
     * 对话框的标题
     */
    private String title="";
    /**
     * 内容信息
     */
    private String textContent="";
    /**
     * 所有的按钮的列表
     */
    private List<JFXButton> btnList =new ArrayList<>();
    /**
     * 对话框类型
     */
    private DialogType type = DialogType.INFO;
    /**
     * 内容是否是webview
     */
    private boolean webviewEnable=false;

    /**
     * 任务线程
     */
    private Task<Void> task;

    /**
     * 确定按钮的文字
     */
    private String yesBtnText = "确定";
    /**
     * 是否隐藏按钮
     */
    private boolean hiddenBtns = false;

    /**
     * The parent pane is the only value required up front, and setParentPane can still swap it
     * later.
     */
    public DialogBuilder(StackPane parentPane){
        this.parentPane=parentPane;
    }


    /**
     * Each call creates a new Dialog from this builder's settings as they stand at that moment.
     */
    public  Dialog build(){
        return new Dialog(this);
    }

    public StackPane getParentPane() {
        return parentPane;
    }

    public void setParentPane(StackPane parentPane) {
        this.parentPane = parentPane;
    }

    public Region getRegionContent() {
        return regionContent;
    }

    public void setRegionContent(Region regionContent) {
        this.regionContent = regionContent;
    }

    public String getFxmlPath() {
        return fxmlPath;
    }

    public void setFxmlPath(String fxmlPath) {
        this.fxmlPath = fxmlPath;
    }

    public FXMLLoader getLoader() {
        return loader;
    }

    public void setLoader(FXMLLoader loader) {
        this.loader = loader;
    }

    public Modality getModality() {
        return modality;
    }

    public void setModality(Modality modality) {
        this.modality = modality;
    }

    public Dialog.CallbackWhenYes<JFXAlert<Void>> getYesCallback() {
        return yesCallback;
    }

    public void setYesCallback(Dialog.CallbackWhenYes<JFXAlert<Void>>  yesCallback) {
        this.yesCallback = yesCallback;
    }

    public Dialog.CallbackWhenClose<JFXAlert<Void>> getCloseCallback() {
        return closeCallback;
    }

    public void setCloseCallback(Dialog.CallbackWhenClose<JFXAlert<Void>>  closeCallback) {
        this.closeCallback = closeCallback;
    }

    public Dialog.CallbackWhenShowed<JFXAlert<Void>>  getShowCallback() {
        return showCallback;
    }

    public void setShowCallback(Dialog.CallbackWhenShowed<JFXAlert<Void>>  showCallback) {
        this.showCallback = showCallback;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextContent() {
        return textContent;
    }

    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * Returns the live list, so buttons added to it become part of this builder's configuration
     * without calling setBtnList.
     */
    public List<JFXButton> getBtnList() {
        return btnList;
    }

    /**
     * Replaces the list reference, discarding the default empty ArrayList along with anything
     * already added to it.
     */
    public void setBtnList(List<JFXButton> btnList) {
        this.btnList = btnList;
    }

    public DialogType getType() {
        return type;
    }

    public void setType(DialogType type) {
        this.type = type;
    }

    public boolean isWebviewEnable() {
        return webviewEnable;
    }

    public void setWebviewEnable(boolean webviewEnable) {
        this.webviewEnable = webviewEnable;
    }

    public Task<Void> getTask() {
        return task;
    }

    public void setTask(Task<Void> task) {
        this.task = task;
    }

    public String getYesBtnText() {
        return yesBtnText;
    }

    public void setYesBtnText(String yesBtnText) {
        this.yesBtnText = yesBtnText;
    }

    public boolean isHiddenBtns() {
        return hiddenBtns;
    }

    public void setHiddenBtns(boolean hiddenBtns) {
        this.hiddenBtns = hiddenBtns;
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
