/*
 * JavaFX entry point that shows the main window quickly, then finishes slower setup on a worker
 * thread. start builds the Workbench, installs the global error dialog, loads the app properties
 * plus the workbench and stage into the Injector as its configuration source, injects this
 * instance and displays AgentMainPage. asyncRun then styles and initializes the page on the FX
 * thread. Meanwhile it sets up menus and minimize support, checks for updates, registers the
 * DataSource, runs the database update, and finally calls Controller.hide().
 */
package com.prirarix.bridge.agent.app;

import com.exe4j.Controller;
import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.exception.UncaughtExceptionSupport;
import com.prirarix.bridge.agent.app.service.AppService;
import com.prirarix.bridge.agent.app.service.AppUpdateService;
import com.prirarix.bridge.agent.app.service.WorkbenchService;
import com.prirarix.bridge.agent.app.ui.componenet.worbench.Workbench;
import com.prirarix.bridge.agent.app.ui.page.AgentMainPage;
import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;
import com.prirarix.bridge.agent.app.util.fx.CssLoaderUtils;
import com.prirarix.bridge.datasource.DatasourceServiceFactory;
import com.prirarix.bridge.datasource.db.DbUpdateService;

import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentApp extends Application {
	private static final Logger LOGGER = LoggerFactory.getLogger(AgentApp.class);
	@Inject
	private String appVersion;
	@Inject
	private WorkbenchService workbenchService;
	/**
	 * Built directly rather than injected, because its properties are needed to configure the
	 * Injector before any injection can happen.
	 */
	private AppService appService = new AppService();
	private Stage primaryStage;

	@Override
	public void start(Stage primaryStage) throws IOException {
		this.primaryStage = primaryStage;
		final long start = System.currentTimeMillis();
		final Workbench workbench = new Workbench(primaryStage);
		workbench.setSize(880, 580, 880, 580);
		new UncaughtExceptionSupport(workbench);
		Properties properties = appService.getProperties();
		properties.put("workbench", workbench);
		properties.put("primaryStage", primaryStage);
		// Clearing first means the configuration source set next, with the workbench and stage
		// entries, is the only one that inject and make resolve against.
		Injector.clearAll();
		Injector.setConfigurationSource(key -> properties.get(key));
		// Fills appVersion and workbenchService; the title below reads appVersion, so this must
		// precede it.
		Injector.inject(AgentApp.this);
		LOGGER.info("appVersion = " + appVersion);
		String title = "小锐云桥_v" + appVersion;
		workbench.setTitle(title);
		AgentMainPage mainPage = Injector.make(AgentMainPage.class);
		workbench.setPage(mainPage);
		Scene scene = new Scene(workbench);
		scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
		primaryStage.setScene(scene);
		primaryStage.setTitle("小锐云桥·");
		primaryStage.show();
		primaryStage.toFront();
		// Closing the window goes through mainPage.exit instead of the default close.
		primaryStage.setOnCloseRequest(event -> mainPage.exit());
		LOGGER.info("启动消耗时间：{}ms", (System.currentTimeMillis() - start));
		asyncRun(workbench, mainPage);
	}

	private void asyncRun(Workbench workbench, AgentMainPage mainPage) {
		ThreadUtils.run(() -> {
			try {
				Platform.runLater(() -> {
					// Scene and page changes must run on the FX application thread, so they are
					// queued with runLater from this worker thread.
					CssLoaderUtils.addDefaultStyle(primaryStage.getScene().getStylesheets());
					mainPage.init();
				});
				workbenchService.initSettingMenus(workbench);
				appService.supportMinimize();
				new AppUpdateService().update(true, 3000);
				// Registered before make(DbUpdateService) so that its injected DataSource can be
				// resolved.
				Injector.put(DataSource.class, DatasourceServiceFactory.getDataSource());
				DbUpdateService dbUpdateService = Injector.make(DbUpdateService.class);
				dbUpdateService.update();
				ThreadUtils.sleep(2000);
				Controller.hide();
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		});
	}

	public static void main(String[] args) {
		launch(args);
	}

}
