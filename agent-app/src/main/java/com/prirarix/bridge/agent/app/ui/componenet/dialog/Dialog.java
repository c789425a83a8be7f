/*
 * Builds and shows JFoenix alert dialogs whose body is a label, a text node, a read-only text
 * area, any region or an FXML-loaded pane, under a heading that holds a title, a drag handle and a
 * close button. Most public helpers are overloads that fill in a title, button text and
 * WINDOW_MODAL, then pass to open(title, content, btnList, modality). That method sizes the layout
 * from the body, finds the owner window through the parentPane or stage field, binds Space and
 * Enter, and shows the alert. The DialogBuilder constructor takes its own route through the
 * private handle methods. Progress dialogs load a fixed FXML, turn the close button and Escape
 * into a hint, and pass the alert and task to the FXML controller.
 */
package com.prirarix.bridge.agent.app.ui.componenet.dialog;

import com.jfoenix.animation.alert.JFXAlertAnimation;
import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialogLayout;
import com.jfoenix.controls.JFXTextArea;
import com.prirarix.bridge.agent.app.ui.controller.DialogProgressController;
import com.prirarix.bridge.agent.app.util.fx.CssLoaderUtils;
import com.prirarix.bridge.agent.app.util.fx.DragUtils;
import com.prirarix.bridge.common.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打卡弹窗工具类
 */
public class Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(Dialog.class);

	// 如果dialog中有button功能,需要添加默认事件
	public interface CallbackWhenYes<T> {
		/**
		 * 弹窗确认后执行回调
		 *
		 * @param t
		 */
		void yes(T t);
	}

	/**
	 * Runs from error(content, yes, close) when a close is requested, and from the cancel button
	 * of builder-made CONFIRM dialogs.
	 */
	public interface CallbackWhenClose<T> {
		/**
		 * 弹窗关闭后执行回调
		 *
		 * @param t
		 */
		void close(T t);
	}

	public interface CallbackWhenShowed<T> {
		/**
		 * 弹窗打开后执行回调
		 *
		 * @param t
		 */
		void showed(T t);
	}

	/**
	 * Gives open its owner window for WINDOW_MODAL dialogs. It stays null when the Stage or
	 * DialogBuilder constructor is used.
	 */
	private StackPane parentPane;
	/**
	 * Used as the owner only when parentPane is null, so a Stage-built Dialog owns its
	 * WINDOW_MODAL dialogs directly.
	 */
	private Stage stage;

	public Dialog(StackPane parentPane) {
		this.parentPane = parentPane;
	}

	public Dialog(Stage stage) {
		this.stage = stage;
	}

	/**
	 * Order matters: the body is loaded first so the FXML controller exists for progressHandle,
	 * and dialogHandle adds the heading close button that progressHandle later looks up. The
	 * dialog is shown last. This constructor leaves the parentPane field null.
	 */
	public Dialog(DialogBuilder param) {
		Region content = dialogBodyHandle(param);
		JFXDialogLayout dialogLayout = dialogLayoutHandle(content);
		JFXAlert<Void> dialog = dialogHandle(dialogLayout, param);
		dialogCssHandle(dialog, param);
		dialogBtnHandle(dialog, dialogLayout, param);
		progressHandle(dialog, param);
		dialog.show();
	}

	/**
	 * The String variants of info, warn and error wrap the call in Platform.runLater, so they may
	 * be called from worker threads. The dialog is built on a later FX pulse and nothing is
	 * returned to the caller.
	 */
	public void info(String content) {
		Platform.runLater(() -> infoWithCallback("提示", content, (dialog) -> {
			dialog.close();
		}));
	}

	/**
	 * Unlike the String variant this runs at once, so it must be called on the FX application
	 * thread.
	 */
	public void info(Region content) {
		infoWithCallback("提示", content, "确定", (dialog) -> {
			dialog.close();
		});
	}

	/**
	 * The HBox has a fixed preferred size of 360x240, and open copies that size onto the layout.
	 * Long text is laid out inside it and does not widen the dialog.
	 */
	public void infoWithMoreText(String content) {
		Platform.runLater(() -> {
			Text contentNode = new Text(content);
			HBox box = new HBox();
			box.setPrefWidth(360);
			box.setPrefHeight(240);
			box.getChildren().add(contentNode);
			contentNode.setStyle("-fx-font-size: 14");
			box.setAlignment(Pos.CENTER);
			infoWithCallback("提示", box, "确定", (dialog) -> {
				dialog.close();
			});
		});
	}

	/**
	 * Same route as infoWithMoreText, with a 600x400 box and a non-editable area, so long content
	 * can scroll instead of overflowing.
	 */
	public void infoWithMoreTextArea(String content) {
		Platform.runLater(() -> {
			JFXTextArea jfxTextArea = new JFXTextArea(content);
			jfxTextArea.setEditable(false);
			jfxTextArea.getStyleClass().add("default-background-color");
			HBox box = new HBox();
			box.setPrefWidth(600);
			box.setPrefHeight(400);
			box.getChildren().add(jfxTextArea);
			jfxTextArea.setStyle("-fx-font-size: 14");
			box.setAlignment(Pos.CENTER);
			infoWithCallback("提示", box, "确定", (dialog) -> {
				dialog.close();
			});
		});
	}

	public JFXAlert<Void> infoWithCallback(String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		return infoWithCallback(title, content, Modality.WINDOW_MODAL, yesCallback);
	}

	public JFXAlert<Void> infoWithCallback(String title, String content, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		// The label gets a 360x240 preferred size, so open gives every plain-text info dialog that
		// body size.
		Label contentNode = new Label(content);
		contentNode.setStyle("-fx-font-size: 14");
		contentNode.setPrefWidth(360);
		contentNode.setPrefHeight(240);
		contentNode.setAlignment(Pos.CENTER);
		return infoWithCallback(title, contentNode, "确定", modality, yesCallback);
	}

	public JFXAlert<Void> infoWithCallback(String title, Region content, String yesText,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		return infoWithCallback(title, content, yesText, Modality.WINDOW_MODAL, yesCallback);
	}

	/**
	 * Core of the info family: a single button, which is also the one Enter fires. A null
	 * yesCallback leaves the button with no action. The result is null when open returns null
	 * because parentPane is not yet in a scene.
	 */
	public JFXAlert<Void> infoWithCallback(String title, Region content, String yesText, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		List<JFXButton> btnList = new ArrayList<>();
		JFXButton yesBtn = createOkButton(yesText);
		btnList.add(yesBtn);
		JFXAlert<Void> jfxAlert = open(title, content, btnList, modality);
		if (null != yesCallback) {
			yesBtn.setOnAction(event -> {
				if (Objects.isNull(yesCallback)) {
					return;
				}
				yesCallback.yes(jfxAlert);
			});
		}
		return jfxAlert;
	}

	/**
	 * fxmlPath must be a full URL string, such as the getResource(...).toExternalForm() form used
	 * by progress, because fxmlLoad parses it with new URL.
	 */
	public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlPath) {

		return infoWithFxml(loader, title, "确定", fxmlPath, Modality.WINDOW_MODAL);
	}

	public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String fxmlPath, Modality modality) {

		return infoWithFxml(loader, title, "确定", fxmlPath, modality);
	}

	public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlPath) {

		return infoWithFxml(loader, title, yesText, fxmlPath, Modality.WINDOW_MODAL);
	}

	public JFXAlert<Void> infoWithFxml(FXMLLoader loader, String title, String yesText, String fxmlPath,
			Modality modality) {

		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return infoWithCallback(title, stackPane, yesText, modality, (dialog) -> {
			dialog.close();
		});
	}

	public JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlPath,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {

		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return infoWithCallback(title, stackPane, "确定", yesCallback);
	}

	public JFXAlert<Void> infoWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlPath,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {

		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return infoWithCallback(title, stackPane, yesText, yesCallback);
	}

	public void warn(String content) {
		Platform.runLater(() -> infoWithCallback("警告", content, (dialog) -> {
			dialog.close();
		}));
	}

	public void warn(Region content) {
		infoWithCallback("警告", content, "确定", (dialog) -> {
			dialog.close();
		});
	}

	public void error(String content) {
		Platform.runLater(() -> infoWithCallback("错误", content, (dialog) -> {
			dialog.close();
		}));
	}

	public void errorWithText(String content) {
		Platform.runLater(() -> {
			Text contentNode = new Text(content);
			HBox box = new HBox();
			box.setPrefWidth(360);
			box.setPrefHeight(240);
			box.getChildren().add(contentNode);
			contentNode.setStyle("-fx-font-size: 14");
			box.setAlignment(Pos.CENTER);
			infoWithCallback("错误", box, "确定", (dialog) -> {
				dialog.close();
			});
		});

	}

	
	/**
	 * The close callback is attached through setOnCloseRequest. The null check covers open
	 * returning null, for example when parentPane has no scene yet.
	 */
	public void error(String content, CallbackWhenYes<JFXAlert<Void>> yesCallback,
			CallbackWhenClose<JFXAlert<Void>> closeCallback) {
		Platform.runLater(() -> {
			JFXAlert<Void> dialog = infoWithCallback("错误", content, yesCallback);
			if (dialog != null) {
				dialog.setOnCloseRequest(event -> {
					closeCallback.close(dialog);
				});
			}
		});
	}

	public void error(String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		Platform.runLater(() -> infoWithCallback("错误", content, yesCallback));
	}

	/**
	 * Every String-content confirm overload wraps the text with createLabel, so its body is
	 * 360x240, like the info label.
	 */
	public JFXAlert<Void> confirmWithCallback(String title, String content, CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		Label contentLbl = createLabel(content);
		return confirmWithCallback(title, contentLbl, "确定", Modality.WINDOW_MODAL, yesCallback);
	}

	public JFXAlert<Void> confirmWithCallback(String title, String content, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		Label contentLbl = createLabel(content);
		return confirmWithCallback(title, contentLbl, "确定", modality, yesCallback);
	}

	public JFXAlert<Void> confirmWithCallback(String title, Region content,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		return confirmWithCallback(title, content, "确定", Modality.WINDOW_MODAL, yesCallback);
	}

	public JFXAlert<Void> confirmWithCallback(String title, Region content, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		return confirmWithCallback(title, content, "确定", modality, yesCallback);
	}

	public JFXAlert<Void> confirmWithCallback(String title, String content, String yesText,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		Label contentLbl = createLabel(content);
		return confirmWithCallback(title, contentLbl, yesText, Modality.WINDOW_MODAL, yesCallback);
	}

	public JFXAlert<Void> confirmWithCallback(String title, String content, String yesText, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		Label contentLbl = createLabel(content);
		return confirmWithCallback(title, contentLbl, yesText, modality, yesCallback);
	}

	/**
	 * The Yes button only calls yesCallback, so the callback must close the dialog if closing is
	 * wanted. Cancel closes it directly. Yes is added first, so Enter triggers the callback. A
	 * yesCallback is needed because the click handler calls it unchecked.
	 */
	public JFXAlert<Void> confirmWithCallback(String title, Region content, String yesText, Modality modality,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {
		List<JFXButton> btnList = new ArrayList<>();
		JFXButton yesBtn = createOkButton(yesText);
		btnList.add(yesBtn);
		JFXButton cancelBtn = createCancelButton("取消");
		btnList.add(cancelBtn);
		JFXAlert<Void> dialog = open(title, content, btnList, modality);
		yesBtn.setOnAction(event -> yesCallback.yes(dialog));
		cancelBtn.setOnAction(event -> dialog.close());
		return dialog;
	}

	public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String fxmlPath,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {

		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return confirmWithCallback(title, stackPane, yesCallback);
	}

	public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, String fxmlPath,
			CallbackWhenYes<JFXAlert<Void>> yesCallback) {

		return confirmWithFxmlAndCallback(loader, title, yesText, Modality.WINDOW_MODAL, fxmlPath, yesCallback);
	}

	public JFXAlert<Void> confirmWithFxmlAndCallback(FXMLLoader loader, String title, String yesText, Modality modality,
			String fxmlPath, CallbackWhenYes<JFXAlert<Void>> yesCallback) {

		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return confirmWithCallback(title, stackPane, yesText, modality, yesCallback);
	}

	/**
	 * The style classes are matched by the dialog.css stylesheet that open adds to every dialog
	 * pane.
	 */
	public JFXButton createOkButton(String btnText) {
		JFXButton okBtn = new JFXButton(btnText);
		okBtn.getStyleClass().addAll("button-ok", "rfx-button");
		return okBtn;
	}

	private static JFXButton createCancelButton(String btnText) {
		JFXButton cancelBtn = new JFXButton(btnText);
		cancelBtn.getStyleClass().addAll("button-cancel");
		return cancelBtn;
	}

	/**
	 * Shared by the confirm overloads and by the DialogBuilder text fallback in dialogBodyHandle.
	 */
	private static Label createLabel(String content) {
		Label contentLbl = new Label(content);
		contentLbl.setPrefWidth(360);
		contentLbl.setPrefHeight(240);
		contentLbl.setAlignment(Pos.CENTER);
		contentLbl.setStyle("-fx-font-size: 14");
		return contentLbl;
	}
	
	/**
	 * @param title   标题
	 * @param content 内容
	 * @param modality 模态类型
	 * @return JFXAlert
	 */
	public JFXAlert<Void> showWithWebView(String title, Region content, Modality modality) {
		// Opens with no buttons, so Enter does nothing. The extra stylesheet is appended after
		// open has already shown the dialog, and JavaFX applies it when it is added.
		JFXAlert<Void> dialog = open(title, content, modality);
		DialogPane dialogPane = dialog.getDialogPane();
		dialogPane.getStylesheets().add(Dialog.class.getResource("/css/dialog-webview.css").toExternalForm());
		return dialog;
	}

	/**
	 * 打开弹窗
	 *
	 * @param title
	 * @param content
	 */
	public JFXAlert<Void> open(String title, Region content) {
		return open(title, content, null, Modality.WINDOW_MODAL);
	}

	/**
	 * 打开弹窗
	 *
	 * @param title
	 * @param content
	 */
	public JFXAlert<Void> open(String title, Region content, Modality modality) {
		return open(title, content, null, modality);
	}

	/**
	 * 打开弹窗
	 * 
	 * @param title
	 * @param content
	 * @param btnList  为null时不显示按钮，按钮事件需自行添加
	 * @param modality
	 */
	public JFXAlert<Void> open(String title, Region content, List<JFXButton> btnList, Modality modality) {
		// dialog样式
		JFXDialogLayout dialogLayout = new JFXDialogLayout();
		// The layout takes the body's preferred size. A body left at Region.USE_COMPUTED_SIZE
		// passes -1, which the layout treats as computed.
		double layoutWidth = content.getPrefWidth();
		double layoutHeight = content.getPrefHeight();
		dialogLayout.setPrefWidth(layoutWidth);
		dialogLayout.setPrefHeight(layoutHeight);
		dialogLayout.setBody(content);
		// dialog元素
		if (null != btnList) {
			dialogLayout.setActions(btnList);
		}

		// Only WINDOW_MODAL looks up an owner. NONE and APPLICATION_MODAL leave the stage null, so
		// the alert has no owner window.
		Stage stage = null;
		if (Modality.WINDOW_MODAL.equals(modality)) {
			// A dialog made with the Stage constructor has no parentPane; its stage is the owner.
			if (parentPane == null) {
				stage = this.stage;
			} else if (parentPane.getScene() == null) {
				// Returns before anything is shown when parentPane is not attached to a scene, so
				// every caller can get null back.
				return null;
			} else {
				stage = (Stage) parentPane.getScene().getWindow();
			}
		}

		JFXAlert<Void> dialog = new JFXAlert<>(stage);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.initModality(modality);
		dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
		// Clicks on the overlay do not close this dialog. The builder route in dialogHandle sets
		// this to true instead.
		dialog.setOverlayClose(false);
		// 内容
		dialog.setContent(dialogLayout);
		dialog.getDialogPane().toFront();
		// 阻止回车键与空格键的默认事件
		dialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			if (event.getCode() == KeyCode.SPACE) {
				event.consume();
			}
		});
		// Enter fires btnList[0]: the Yes button in info and confirm dialogs, or the caller's
		// first button in openWithFxmlAndBtns. progress replaces this handler through
		// setOnKeyPressed, so Enter does nothing there.
		dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (keyEvent.getCode() == KeyCode.ENTER) {
					// 回车触发第一个按钮
					if (Objects.nonNull(btnList) && btnList.size() > 0) {
						JFXButton button = btnList.get(0);
						button.fire();
					}
					keyEvent.consume();
				}
			}
		});

		// 非模态弹窗使用默认样式,并随焦点变化切换标题样式
		if (Modality.NONE.equals(modality)) {
			CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
			dialogFocusChanged(dialogLayout, dialog);
			dialogLayout.getStyleClass().add("jfx-dialog-layout-blue-border");
		}
		// 增加样式文件
		dialog.getDialogPane().getStylesheets().addAll(Dialog.class.getResource("/css/dialog.css").toExternalForm());
		// 头部标题增加关闭按钮
		heading(dialog, dialogLayout, title);
		// 打开dialog
		dialog.show();
		return dialog;
	}

	/**
	 * The layout's private heading field is read by reflection on every focus change. On focus
	 * gain the mask pane and the classes ending in -focused are removed. On focus loss they are
	 * added, with a half-opaque pane placed in front of the heading.
	 */
	private void dialogFocusChanged(JFXDialogLayout dialogLayout, JFXAlert<Void> dialog) {
		Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
		dialogStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
			StackPane heading = new StackPane();
			try {
				Field field = JFXDialogLayout.class.getDeclaredField("heading");
				field.setAccessible(true);
				heading = (StackPane) field.get(dialogLayout);
			} catch (Exception e) {
			}
			if (newValue) {
				// On the first focus gain no mask exists yet, so lookup gives null and removing
				// null from the child list does nothing.
				heading.getChildren().remove(heading.lookup("#maskPane"));
				heading.getStyleClass().remove("jfx-layout-heading-focused");
				heading.lookup(".button-close").getStyleClass().remove("button-close-focused");
			} else {
				StackPane maskPane = new StackPane();
				maskPane.setId("maskPane");
				maskPane.setStyle("-fx-background-color: #FAF8F8");
				maskPane.setOpacity(.5);
				heading.lookup(".button-close").getStyleClass().add("button-close-focused");
				heading.getStyleClass().add("jfx-layout-heading-focused");
				heading.getChildren().add(maskPane);
				maskPane.toFront();
			}
		});
	}

	/**
	 * The title label gets the id dialogTitle for CSS. The close button's plain close action is
	 * replaced later by progress and progressHandle, which find it by its button-close class.
	 */
	private void heading(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, String title) {
		Label titleLabel = new Label(title);
		titleLabel.setId("dialogTitle");
		JFXButton closeBtn = new JFXButton("\uf00d");
		// 设置样式
		closeBtn.getStyleClass().addAll("button-close", "font-awesome");
		closeBtn.setCursor(Cursor.HAND);
		StackPane.setAlignment(titleLabel, Pos.CENTER_LEFT);
		StackPane.setAlignment(closeBtn, Pos.TOP_RIGHT);
		closeBtn.setOnAction(event -> dialog.close());
		dialogLayout.setHeading(titleLabel, closeBtn);
		// titleLabel.getParent() is only set after setHeading, so the drag handler must be attached
		// after it.
		DragUtils.addDragFunction(dialog, titleLabel.getParent());
	}

	/**
	 * 加载fxml文件
	 *
	 * @param loader
	 * @param fxmlPath
	 */
	private static StackPane fxmlLoad(FXMLLoader loader, String fxmlPath) {
		// Clearing controller and root lets one loader be reused: FXMLLoader rejects an FXML that
		// declares fx:controller while a controller is already set, and the next load creates a
		// fresh controller that getController returns afterwards.
		loader.setController(null);
		loader.setRoot(null);
		URL url = null;
		try {
			// A malformed path is logged and leaves the location null, so the load below fails and
			// the method returns null.
			url = new URL(fxmlPath);
		} catch (MalformedURLException e1) {
			LOGGER.error("fxml加载失败:{}", fxmlPath, e1);
		}
		loader.setLocation(url);
		StackPane stackPane = null;
		try {
			// The FXML root must be a StackPane because of the return type. After an IOException
			// the method logs it and returns null.
			stackPane = loader.load();
		} catch (IOException e) {
			LOGGER.error("打卡弹窗错误", e);
		}
		return stackPane;
	}

	/**
	 * The given buttons are placed unchanged, so the caller wires their actions. Enter still fires
	 * the first one.
	 */
	public JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlPath,
			List<JFXButton> btnList) {
		return openWithFxmlAndBtns(loader, title, fxmlPath, btnList, Modality.WINDOW_MODAL);
	}

	public JFXAlert<Void> openWithFxmlAndBtns(FXMLLoader loader, String title, String fxmlPath, List<JFXButton> btnList,
			Modality modality) {
		StackPane stackPane = fxmlLoad(loader, fxmlPath);
		return open(title, stackPane, btnList, modality);
	}

	public JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlPath) {
		return openWithFxmlAndBtns(loader, title, fxmlPath, null);
	}

	public JFXAlert<Void> openWithFxml(FXMLLoader loader, String title, String fxmlPath, Modality modality) {
		return openWithFxmlAndBtns(loader, title, fxmlPath, null, modality);
	}

	/**
	 * The controller read after openWithFxml is the one created during that load, since fxmlLoad
	 * cleared the loader first. The hint opens through this same Dialog, so it shares its
	 * parentPane or stage. Replacing the key handler also drops the Enter handling set by open.
	 */
	public JFXAlert<Void> progress(String title, FXMLLoader loader, Task<?> task, Modality modality) {
		JFXAlert<Void> jfxDialog = openWithFxml(loader, title,
				Dialog.class.getResource("/fxml/dialog-progress.fxml").toExternalForm(), modality);
		if (jfxDialog == null) {
			return null;
		}
		// 固定标题关闭按钮事件,进度条类型弹窗不能直接关闭
		JFXButton closeBtn = (JFXButton) jfxDialog.getDialogPane().lookup(".button-close");
		closeBtn.setOnAction(event -> info("请先取消任务后再关闭窗口！"));
		// 固定esc事件,进度条类型弹窗不能直接关闭
		jfxDialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (keyEvent.getCode() == KeyCode.ESCAPE) {
					info("请先取消任务后再关闭窗口！");
					keyEvent.consume();
				}
			}
		});

		DialogProgressController progressController = loader.getController();
		progressController.bindTask(jfxDialog, task);
		return jfxDialog;
	}

	public JFXAlert<Void> progress(String title, FXMLLoader loader, Task<?> task) {
		return progress(title, loader, task, Modality.WINDOW_MODAL);
	}

	/**
	 * Uses WINDOW_MODAL and calls bindListener with no task. Unlike the overload above, it does
	 * not change the close button or Escape.
	 */
	public JFXAlert<Void> progress(String title, FXMLLoader loader) {
		JFXAlert<Void> jfxDialog = openWithFxml(loader, title,
				Dialog.class.getResource("/fxml/dialog-progress.fxml").toExternalForm());
		DialogProgressController progressController = loader.getController();
		progressController.bindListener(jfxDialog);
		return jfxDialog;
	}

	/**
	 * Applies only to PROGRESS builders. dialogBodyHandle has already loaded dialog-progress.fxml
	 * into the builder's loader, so getController returns its controller.
	 */
	private void progressHandle(JFXAlert<Void> dialog, DialogBuilder param) {
		if (param.getType().equals(DialogType.PROGRESS)) {
			JFXButton closeBtn = (JFXButton) dialog.getDialogPane().lookup(".button-close");
			// The hint opens over the builder's parent pane; this dialog's own parentPane is null.
			closeBtn.setOnAction(event -> new Dialog(param.getParentPane()).info("请先取消任务后再关闭窗口！"));
			dialog.getDialogPane().setOnKeyPressed(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent keyEvent) {
					if (keyEvent.getCode() == KeyCode.ESCAPE) {
						new Dialog(param.getParentPane()).info("请先取消任务后再关闭窗口！");
						keyEvent.consume();
					}
				}
			});
			// Without a loader the body is the text or region fallback, with no controller to bind.
			if (Objects.nonNull(param.getLoader())) {
				DialogProgressController progressController = param.getLoader().getController();
				progressController.bindTask(dialog, param.getTask());
			}
		}
	}

	/**
	 * A webview dialog gets no buttons at all. PROGRESS dialogs and builders that hide buttons
	 * also get none. A custom button list is used as it is, with no handlers attached here.
	 */
	private void dialogBtnHandle(JFXAlert<Void> dialog, JFXDialogLayout dialogLayout, DialogBuilder param) {
		// 如果开启了WebView，使用webview的css
		if (param.isWebviewEnable()) {
			DialogPane dialogPane = dialog.getDialogPane();
			dialogPane.getStylesheets().add(Dialog.class.getResource("/css/dialog-webview.css").toExternalForm());
		} else if (!param.getType().equals(DialogType.PROGRESS) && !param.isHiddenBtns()) {
			List<JFXButton> btnList = new ArrayList<JFXButton>();
			// 如果是自定义button,直接将button放进弹窗中
			if (param.getBtnList().size() != 0) {
				btnList = param.getBtnList();
			} else {
				btnList = dialogDefaultBtnHandle(dialog, param);
			}
			if (null != btnList) {
				dialogLayout.setActions(btnList);
			}
		}
	}

	/**
	 * Every non-CONFIRM type gets one Yes button. CONFIRM also gets a Cancel button that calls
	 * closeCallback instead of closing, so that callback must close the dialog. Both callbacks are
	 * called unchecked, so the builder must supply them.
	 */
	private List<JFXButton> dialogDefaultBtnHandle(JFXAlert<Void> dialog, DialogBuilder param) {
		List<JFXButton> btnList = new ArrayList<JFXButton>();
		if (!param.getType().equals(DialogType.CONFIRM)) {
			JFXButton yesBtn = createOkButton(param.getYesBtnText());
			btnList.add(yesBtn);
			yesBtn.setOnAction(event -> {
				param.getYesCallback().yes(dialog);
			});
		} else if (param.getType().equals(DialogType.CONFIRM)) {
			JFXButton yesBtn = createOkButton(param.getYesBtnText());
			btnList.add(yesBtn);
			yesBtn.setOnAction(event -> {
				param.getYesCallback().yes(dialog);
			});
			JFXButton cancelBtn = createCancelButton("取消");
			btnList.add(cancelBtn);
			cancelBtn.setOnAction(event -> {
				param.getCloseCallback().close(dialog);
			});
		}
		return btnList;
	}

	/**
	 * In the builder route the parentPane field is null. For any modality other than NONE,
	 * equals(null) is false and the negation is true, so the default style is added whenever the
	 * builder's pane is set. That pane must not be null here.
	 */
	private void dialogCssHandle(JFXAlert<Void> dialog, DialogBuilder param) {
		// 非模态弹窗使用默认样式
		if (Modality.NONE.equals(param.getModality())) {
			CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
		}
		// 当弹窗的parentPane和当前parentPane不一致时，增加默认样式
		else if (!param.getParentPane().equals(parentPane)) {
			CssLoaderUtils.addDefaultStyle(dialog.getDialogPane().getStylesheets());
		}
		// 增加样式文件
		dialog.getDialogPane().getStylesheets().addAll(Dialog.class.getResource("/css/dialog.css").toExternalForm());
	}

	/**
	 * Unlike open, every modality except NONE takes the builder pane's window as owner,
	 * APPLICATION_MODAL included, so that pane must already be in a scene. A blank title falls
	 * back to the type's own text.
	 */
	private JFXAlert<Void> dialogHandle(JFXDialogLayout dialogLayout, DialogBuilder param) {
		Stage stage = null;
		if (!Modality.NONE.equals(param.getModality())) {
			stage = (Stage) param.getParentPane().getScene().getWindow();
		}
		JFXAlert<Void> dialog = new JFXAlert<>(stage);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.initModality(param.getModality());
		dialog.setAnimation(JFXAlertAnimation.NO_ANIMATION);
		dialog.setOverlayClose(true);
		// 内容
		dialog.setContent(dialogLayout);
		dialog.getDialogPane().toFront();
		// 头部标题增加关闭按钮
		String title = "";
		if (StringUtils.isNotBlank(param.getTitle())) {
			title = param.getTitle();
		} else {
			title = param.getType().getText();
		}
		heading(dialog, dialogLayout, title);
		return dialog;
	}

	/**
	 * Same sizing rule as open: the layout copies the body's preferred width and height.
	 */
	private static JFXDialogLayout dialogLayoutHandle(Region content) {
		// dialog样式
		JFXDialogLayout dialogLayout = new JFXDialogLayout();
		double layoutWidth = content.getPrefWidth();
		double layoutHeight = content.getPrefHeight();
		dialogLayout.setPrefWidth(layoutWidth);
		dialogLayout.setPrefHeight(layoutHeight);
		dialogLayout.setBody(content);
		return dialogLayout;
	}

	/**
	 * A PROGRESS type overwrites the builder's fxmlPath with the progress FXML, which changes the
	 * builder itself. The body is chosen in this order: FXML when both path and loader are set,
	 * then the custom region, then a createLabel of the text. A PROGRESS builder without a loader
	 * therefore falls through to the region or text.
	 */
	private static Region dialogBodyHandle(DialogBuilder param) {
		if (param.getType().equals(DialogType.PROGRESS)) {
			param.setFxmlPath(Dialog.class.getResource("/fxml/dialog-progress.fxml").toExternalForm());
		}
		Region content;
		// 如果有fxml,读取fxml
		if (StringUtils.isNotBlank(param.getFxmlPath()) && Objects.nonNull(param.getLoader())) {
			content = fxmlLoad(param.getLoader(), param.getFxmlPath());
		}
		// 如果为自定义区域
		else if (Objects.nonNull(param.getRegionContent())) {
			content = param.getRegionContent();
		} else {
			content = createLabel(param.getTextContent());
		}
		return content;
	}

}
