/*
 * Abstract StackPane base for pages that holds injected shared objects and declares lifecycle
 * hooks. Subclasses must implement initUi, while destroy, refresh, stop and postAction do nothing
 * unless overridden.
 */
package com.prirarix.bridge.agent.app.ui.page;

import com.prirarix.bridge.agent.app.service.StatService;
import com.prirarix.bridge.agent.app.ui.componenet.worbench.Workbench;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import javax.inject.Inject;

/**
 * Description: 页面基类，用于集中管理注入的基础变量
 */
public abstract class BasePage extends StackPane {
    /**
     * These fields are filled by javax.inject field injection, so they are still null inside a
     * subclass constructor.
     */
    @Inject
    protected Workbench workbench;
    @Inject
    protected Stage primaryStage;
    @Inject
    protected FXMLLoader loader;
    @Inject
    protected StatService statService;

    /**
     * 页面生命周期- 初始化
     */
    protected abstract void initUi();


    /**
     * 页面生命周期-页面销毁
     */
    public void destroy() {}

    /**
     * 页面生命周期-页面刷新
     */
    public void refresh() {}

    /**
     * 页面生命周期-页面停止
     */
    public void stop() {}

    /**
     * 页面生命周期-操作执行后
     */
    public void postAction() {}

}
