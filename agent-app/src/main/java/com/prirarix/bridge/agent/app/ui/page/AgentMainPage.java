/*
 * Builds and runs the agent's main JavaFX page: a left column with the agent ID, the validation
 * code, the network status and a list of current connections, and a right stack pane holding one
 * output area per tunnel. postConstruct builds the nodes and shows a loading overlay; init then
 * starts a background connect that fetches an agent ID from the server, opens a BridgeAgentClient,
 * and registers TunnelClientServiceImpl and an AgentListener as its callbacks. The server then
 * drives the inner service to start local servers and open or close tunnels. Events from the
 * monitor server add list items, text areas and log files, all keyed by tunnel id.
 * tunnelClientMap, txtOutputMap, agentClient and reconnectionFuture are shared between the UI
 * thread and background threads, and UI changes go through Platform.runLater.
 */
package com.prirarix.bridge.agent.app.ui.page;

import com.jfoenix.controls.JFXAlert;
import com.jfoenix.controls.JFXButton;
import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.bean.ConnectionBean;
import com.prirarix.bridge.agent.app.dto.DeviceFormDto;
import com.prirarix.bridge.agent.app.exception.BridgeException;
import com.prirarix.bridge.agent.app.serial.SerialServer;
import com.prirarix.bridge.agent.app.service.AppUpdateService;
import com.prirarix.bridge.agent.app.service.RemoteHistoryService;
import com.prirarix.bridge.agent.app.ui.componenet.dialog.Dialog;
import com.prirarix.bridge.agent.app.ui.componenet.loading.LoadingUtils;
import com.prirarix.bridge.agent.app.ui.componenet.passwordfield.RFXPasswordField;
import com.prirarix.bridge.agent.app.ui.componenet.textfield.MaskTextField;
import com.prirarix.bridge.agent.app.ui.componenet.textfield.RFXCopyTextField;
import com.prirarix.bridge.agent.app.ui.controller.DeviceFormController;
import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;
import com.prirarix.bridge.agent.app.util.lang.DateUtils;
import com.prirarix.bridge.agent.app.util.lang.LogBufferedAppend;
import com.prirarix.bridge.agent.app.util.misc.GsonUtils;
import com.prirarix.bridge.agent.app.util.misc.HmacUtils;
import com.prirarix.bridge.agent.app.util.network.NetworkUtils;
import com.prirarix.bridge.agent.app.util.network.PortGenerater;
import com.prirarix.bridge.agent.app.util.network.PortUtils;
import com.prirarix.bridge.agent.app.util.pref.PreferenceUtils;
import com.prirarix.bridge.agent.app.util.runtime.CommPortUtils;
import com.prirarix.bridge.agent.app.util.runtime.HardwareUtils;
import com.prirarix.bridge.agent.app.util.runtime.WinThemeUtils;
import com.prirarix.bridge.agent.app.util.runtime.WindowsUtils;
import com.prirarix.bridge.common.RandomStringUtils;
import com.prirarix.bridge.common.StringUtils;
import com.prirarix.mbs.bridge.client.client.BridgeAgentClient;
import com.prirarix.mbs.bridge.client.event.AgentListener;
import com.prirarix.mbs.bridge.client.service.TunnelClientService;
import com.prirarix.mbs.bridge.client.simple.SimpleClient;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.bridge.core.exception.ErrorType;
import com.prirarix.mbs.bridge.core.exception.RpcException;
import com.prirarix.mbs.localnet.shell.ShellServer;
import com.prirarix.mbs.localnet.stfp.SftpServer;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.mbs.monitor.core.misc.VersionExceptionHandler;
import com.prirarix.mbs.monitor.server.MonitorServer;
import com.prirarix.mbs.monitor.server.event.CliReceivedEvent;
import com.prirarix.mbs.tunnel.client.TunnelClient;
import com.prirarix.mbs.wdsp.common.util.ConnectionStrUtils;
import com.prirarix.mbs.wdsp.common.util.WdspAuthDto;
import com.prirarix.mbs.wdsp.server.WdspServer;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.StrokeType;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.util.Callback;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * statService, used throughout to record UI usage events, and loader, used by the device form
 * dialog, are not declared here and come from the superclass chain.
 */
public class AgentMainPage extends BasePage {

	private static final Logger LOGGER = LoggerFactory.getLogger(AgentMainPage.class);

	private HBox mainBox;

	private VBox leftBox;

	private GridPane infoGrid;

	private ColumnConstraints columnConstraintsStart;

	private ColumnConstraints columnConstraintsLabel;

	private ColumnConstraints columnConstraintsValue;

	private ColumnConstraints columnConstraintsEnd;

	private RowConstraints rowConstraintsTop;

	private RowConstraints rowConstraintsId;

	private RowConstraints rowConstraintsCode;

	private RowConstraints rowConstraintsNetwork;

	private RowConstraints rowConstraintsBottom;

	private Label idLabel;

	private Label validateCodeLabel;

	private Label networkLabel;

	private RFXCopyTextField agentIdTextField;

	private RFXPasswordField validateCodeTextField;

	private Label editCodeLbl;

	private Label refreshCodeLbl;

	private HBox validateCodeHbox;

	private HBox networkStatusBox;

	private Circle indicatorCircle;

	private Label statusLbl;

	private HBox connectTitleBox;

	private Label connectListLabel;

	private ListView<ConnectionBean> listView;

	private StackPane shellPane;

	/**
	 * Host of the bridge server, used both for the agent ID lookup and for the agent client
	 * connection.
	 */
	@Inject
	private String serverHost;

	@Inject
	private int serverPort;

	/**
	 * Inline CSS applied to indicatorCircle; a style's -fx-fill takes precedence over the fill set
	 * in styleAndAssembleNodes, so these decide the shown colour after the first status change.
	 */
	private static final String CIRCLE_GREEN = " -fx-fill: #5DD556;-fx-border-width: 0.0;";

	private static final String CIRCLE_RED = " -fx-fill: #F25555;-fx-border-width: 0.0;";

	/**
	 * Compared case-insensitively with a clicked item's protocol; such items have no output area
	 * to bring forward.
	 */
	private static final String WEB_PROTOCOL = "web";

	/**
	 * Preference key for a code the user typed in the edit dialog; getValidateCode prefers it over
	 * the field, and refreshValidateCodeHandler deletes it.
	 */
	private static final String VALIDATE_CODE_KEY = "validateCode";

	/**
	 * Preference key storing the mask state as the text "true" or "false", read back in
	 * styleInfoGrid on the next start.
	 */
	private static final String VALIDATE_CODE_IS_MASKED_KEY = "validateCodeIsMasked";

	/**
	 * Number of decimal digits in a generated code, so 10^8 possible codes; edited codes may
	 * instead be 4 to 8 letters or digits.
	 */
	private static final int VALIDATE_CODE_LENGTH = 8;

	private static final SecureRandom VALIDATE_CODE_RANDOM = new SecureRandom();

	/**
	 * Call name used both ways: ttlDetection sends it, and callHandler answers it by echoing the
	 * params.
	 */
	private static final String PING_TEST = "pingTest";

	/**
	 * Echo fragments dropped by cliReceivedHandle, but only when an event's whole data equals one
	 * of them exactly; text that merely contains them is kept.
	 */
	private static final String ECHO_ESCAPE = "\u001b";

	private static final String ECHO_RESET_TAIL = "[0";

	private static final String ECHO_ESCAPE_RESET = "\u001b[0";

	/**
	 * Replaced on each connect and nulled by disconnect and exit; the retry loop calls connect
	 * again on whichever instance is current.
	 */
	private BridgeAgentClient agentClient;

	/**
	 * Set by getAgentId; its hardware ID string is also the password connect gives the agent
	 * client.
	 */
	private HardwareUtils.HardwareBean hardwareBean;

	/**
	 * Open tunnels by tunnel id; openTunnel adds, closeTunnel removes, and exit closes whatever is
	 * left.
	 */
	private Map<String, TunnelClient> tunnelClientMap = new HashMap<>();

	/**
	 * Output area per tunnel id, either a LogBufferedAppend (CLI events) or a plain TextArea (log
	 * events); tunnelCloseHandle closes LogBufferedAppend areas but leaves the entry in the map.
	 */
	private Map<String, TextArea> txtOutputMap = new HashMap<>();

	/**
	 * A new instance is made on every connect, so the server slots it holds are per connection.
	 */
	private TunnelClientServiceImpl tunnelClientServiceImpl;

	/**
	 * Non-null while a retry loop runs; retryConnect uses it to avoid starting a second loop, and
	 * disconnect cancels it.
	 */
	private Future<?> reconnectionFuture;

	@PostConstruct
	public void postConstruct() {
		initUi();
		LoadingUtils.show(this);
		statService.func("agent-app/start", "代理端app/启动");
	}



	public void init() {

		// connect only starts a background thread, so the list cell factory and the click
		// listeners are installed while the connection is still being made.
		this.connect();
		this.initListView();
		this.initListener();
	}

	@Override
	public void initUi() {
		// createNodes must run first because the two later steps dereference every field it
		// creates.
		createNodes();
		styleInfoGrid();
		styleAndAssembleNodes();
	}

	private void styleAndAssembleNodes() {
		// Row 3 of the info grid: the status circle and label that connect, retryConnect,
		// connectFail and the agent listener update.
		networkStatusBox.setAlignment(Pos.CENTER_LEFT);
		networkStatusBox.setPrefHeight(100.0);
		networkStatusBox.setPrefWidth(200.0);
		networkStatusBox.setSpacing(10.0);

		// Starts red for the not-connected state; the green stroke has zero width, so only the
		// fill shows until a CSS style replaces it.
		indicatorCircle.setFill(Color.valueOf("#f25555"));
		indicatorCircle.setRadius(6.0);
		indicatorCircle.setStroke(Color.valueOf("#5dd556"));
		indicatorCircle.setStrokeType(StrokeType.INSIDE);
		indicatorCircle.setStrokeWidth(0.0);

		statusLbl.setStyle("-fx-font-size: 18;");
		statusLbl.setText("未连通");

		connectTitleBox.setAlignment(Pos.CENTER);
		connectTitleBox.setPrefHeight(40.0);
		connectTitleBox.setPrefWidth(200.0);
		connectTitleBox
				.setStyle("-fx-background-color: #F8F8F8; -fx-border-color: #DDDDDD; -fx-border-width: 0 1 0 1;");

		connectListLabel.setStyle("-fx-font-size: 18;");
		connectListLabel.getStyleClass().add("ya-hei-bold");
		connectListLabel.setText("当前连接");

		// The list takes all vertical space left in leftBox under the info grid and the title bar.
		VBox.setVgrow(listView, Priority.ALWAYS);
		listView.setStyle(
				"-fx-background-color: white; -fx-background: white; -fx-border-color: #DDDDDD; -fx-border-width: 1;");
		listView.setPadding(new Insets(5.0));
		listView.setCursor(Cursor.DEFAULT);
		listView.setPlaceholder(new Label("暂时没有更多的连接记录"));

		// The stack pane takes the remaining width; each tunnel's output area is stacked here and
		// brought forward by a list click.
		HBox.setHgrow(shellPane, Priority.ALWAYS);
		shellPane.setPrefHeight(150.0);
		shellPane.setPrefWidth(200.0);
		shellPane.getStyleClass().add("shell-pane");
		shellPane.setCursor(Cursor.DEFAULT);
		mainBox.setPadding(new Insets(0.0, 3.0, 3.0, 3.0));

		editCodeLbl.getStyleClass().add("font-awesome");
		editCodeLbl.setStyle("-fx-text-fill: #F28888;-fx-font-weight: bold;-fx-cursor: hand;");
		editCodeLbl.setTooltip(new Tooltip("编辑"));

		refreshCodeLbl.getStyleClass().add("font-awesome");
		refreshCodeLbl.setStyle("-fx-text-fill: #F28888;-fx-font-weight: bold;-fx-cursor: hand;");
		refreshCodeLbl.setTooltip(new Tooltip("刷新"));

		validateCodeTextField.setMaxWidth(120.0);

		validateCodeHbox.setSpacing(5.0);
		validateCodeHbox.setAlignment(Pos.CENTER);
		// Code field, edit label and refresh label sit together in the value cell of the code row.
		validateCodeHbox.getChildren().addAll(new Node[] { validateCodeTextField, editCodeLbl, refreshCodeLbl });

		// Constraints are appended in this order so columns 0 and 3 and rows 0 and 4 are padding,
		// leaving column 1 for labels, column 2 for values and rows 1 to 3 for ID, code and
		// status, matching the indices set in styleInfoGrid.
		infoGrid.getColumnConstraints().add(columnConstraintsStart);
		infoGrid.getColumnConstraints().add(columnConstraintsLabel);
		infoGrid.getColumnConstraints().add(columnConstraintsValue);
		infoGrid.getColumnConstraints().add(columnConstraintsEnd);

		infoGrid.getRowConstraints().add(rowConstraintsTop);
		infoGrid.getRowConstraints().add(rowConstraintsId);
		infoGrid.getRowConstraints().add(rowConstraintsCode);
		infoGrid.getRowConstraints().add(rowConstraintsNetwork);
		infoGrid.getRowConstraints().add(rowConstraintsBottom);

		infoGrid.getChildren().add(idLabel);
		infoGrid.getChildren().add(validateCodeLabel);
		infoGrid.getChildren().add(networkLabel);
		infoGrid.getChildren().add(agentIdTextField);
		infoGrid.getChildren().add(validateCodeHbox);

		networkStatusBox.getChildren().add(indicatorCircle);
		networkStatusBox.getChildren().add(statusLbl);

		infoGrid.getChildren().add(networkStatusBox);

		leftBox.getChildren().add(infoGrid);

		connectTitleBox.getChildren().add(connectListLabel);

		leftBox.getChildren().add(connectTitleBox);

		leftBox.getChildren().add(listView);

		mainBox.getChildren().add(leftBox);

		mainBox.getChildren().add(shellPane);

		// The page itself becomes the root holding the assembled layout.
		this.getChildren().add(mainBox);
	}

	private void styleInfoGrid() {
		infoGrid.setStyle(
				"-fx-background-color: white; -fx-border-color: #DDDDDD; -fx-border-width: 1;");

		columnConstraintsStart.setHgrow(Priority.SOMETIMES);
		columnConstraintsStart.setMinWidth(10.0);
		columnConstraintsStart.setPrefWidth(0.0);

		columnConstraintsLabel.setHalignment(HPos.RIGHT);
		columnConstraintsLabel.setHgrow(Priority.SOMETIMES);
		// Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE value, so the label column never
		// grows past its preferred 110 pixels while the value column can take any width.
		columnConstraintsLabel.setMaxWidth(Double.NEGATIVE_INFINITY);
		columnConstraintsLabel.setMinWidth(10.0);
		columnConstraintsLabel.setPrefWidth(110.0);

		columnConstraintsValue.setHalignment(HPos.LEFT);
		columnConstraintsValue.setHgrow(Priority.SOMETIMES);
		columnConstraintsValue.setMaxWidth(Double.MAX_VALUE);
		columnConstraintsValue.setMinWidth(10.0);
		columnConstraintsValue.setPrefWidth(150.0);

		columnConstraintsEnd.setHgrow(Priority.SOMETIMES);
		columnConstraintsEnd.setMinWidth(10.0);
		columnConstraintsEnd.setPrefWidth(10.0);

		rowConstraintsTop.setMinHeight(10.0);
		rowConstraintsTop.setPrefHeight(10.0);
		rowConstraintsTop.setVgrow(Priority.SOMETIMES);

		rowConstraintsId.setMinHeight(10.0);
		rowConstraintsId.setPrefHeight(35.0);
		rowConstraintsId.setVgrow(Priority.SOMETIMES);

		rowConstraintsCode.setMinHeight(10.0);
		rowConstraintsCode.setPrefHeight(35.0);
		rowConstraintsCode.setVgrow(Priority.SOMETIMES);

		rowConstraintsNetwork.setMinHeight(10.0);
		rowConstraintsNetwork.setPrefHeight(35.0);
		rowConstraintsNetwork.setVgrow(Priority.SOMETIMES);

		rowConstraintsBottom.setMinHeight(10.0);
		rowConstraintsBottom.setPrefHeight(10.0);
		rowConstraintsBottom.setVgrow(Priority.SOMETIMES);

		GridPane.setColumnIndex(idLabel, Integer.valueOf(1));
		GridPane.setRowIndex(idLabel, Integer.valueOf(1));
		idLabel.setStyle("-fx-font-size: 18;");
		idLabel.getStyleClass().add("ya-hei-bold");
		idLabel.setText("您的ID：");
		GridPane.setMargin(idLabel,
				new Insets(0.0, 10.0, 0.0, 0.0));

		GridPane.setColumnIndex(validateCodeLabel, Integer.valueOf(1));
		GridPane.setRowIndex(validateCodeLabel, Integer.valueOf(2));
		validateCodeLabel.setStyle("-fx-font-size: 18;");
		validateCodeLabel.getStyleClass().add("ya-hei-bold");
		validateCodeLabel.setText("验证码：");
		GridPane.setMargin(validateCodeLabel,
				new Insets(0.0, 10.0, 0.0, 0.0));

		GridPane.setColumnIndex(networkLabel, Integer.valueOf(1));
		GridPane.setRowIndex(networkLabel, Integer.valueOf(3));
		networkLabel.setStyle("-fx-font-size: 18;");
		networkLabel.getStyleClass().add("ya-hei-bold");
		networkLabel.setText("联网状态：");
		GridPane.setMargin(networkLabel,
				new Insets(0.0, 10.0, 0.0, 0.0));

		// Agent ID sits in column 2 of row 1; it is read-only and filled through setPlainText
		// after the server returns an ID.
		GridPane.setColumnIndex(agentIdTextField, Integer.valueOf(2));
		GridPane.setRowIndex(agentIdTextField, Integer.valueOf(1));
		agentIdTextField.setStyle("-fx-font-size: 18;");
		agentIdTextField.setMaxWidth(120.0);
		agentIdTextField.setEditable(false);
		agentIdTextField.setMask("DDDD DDDD");
		
		GridPane.setColumnIndex(validateCodeHbox, Integer.valueOf(2));
		GridPane.setRowIndex(validateCodeHbox, Integer.valueOf(2));
		validateCodeTextField.setStyle("-fx-font-size: 18;");
		validateCodeTextField.setEditable(false);
		// Defaults to "false", so the code starts visible on first run; Boolean.valueOf treats any
		// text other than "true", ignoring case, as false.
		final String maskedText = PreferenceUtils.get(VALIDATE_CODE_IS_MASKED_KEY, "false");
		validateCodeTextField.setMaskedText(Boolean.valueOf(maskedText));
		
		GridPane.setColumnIndex(networkStatusBox, Integer.valueOf(2));
		GridPane.setRowIndex(networkStatusBox, Integer.valueOf(3));
	}

	/**
	 * Creates every node once; the other UI methods only style and place these instances.
	 */
	private void createNodes() {
		mainBox = new HBox();
		leftBox = new VBox();
		infoGrid = new GridPane();
		columnConstraintsStart = new ColumnConstraints();
		columnConstraintsLabel = new ColumnConstraints();
		columnConstraintsValue = new ColumnConstraints();
		columnConstraintsEnd = new ColumnConstraints();
		rowConstraintsTop = new RowConstraints();
		rowConstraintsId = new RowConstraints();
		rowConstraintsCode = new RowConstraints();
		rowConstraintsNetwork = new RowConstraints();
		rowConstraintsBottom = new RowConstraints();
		idLabel = new Label();
		validateCodeLabel = new Label();
		networkLabel = new Label();
		agentIdTextField = new RFXCopyTextField() ;
		validateCodeTextField = new RFXPasswordField();
		// The two labels show single glyphs from the font-awesome style class added in
		// styleAndAssembleNodes.
		editCodeLbl = new Label("\uF044");
		refreshCodeLbl = new Label("\uF021");
		networkStatusBox = new HBox();
		indicatorCircle = new Circle();
		statusLbl = new Label();
		connectTitleBox = new HBox();
		connectListLabel = new Label();
		listView = new ListView();
		shellPane = new StackPane();
		validateCodeHbox = new HBox();

		setPrefHeight(550.0);
		setPrefWidth(880.0);
		setStyle("-fx-background-color: #FAF8F8;");
		// Page stylesheet loaded from the classpath; style classes such as shell-pane, user-item
		// and cli-text used below come from it.
		getStylesheets().add(AgentMainPage.class.getResource("/css/agent-main.css").toExternalForm());

		mainBox.setPrefHeight(100.0);
		mainBox.setPrefWidth(200.0);

		leftBox.setAlignment(Pos.TOP_CENTER);
		leftBox.setPrefHeight(550.0);
		leftBox.setPrefWidth(300.0);
	}

	private void initListener() {
		// Both code actions log a usage event and then reconnect with a new code; connectFail
		// disables these labels and a successful connect enables them again.
		editCodeLbl.setOnMouseClicked(event -> {
			statService.func("agent-page/edit-code-btn", "代理端页/点击编辑验证码");
			this.editValidateHandler();
		});
		refreshCodeLbl.setOnMouseClicked(event -> {
			statService.func("agent-page/refresh-code-btn", "代理端页/点击刷新验证码");
			this.refreshValidateCodeHandler();
		});

		// The mask toggle is found by style class inside the field's right-side node and cast to
		// Button, so that node must contain a Button with class mask-button.
		final Node node = validateCodeTextField.rightProperty().get();
		final Button maskBtn = (Button) node.lookup(".mask-button");
		maskBtn.setOnMouseClicked(event -> {
			statService.func("agent-page/mask-code-btn", "代理端页/点击显示或隐藏验证码按钮");
			// Stores the field's current mask state so the next start restores it in
			// styleInfoGrid.
			PreferenceUtils.put(VALIDATE_CODE_IS_MASKED_KEY, Boolean.valueOf(this.validateCodeTextField.isMaskedText()).toString());
		});

		final Button copyBtn = (Button) this.agentIdTextField.lookup(".copy-button");
		// Only logs a usage event; this handler does not copy anything itself.
		copyBtn.setOnMouseClicked(event -> {
			statService.func("agent-page/copy-id-btn", "代理端页/点击一键复制ID按钮");
		});
	}

	private void refreshValidateCodeHandler() {
		// Removing the stored code matters: getValidateCode prefers the preference, so without
		// this the reconnect would keep using the old custom code instead of the new field text.
		PreferenceUtils.remove(VALIDATE_CODE_KEY);
		this.validateCodeTextField.setText(randomValidateCode());
		this.reconnect();
	}

	/**
	 * Builds the code one digit at a time, each 0 to 9 from SecureRandom, e.g. "04718263"; as a
	 * string, leading zeros are kept.
	 */
	private static String randomValidateCode() {
		final StringBuilder code = new StringBuilder(VALIDATE_CODE_LENGTH);
		for (int i = 0; i < VALIDATE_CODE_LENGTH; i++) {
			code.append(VALIDATE_CODE_RANDOM.nextInt(10));
		}
		return code.toString();
	}

	/**
	 * Shows a modal dialog prefilled with the current code; only text that passes the check in the
	 * callback is applied, sent to the server by reconnecting, and saved as the preferred code.
	 */
	private void editValidateHandler() {
		final HBox hBox = new HBox();
		final MaskTextField textField = new MaskTextField();
		textField.setMask("WWWWWWWW");
		textField.setPromptText("请输入自定义的验证码");
		final String currentValidateCode = this.getValidateCode();
		textField.setText(currentValidateCode);
		HBox.setHgrow(textField, Priority.ALWAYS);
		hBox.getChildren().add(textField);
		final Dialog dialog = new Dialog(this);
		dialog.confirmWithCallback("修改验证码", hBox, "确定", Modality.WINDOW_MODAL, d -> {
			String validateCode = textField.getText();
			// The ^ and $ anchors make find require the whole text to be 4 to 8 ASCII letters or
			// digits: "ab12" passes, while "ab1" and "ab_12345" fail.
			Pattern pattern = Pattern.compile("^[0-9a-zA-Z]{4,8}$");
			Matcher matcher = pattern.matcher(validateCode);
			if (matcher.find()) {
				this.validateCodeTextField.setText(validateCode);
				this.reconnect();
				PreferenceUtils.put(VALIDATE_CODE_KEY, validateCode);
				d.close();
			} else {
				final Dialog invalidCodeDialog = new Dialog(this);
				invalidCodeDialog.info("验证码不合法，格式仅能为字母或数字，长度为4~8位");
			}
		});
		textField.requestFocus();
	}

	/**
	 * Picks the code by priority: a saved custom code, then the code shown in the field, then a
	 * fresh random one. A random code is not saved; connect puts it into the field, so the next
	 * call returns it from there.
	 */
	private String getValidateCode() {
		final String validateCode = PreferenceUtils.get(VALIDATE_CODE_KEY);
		final String currentValidateCode = this.validateCodeTextField.getText();
		if (StringUtils.isNotBlank(validateCode)) {
			return validateCode;
		} else if (StringUtils.isNotBlank(currentValidateCode)) {
			return currentValidateCode;
		} else {
			return randomValidateCode();
		}
	}

	private void initListView() {

		// Cells are reused by ListView, so an empty cell must clear its graphic or it would keep
		// showing a previous connection's node.
		listView.setCellFactory(new Callback<ListView<ConnectionBean>, ListCell<ConnectionBean>>() {
			@Override
			public ListCell<ConnectionBean> call(ListView<ConnectionBean> p) {

				ListCell<ConnectionBean> cell = new ListCell<ConnectionBean>() {

					@Override
					protected void updateItem(ConnectionBean item, boolean empty) {
						super.updateItem(item, empty);
						if (item == null || empty) {
							setGraphic(null);

						} else {

							Node node = createListViewItemNode(item);
							setGraphic(node);
						}
					}
				};

				return cell;
			}
		});

		// 处理连接列表项的点击事件
		listView.setOnMouseClicked((event) -> {
			ConnectionBean item = listView.getSelectionModel().getSelectedItem();
			if (item == null) {
				return;
			}
			statService.func("agent-page/current-connect", "代理端页/点击连接的用户");

			if (AgentMainPage.WEB_PROTOCOL.equalsIgnoreCase(item.getProtocol())) {
				final Dialog dialog = new Dialog(this);
				dialog.info("Web方式远程暂不支持操作过程查看");
				return;
			}
			// Looks up the area by the item's tunnel id; append*Item put it in the map when the
			// item was created.
			final TextArea txtOutput = this.txtOutputMap.get(item.getKey());
			txtOutput.toFront();
		});
	}

	/**
	 * Builds one list row: a latency icon spanning two rows in column 0, username and protocol on
	 * the first row, and a host:port line under them. Listeners on the bean keep the row enabled
	 * only while the connection is active and keep the icon and text in step.
	 */
	public Node createListViewItemNode(ConnectionBean connectionBean) {
		final GridPane grid = new GridPane();
		grid.setDisable(!connectionBean.isActive());
		grid.getStyleClass().add("user-item");

		connectionBean.activeProperty().addListener((observable, oldValue, newValue) -> {
			grid.setDisable(!newValue);
		});

		ColumnConstraints colIcon = new ColumnConstraints();
		colIcon.setHalignment(HPos.LEFT);
		colIcon.setPrefWidth(25.0);
		grid.getColumnConstraints().add(colIcon);

		ColumnConstraints colInfo = new ColumnConstraints();
		colInfo.setHalignment(HPos.LEFT);
		colInfo.setPrefWidth(190.0);
		grid.getColumnConstraints().add(colInfo);

		final ImageView ttlIcon = new ImageView();
		ttlIconHandler(ttlIcon, connectionBean.getTtl());
		grid.add(ttlIcon, 0, 0, 1, 2);
		connectionBean.ttlProperty().addListener((observable, oldVal, newVal) -> {
			// ttl is changed by the ttlDetection worker thread, so the icon update is moved to the
			// FX thread.
			Platform.runLater(() -> ttlIconHandler(ttlIcon, newVal.intValue()));
		});

		final Label lblUsername = new Label(connectionBean.getUsername());
		grid.add(lblUsername, 1, 0);

		Label lblProtocol = new Label(connectionBean.getProtocol().toLowerCase());
		// Placed in column 2, which has no declared constraint, unlike columns 0 and 1 above.
		grid.add(lblProtocol, 2, 0);

		final Label lblOperation = new Label("正在访问" + connectionBean.getHost() + ":" + connectionBean.getPort());
		connectionBean.activeProperty().addListener((observable, oldValue, newValue) -> {
			Platform.runLater(() -> {
				if (newValue) {
					lblOperation.setText("正在访问" + connectionBean.getHost() + ":" + connectionBean.getPort());
				} else {
					lblOperation.setText("已断开访问" + connectionBean.getHost() + ":" + connectionBean.getPort());
				}
			});
		});
		// Spans columns 1 and 2 so the longer host:port text can run under both username and
		// protocol.
		grid.add(lblOperation, 1, 1, 2, 1);

		return grid;
	}

	/**
	 * Maps a latency value in milliseconds to one of six icons: -1 (unreachable) gives 0.png, 200
	 * and up 1.png, 150 to 199 2.png, 100 to 149 3.png, 50 to 99 4.png, and 49 or less 5.png; e.g.
	 * 120 ms selects 3.png. Negatives other than -1 fall into the last branch.
	 */
	private void ttlIconHandler(ImageView ttlIcon, int ttl) {
		if (ttl == -1) {
			ttlIcon.setImage(new Image("/image/ttl/0.png"));
		} else if (ttl >= 200) {
			ttlIcon.setImage(new Image("/image/ttl/1.png"));
		} else if (150 <= ttl && ttl < 200) {
			ttlIcon.setImage(new Image("/image/ttl/2.png"));
		} else if (100 <= ttl && ttl < 150) {
			ttlIcon.setImage(new Image("/image/ttl/3.png"));
		} else if (50 <= ttl && ttl < 100) {
			ttlIcon.setImage(new Image("/image/ttl/4.png"));
		} else if (ttl <= 49) {
			ttlIcon.setImage(new Image("/image/ttl/5.png"));
		}

	}

	/**
	 * Blocking server round trip that runs on connect's background thread; it also stores
	 * hardwareBean, whose ID connect later uses as the password.
	 */
	private String getAgentId() throws Exception {
		SimpleClient simpleClient = new SimpleClient(this.serverHost, this.serverPort);

		hardwareBean = HardwareUtils.getHardware();
		LOGGER.info("硬件信息：" + hardwareBean);
		long start = System.currentTimeMillis();
		String agentId = simpleClient.getAgentId(hardwareBean.getHardwareId().toString(),
				hardwareBean.getHardwareIdSource(), hardwareBean.getOs());
		LOGGER.info("建立连接消耗时间：{}ms", System.currentTimeMillis() - start);
		LOGGER.info("获取agentId成功, agentId:" + agentId);
		return agentId;
	}

	private void reconnect() {
		// Disconnect first so the old client's callbacks and any retry loop are detached before a
		// new client is built.
		this.disconnect();
		this.connect();
	}

	/**
	 * Runs the whole login off the FX thread: agent ID, then code, then a client with the agent ID
	 * as username and the hardware ID as password, then callbacks, then connect. UI changes are
	 * posted with runLater, and the finally block closes the overlay on success or failure.
	 */
	private void connect() {
		// Closing first keeps a reconnect from stacking a second overlay on top of one that is
		// still showing.
		LoadingUtils.close(this);
		LoadingUtils.show("与云端建立连接中...", this);

		ThreadUtils.run(() -> {
			try {
				String agentId = getAgentId();
				String validateCode = this.getValidateCode();

				// 更新界面
				Platform.runLater(() -> {
					agentIdTextField.setPlainText(agentId);
					validateCodeTextField.setText(validateCode);
				});

				String username = agentId;
				String password = hardwareBean.getHardwareId().toString();

				// The code must be set on the client before connect so the server receives it
				// during login.
				agentClient = new BridgeAgentClient(serverHost, serverPort, username, password);
				agentClient.setValidateCode(validateCode);

				LOGGER.info("验证码已设置");
				tunnelClientServiceImpl = new TunnelClientServiceImpl();
				agentClient.setTunnelClientService(tunnelClientServiceImpl);

				agentClient.setAgentListener(createAgentListener());

				agentClient.connect();

				LOGGER.info("连接成功");

				// 更新界面
				Platform.runLater(() -> {
					statusLbl.setText("连通");
					indicatorCircle.setStyle(CIRCLE_GREEN);
					editCodeLbl.setDisable(false);
					refreshCodeLbl.setDisable(false);
				});
			} catch (RpcException exp) {
				LOGGER.error("", exp);
				// A version mismatch starts an app update and shows an error; a server error only
				// shows an error. Both cases, and any other exception, end in connectFail.
				if (exp.getErrorType() == ErrorType.VERSION_NOT_MATCH) {
					final AppUpdateService service = new AppUpdateService();
					service.update(true, 0);
					final Dialog dialog = new Dialog(this);
					dialog.error("与控制端版本不一致，请升级软件！");
				}
				if (exp.getErrorType() == ErrorType.SERVER_ERROR) {
					final Dialog dialog = new Dialog(this);
					dialog.error("服务端错误，请尝试重新启动软件");
				}
				connectFail();
			} catch (Exception exp) {
				LOGGER.error("", exp);
				connectFail();
			} finally {
				Platform.runLater(() -> {
					LoadingUtils.close(this);
				});
			}
		});
	}

	/**
	 * Cancelling with interruption stops the retry loop, which checks the interrupt flag at the
	 * top of each pass.
	 */
	private void disconnect() {
		if (reconnectionFuture != null) {
			reconnectionFuture.cancel(true);
			reconnectionFuture = null;
		}

		if (null != agentClient) {
			// Clearing the listener first keeps the page's disconnected handler, which would start
			// retryConnect, from being attached while the old client shuts down.
			agentClient.setTunnelClientService(null);
			agentClient.setAgentListener(null);
			agentClient.disconnect();
			agentClient = null;
		}
	}

	/**
	 * The server-facing events: a lost connection turns the status red and starts the retry loop;
	 * a controller going offline marks its list items inactive.
	 */
	private AgentListener createAgentListener() {
		return new AgentListener() {
			@Override
			public void disconnected() {
				Platform.runLater(() -> {
					statusLbl.setText("断线");
					indicatorCircle.setStyle(CIRCLE_RED);
				});

				retryConnect();
			}

			@Override
			public void controllerOffline(String controllerId, String controllerName) {
				LOGGER.info("对端的controller离线了,controllerId={} controllerName={}", controllerId, controllerName);

				// Items are matched by username against the controller name, so every item of that
				// controller is disabled.
				Platform.runLater(() -> setConnectItemStateWithControllerName(controllerName, false));
			}

		};
	}

	/**
	 * Retries about every 10 seconds on the current agentClient until a connect succeeds, a
	 * version mismatch is reported, or the task is interrupted; e.g. if the network is down for 35
	 * seconds, the first three passes are skipped and the attempt comes after the fourth sleep.
	 */
	private void retryConnect() {
		if (reconnectionFuture != null) {
			return;
		}

		// Assigned before the loop can finish, so the null check above stops a second disconnected
		// event from starting a parallel loop.
		reconnectionFuture = ThreadUtils.run(() -> {
			while (true) {
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				ThreadUtils.sleep(10 * 1000);

				// 无网络状态，不重试
				if (!NetworkUtils.getNetworkState()) {
					continue;
				}

				try {
					LOGGER.info("正在重连中...");
					agentClient.connect();
					LOGGER.info("断线重接成功");
					// 更新界面
					Platform.runLater(() -> {
						statusLbl.setText("连通");
						indicatorCircle.setStyle(CIRCLE_GREEN);
						editCodeLbl.setDisable(false);
						refreshCodeLbl.setDisable(false);
					});
					break;
				} catch (Exception exp) {
					// Any failure other than a version mismatch simply leads to another pass after
					// the next sleep.
					if (!(exp instanceof RpcException)) {
						continue;
					}
					RpcException rpcException = (RpcException) exp;
					if (rpcException.getErrorType() != ErrorType.VERSION_NOT_MATCH) {
						continue;
					}
					final AppUpdateService service = new AppUpdateService();
					service.update(true, 0);
					final Dialog dialog = new Dialog(this);
					dialog.error("与控制端版本不一致，请升级软件！");
					// A version mismatch ends retrying because reconnecting cannot succeed until
					// the app is updated.
					break;
				}
			}

			// Clearing the future lets a later disconnected event start a new loop.
			reconnectionFuture = null;
		});
	}

	/**
	 * Marks the failure, disables editing and refreshing the code until a connect succeeds, and
	 * tells the user; it is posted to the FX thread because connect calls it from its worker.
	 */
	private void connectFail() {
		Platform.runLater(() -> {
			statusLbl.setText("连接失败");
			indicatorCircle.setStyle(CIRCLE_RED);
			editCodeLbl.setDisable(true);
			refreshCodeLbl.setDisable(true);
			Dialog dialog = new Dialog(this);
			dialog.info("与云端建立连接失败！");
		});
	}

	/**
	 * 设置某项的连接状态
	 * 
	 * @param key
	 * @param state
	 */
	private void setConnectItemStateWithKey(String key, boolean state) {
		// Every item with a matching tunnel key is changed, not just the first; Objects.equals
		// also lets null keys match. The list row listeners and ttlDetection react to the new
		// state.
		for (ConnectionBean connectionBean : listView.getItems()) {
			if (Objects.equals(connectionBean.getKey(), key)) {
				connectionBean.setActive(state);
			}
		}
	}

	/**
	 * 设置某项的连接状态
	 * 
	 * @param controllerName
	 * @param state
	 */
	private void setConnectItemStateWithControllerName(String controllerName, boolean state) {
		// Unlike the key variant, this calls equals on the bean's username, so each listed item
		// needs a non-null username.
		for (ConnectionBean connectionBean : listView.getItems()) {
			if (connectionBean.getUsername().equals(controllerName)) {
				connectionBean.setActive(state);
			}
		}
	}

	/**
	 * 将旧连接移除
	 * 
	 * @param event
	 */
	private ConnectionBean removeOldConnect(CliReceivedEvent event) {
		// Finds the first item with the same host, port and username as a new event, which
		// identifies a reconnect of the same user to the same target. Setting it inactive after
		// removal ends its ttlDetection loop, and the caller uses the returned bean to carry its
		// old text into the new area.
		final Optional<ConnectionBean> optional = listView.getItems().stream()
				.filter(p -> p.getHost().equals(event.getHost()) && p.getPort() == event.getPort()
						&& event.getUsername().equals(p.getUsername()))
				.findFirst();
		if (optional.isPresent()) {
			listView.getItems().remove(optional.get());
			optional.get().setActive(false);
			return optional.get();
		}
		return null;
	}

	private ConnectionBean getConnectionBean(String key) {
		// Returns the first item with the key; Optional.get throws NoSuchElementException when
		// none matches.
		return listView.getItems().stream().filter(p -> p.getKey().equals(key))
				.findFirst().get();
	}

	/**
	 * Shuts down on a background thread: logs a usage event, closes every open tunnel, disconnects
	 * the client, then restores the theme and ends the JVM with status 1. The finally block makes
	 * the theme restore and exit happen even if a step fails.
	 */
	public void exit() {
		LoadingUtils.show("与服务器断开连接中...", this);
		ThreadUtils.run(() -> {
			try {
				statService.syncFunc("agent-app/close", "代理端app/关闭");

				// The keys are copied because closeTunnel removes entries from tunnelClientMap,
				// which would break iteration over the live key set.
				Set<String> keySet = new HashSet<String>(tunnelClientMap.keySet());
				for (String key : keySet) {
					tunnelClientServiceImpl.closeTunnel(key);
				}

				if (Objects.nonNull(agentClient)) {
					// The listener is cleared first so the disconnect does not reach the page's
					// disconnected handler and start retryConnect.
					agentClient.setAgentListener(null);
					agentClient.disconnect();
					agentClient = null;
				}
			} catch (Exception e) {
				LOGGER.error("", e);
			} finally {
				WinThemeUtils.restoreTheme();
				try {
					System.exit(1);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Callback object the agent client drives: it starts and stops one local server per protocol,
	 * opens and closes tunnels to them, and, through the monitor server, handles calls from the
	 * controller and feeds received data into the list and output areas. Server fields hold the
	 * latest instance per protocol; a newly started server replaces the reference.
	 */
	class TunnelClientServiceImpl implements TunnelClientService {

		/**
		 * Serial servers by tunnel id; openTunnel moves the just-started serialServer here, so
		 * closeTunnel can stop the right one later.
		 */
		Map<String, SerialServer> serialServerMap = new HashMap<>();

		/**
		 * Holds a started serial server only until the next openTunnel moves it into
		 * serialServerMap.
		 */
		SerialServer serialServer;

		MonitorServer monitorServer;

		WdspServer wdspServer;

		SftpServer sftpServer;

		ShellServer shellServer;

		/**
		 * Set by startMonitorServer and used to address every monitor call; it stays empty until a
		 * monitor server has started.
		 */
		String clientMonitorUsername = "";

		/**
		 * Non-null while the device form is showing; the close request handler clears it so a
		 * later request can open a new form.
		 */
		JFXAlert<Void> deviceFormDialog;

		/**
		 * Answers calls from the controller: a JSON list of active comm ports, a request to show
		 * the device form, a ping that echoes its params, and a message for any other method.
		 */
		CallHandler callHandler = new CallHandler() {
			@Override
			public String handleCall(String method, String params) {
				if ("activeCommPortList".equals(method)) {
					List<String> activeComPortList = CommPortUtils.getActiveCommPorts();
					return GsonUtils.getGson().toJson(activeComPortList);
				} else if ("requestDeviceForm".equals(method)) {
					// While a form is already open, a second request gets a busy message instead
					// of a second dialog.
					if (deviceFormDialog != null) {
						return "被控端用户正在输入设备账户密码中，请稍后...";
					} else {
						// The dialog is built on the FX thread; the empty return tells the caller
						// it was scheduled, and the answer is sent later with responseDeviceForm.
						Platform.runLater(() -> showDeviceFormDialog());
					}
					return "";
				} else if (PING_TEST.equals(method)) {
					return params;
				}
				return method + "无对应的处理方法";
			}

		};

		/**
		 * Loads the device form and sends the result back to the controller. OK sends the form as
		 * JSON, while Cancel and the close button send "cancel"; in every case the answer goes as
		 * a responseDeviceForm call.
		 */
		private void showDeviceFormDialog() {
			final String fxmlPath = AgentMainPage.class.getResource("/fxml/device-form.fxml").toExternalForm();
			deviceFormDialog = new Dialog(AgentMainPage.this).confirmWithFxmlAndCallback(loader, "请输入用户/密码",
					fxmlPath, dialog -> {
						final DeviceFormController controller = loader.getController();

						try {
							// getResult throws BridgeException for input it rejects; the message
							// is shown and the return keeps the form open for correction.
							DeviceFormDto deviceFormDto = controller.getResult();
							String json = GsonUtils.getGson().toJson(deviceFormDto);
							this.sendDataToControl("responseDeviceForm", json);
						} catch (BridgeException e) {
							final Dialog errorDialog = new Dialog(AgentMainPage.this);
							errorDialog.info(e.getMessage());
							return;
						}
						statService.func("agent-page/response-device-form", "代理段首页/输入设备账户密码");

						dialog.close();
					});
			final JFXButton cancelBtn = (JFXButton) deviceFormDialog.getDialogPane().lookup(".button-cancel");
			cancelBtn.setOnAction(event -> {
				this.sendDataToControl("responseDeviceForm", "cancel");
				deviceFormDialog.close();
			});

			final JFXButton closeBtn = (JFXButton) deviceFormDialog.getDialogPane().lookup(".button-close");
			closeBtn.setOnAction(event -> {
				this.sendDataToControl("responseDeviceForm", "cancel");
				deviceFormDialog.close();
			});

			deviceFormDialog.setOnCloseRequest(event -> {
				deviceFormDialog = null;
			});
		}

		/**
		 * Calls the controller through the monitor server under clientMonitorUsername, so
		 * startMonitorServer must have run first. An IOException shows an error and returns an
		 * empty string.
		 */
		private String sendDataToControl(String method, String params) {
			String response = "";
			try {
				response = monitorServer.call(clientMonitorUsername, method, params);
			} catch (IOException e) {
				LOGGER.error("", e);
				final Dialog alert = new Dialog(AgentMainPage.this);
				alert.error("发送数据到控制端失败，请尝试重新发送");
			}
			return response;
		}

		@Override
		public StartLocalServerOutput startLocalServer(StartLocalServerInput input) throws Exception {
			Integer localServerPort = input.getSuggestedPort();
			LOGGER.info("服务器建议端口：{}", localServerPort);
			if (!PortUtils.isUsableLocalPort(localServerPort)) {
				localServerPort = new PortGenerater().generate();
			}
			LOGGER.info("服务器最终端口：{}", localServerPort);

			StartLocalServerOutput output = null;

			switch (input.getProtocol()) {
			case SERIAL: {
				output = startSerialServer(localServerPort, input.getSerialPort(), input.getSerialBaudRate());
				break;
			}
			case MONITOR: {
				output = startMonitorServer(localServerPort);
				break;
			}
			case WDSP: {
				output = startWdspServer(localServerPort);
				break;
			}
			case SFTP: {
				output = startSftpServer(localServerPort);
				break;
			}
			case SHELL: {
				output = startShellServer(localServerPort);
				break;
			}
			default: {
				throw new IOException("无法识别的协议");
			}
			}

			return output;
		}

		@Override
		public void stopLocalServer(ProtocolEnum protocol) throws Exception {
			switch (protocol) {
			case SERIAL: {
				if (serialServer != null) {
					serialServer.stop();
				}
				break;
			}
			case MONITOR: {
				if (monitorServer != null) {
					monitorServer.stop();
				}
				break;
			}
			case WDSP: {
				if (wdspServer != null) {
					// Restores the theme that startWdspServer switched to basic, on its own thread
					// so this call is not held up.
					ThreadUtils.run(() -> {
						WinThemeUtils.restoreTheme();
					});

					wdspServer.stop();
				}
				break;
			}
			case SFTP: {
				if (sftpServer != null) {
					sftpServer.stop();
				}
				break;
			}
			case SHELL: {
				if (shellServer != null) {
					shellServer.stop();
				}
				break;
			}
			default: {
				break;
			}
			}

		}

		@Override
		public void openTunnel(OpenTunnelInput input) throws Exception {
			LOGGER.info("尝试打开隧道, OpenTunnelInput :" + input);

			try {
				TunnelClient tunnelClient = new TunnelClient(input.getTunnelServerHost(), input.getTunnelServerPort(),
						input.getTunnelServerToken());
				tunnelClient.openTunnel(input.getLocalServerHost(), input.getLocalServerPort());

				String key = input.getTunnelId();
				tunnelClientMap.put(key, tunnelClient);
				// Hand-off step: the next startSerialServer can then reuse the field without
				// losing the server of this tunnel.
				if (serialServer != null) {
					LOGGER.info("保存serialServer对象，key={},value={}", key, serialServer);
					serialServerMap.put(key, serialServer);
					serialServer = null;
				}
				LOGGER.info("打开隧道成功，key={}", key);
			} catch (Exception exp) {
				LOGGER.error("打开隧道失败", exp);

				Dialog dialog = new Dialog(AgentMainPage.this);
				dialog.info("打开隧道失败");
				throw exp;
			}
		}

		@Override
		public void closeTunnel(String key) throws Exception {
			try {
				if (tunnelClientMap.containsKey(key)) {
					TunnelClient tunnelClient = tunnelClientMap.get(key);
					LOGGER.info("关闭隧道..," + key);
					tunnelClient.closeTunnel();
					tunnelClientMap.remove(key);
				}

				if (serialServerMap.containsKey(key)) {
					LOGGER.info("关闭串口服务..," + key);
					SerialServer serialServer = serialServerMap.remove(key);
					serialServer.stop();
				}
			} catch (Exception e) {
				LOGGER.error("隧道关闭错误", e);
			} finally {
				Platform.runLater(() -> this.tunnelCloseHandle(key));
			}
		}

		/**
		 * Sizes the desktop server to the primary screen bounds, truncated to whole pixels, and
		 * builds the returned host, port and password from the connection string the server
		 * returns, with a fixed username. The theme switch runs on its own thread after the server
		 * has started.
		 */
		private StartLocalServerOutput startWdspServer(int localServerPort) throws Exception {
			wdspServer = new WdspServer();

			Rectangle2D screenSize = Screen.getPrimary().getBounds();
			int width = (int) screenSize.getWidth();
			int height = (int) screenSize.getHeight();

			final String connectionStr = wdspServer.start(width, height);
			WdspAuthDto authDto = ConnectionStrUtils.toWdspServerDto(connectionStr);

			StartLocalServerOutput output = new StartLocalServerOutput();
			output.setHost(authDto.getHost());
			output.setPort(authDto.getPort());
			output.setUsername("root");
			output.setPassword(authDto.getPassword());

			ThreadUtils.run(() -> {
				WinThemeUtils.basicTheme();
			});
			return output;
		}

		/**
		 * Serves the current user's desktop folder on the loopback address; the login is the
		 * displayed agent ID and validation code, so both must be filled before this runs.
		 */
		private StartLocalServerOutput startSftpServer(int localServerPort) throws Exception {

			final String host = "127.0.0.1";
			final String username = agentIdTextField.getPlainText();
			final String password = validateCodeTextField.getText();
			sftpServer = new SftpServer(host, localServerPort, username, password);
			sftpServer.setDirectory(WindowsUtils.getCurrentUserDesktopDir());
			sftpServer.start();

			StartLocalServerOutput output = new StartLocalServerOutput();
			output.setHost(host);
			output.setPort(localServerPort);
			output.setUsername(username);
			output.setPassword(password);
			LOGGER.info("成功启动sftp server:" + output);

			return output;

		}

		/**
		 * Same loopback login as the SFTP server, built from the displayed agent ID and validation
		 * code.
		 */
		private StartLocalServerOutput startShellServer(int localServerPort) throws Exception {

			final String host = "127.0.0.1";
			final String username = agentIdTextField.getPlainText();
			final String password = validateCodeTextField.getText();
			shellServer = new ShellServer(host, localServerPort, username, password);
			shellServer.start();

			StartLocalServerOutput output = new StartLocalServerOutput();
			output.setHost(host);
			output.setPort(localServerPort);
			output.setUsername(username);
			output.setPassword(password);
			LOGGER.info("成功启动shell server:" + output);

			return output;

		}

		/**
		 * Only LogBufferedAppend areas, created for CLI items, need closing; marking the item
		 * inactive also ends its ttlDetection loop.
		 */
		private void tunnelCloseHandle(String key) {
			if (txtOutputMap.containsKey(key) && txtOutputMap.get(key) instanceof LogBufferedAppend) {
				LogBufferedAppend logBufferedAppend = (LogBufferedAppend) txtOutputMap.get(key);
				logBufferedAppend.close();
			}
			setConnectItemStateWithKey(key, false);
		}

		/**
		 * If the port cannot be opened, the error is shown, the field is cleared so openTunnel
		 * does not file a dead server, and the exception is rethrown to the caller.
		 */
		private StartLocalServerOutput startSerialServer(int localServerPort, String serialPort, int baudRate)
				throws Exception {
			try {
				serialServer = new SerialServer(localServerPort, serialPort, baudRate);
				serialServer.start();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				final Dialog alert = new Dialog(AgentMainPage.this);
				alert.error(e.getMessage());
				serialServer = null;
				throw e;
			}

			StartLocalServerOutput output = new StartLocalServerOutput();
			output.setHost("127.0.0.1");
			output.setPort(localServerPort);
			output.setUsername("admin");
			output.setPassword("123456");
			return output;
		}

		/**
		 * Credentials are derived from server time in 10-second buckets: e.g. a time of 123,456 ms
		 * gives 12, so the username is "12" and the password is the HMAC-SHA1 computed with that
		 * same string in both arguments. Received events are handled on the FX thread, and version
		 * mismatches are reported in either direction.
		 */
		private StartLocalServerOutput startMonitorServer(int localServerPort) throws Exception {
			final Long time = DateUtils.getServerTime().getTime() / 10000;
			clientMonitorUsername = time.toString();
			final String password = HmacUtils.hmacSha1(time.toString(), clientMonitorUsername);
			monitorServer = new MonitorServer(localServerPort, password);
			System.out.println("username = " + clientMonitorUsername);
			monitorServer.addCliReceivedEventListener(event -> {
				Platform.runLater(() -> {
					receivedDispatcher(event);
				});
			});
			monitorServer.setCallHandler(callHandler);
			monitorServer.setVersionExceptionHandler(new VersionExceptionHandler() {
				@Override
				public void handle(Type type) {
					// When this side's server is newer, only the other side needs upgrading; when
					// it is older, this app starts an update.
					if (type == Type.SERVER_GREATER_THAN_CLIENT) {
						final Dialog dialog = new Dialog(AgentMainPage.this);
						dialog.info("对方版本过低，无法正常查看操作过程，请提醒对方升级到最新版本！");
					} else if (type == Type.SERVER_LESS_THAN_CLIENT) {
						final AppUpdateService service = new AppUpdateService();
						service.update(true, 0);
						final Dialog dialog = new Dialog(AgentMainPage.this);
						dialog.error("当前版本过低，请升级软件！");
					}
				}
			});
			monitorServer.start();

			StartLocalServerOutput output = new StartLocalServerOutput();
			output.setHost("127.0.0.1");
			output.setPort(localServerPort);
			output.setUsername("admin");
			output.setPassword("123456");

			return output;
		}

		/**
		 * Routes an event by its protocol name. Desktop, file transfer, shell and web traffic goes
		 * to the plain log view, and every other protocol goes to the CLI view with echo
		 * filtering. ProtocolEnum.valueOf throws IllegalArgumentException for a name it does not
		 * know.
		 */
		private void receivedDispatcher(CliReceivedEvent event) {
			switch (ProtocolEnum.valueOf(event.getProtocol().toUpperCase())) {
			case WDSP: {
				this.logReceivedHandler(event);
				break;
			}
			case SFTP: {
				this.logReceivedHandler(event);
				break;
			}
			case SHELL: {
				this.logReceivedHandler(event);
				break;
			}
			case HTTP: {
				this.logReceivedHandler(event);
				break;
			}
			case HTTPS: {
				this.logReceivedHandler(event);
				break;
			}
			default: {
				cliReceivedHandle(event);
				break;
			}
			}
		}

		/**
		 * Drops bare echo fragments. The first event of a new tunnel id replaces any older item
		 * for the same user and target and carries its text over; then the text is appended.
		 * Exceptions are logged so one bad event does not break the listener.
		 */
		private void cliReceivedHandle(CliReceivedEvent event) {
			try {

				final String key = event.getTunnelId();
				final String text = event.getData();

				// 过滤回显的控制字符
				if (AgentMainPage.ECHO_ESCAPE.equals(text) || AgentMainPage.ECHO_RESET_TAIL.equals(text)
						|| AgentMainPage.ECHO_ESCAPE_RESET.equals(text)) {
					return;
				}

				if (!txtOutputMap.containsKey(key)) {
					final ConnectionBean connectionBean = removeOldConnect(event);

					String defaultTxt = "";
					if (connectionBean != null && txtOutputMap.containsKey(connectionBean.getKey())) {
						defaultTxt = txtOutputMap.get(connectionBean.getKey()).getText();
					}
					appendCliItem(key, event, defaultTxt);
				}
				appendText(key, text);
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}

		/**
		 * Same flow as cliReceivedHandle without the echo filter, and it creates a plain TextArea
		 * instead of a LogBufferedAppend.
		 */
		private void logReceivedHandler(CliReceivedEvent event) {
			try {
				final String key = event.getTunnelId();
				final String text = event.getData();
				if (!txtOutputMap.containsKey(key)) {
					final ConnectionBean connectionBean = removeOldConnect(event);

					String defaultTxt = "";
					if (connectionBean != null && txtOutputMap.containsKey(connectionBean.getKey())) {
						defaultTxt = txtOutputMap.get(connectionBean.getKey()).getText();
					}
					appendLogItem(key, event, defaultTxt);
				}
				appendText(key, text);
			} catch (Exception e) {
				LOGGER.error("", e);
			}
		}

		/**
		 * Measures round-trip time about once a second while the item is active, by sending 1024
		 * random characters as a ping and timing the echo. An IO failure sets -1, and a mismatched
		 * reply leaves the last value. When the item goes inactive the value is set to -1, which
		 * selects 0.png.
		 */
		private void ttlDetection(ConnectionBean connectionBean) {
			ThreadUtils.run(() -> {
				while (connectionBean.isActive()) {
					final String requestStr = RandomStringUtils.randomAlphanumeric(1024);
					String responseStr = "";
					Long startTime = System.currentTimeMillis();
					try {
						responseStr = monitorServer.call(clientMonitorUsername, PING_TEST, requestStr);
					} catch (IOException e) {
						connectionBean.setTtl(-1);
						ThreadUtils.sleep(1000);
						continue;
					}
					Long elapsedTime = System.currentTimeMillis() - startTime;
					if (requestStr.equals(responseStr)) {
						// The elapsed milliseconds become the ttl value shown by ttlIconHandler;
						// e.g. a 120 ms round trip gives 3.png.
						connectionBean.setTtl(elapsedTime.intValue());
					}
					ThreadUtils.sleep(1000);
				}

				connectionBean.setTtl(-1);
			});

		}

		/**
		 * Display name stored on the list item: fixed labels for desktop and file transfer, "cmd"
		 * for shell, otherwise the lowercased protocol. That stored value is what the web check in
		 * initListView compares against.
		 */
		private String getProtocolName(String protocolStr) {

			switch (ProtocolEnum.valueOf(protocolStr.toUpperCase())) {

			case WDSP: {
				return "远程桌面";
			}
			case SFTP: {
				return "文件传输";
			}
			case SHELL: {
				return "cmd";
			}
			default: {
				return protocolStr.toLowerCase();
			}
			}

		}

		/**
		 * Creates an active item at the top of the list and a LogBufferedAppend seeded with
		 * carried-over text. The area is added last to the stack pane, so it is drawn on top.
		 * Latency checks and the log file start, and the new item is selected.
		 */
		private LogBufferedAppend appendCliItem(String key, CliReceivedEvent event, String defaultTxt) {
			ConnectionBean connectionBean = new ConnectionBean();
			connectionBean.setActive(true);
			connectionBean.setUsername(event.getUsername());
			String protocolName = getProtocolName(event.getProtocol());
			connectionBean.setProtocol(protocolName);
			connectionBean.setHost(event.getHost());
			connectionBean.setPort(event.getPort());
			connectionBean.setKey(key);
			listView.getItems().add(0, connectionBean);

			final LogBufferedAppend outputTxt = new LogBufferedAppend();
			outputTxt.setText(defaultTxt);
			outputTxt.setEditable(false);
			outputTxt.setWrapText(true);
			outputTxt.getStyleClass().add("cli-text");
			shellPane.getChildren().add(outputTxt);
			txtOutputMap.put(key, outputTxt);

			ttlDetection(connectionBean);
			initLogFile(defaultTxt, connectionBean);

			listView.getSelectionModel().select(connectionBean);

			return outputTxt;

		}

		/**
		 * Same as appendCliItem but with a plain TextArea, which tunnelCloseHandle leaves open.
		 */
		private TextArea appendLogItem(String key, CliReceivedEvent event, String defaultTxt) {
			ConnectionBean connectionBean = new ConnectionBean();
			connectionBean.setActive(true);
			connectionBean.setUsername(event.getUsername());
			String protocolName = getProtocolName(event.getProtocol());
			connectionBean.setProtocol(protocolName);
			connectionBean.setHost(event.getHost());
			connectionBean.setPort(event.getPort());
			connectionBean.setKey(key);
			listView.getItems().add(0, connectionBean);

			final TextArea outputTxt = new TextArea();
			outputTxt.setText(defaultTxt);
			outputTxt.setEditable(false);
			outputTxt.setWrapText(true);
			outputTxt.getStyleClass().add("cli-text");
			shellPane.getChildren().add(outputTxt);
			txtOutputMap.put(key, outputTxt);

			ttlDetection(connectionBean);
			initLogFile(defaultTxt, connectionBean);

			listView.getSelectionModel().select(connectionBean);

			return outputTxt;

		}

		/**
		 * Gets the history file for the connection from RemoteHistoryService and appends the
		 * carried-over text as UTF-8. A write error is only logged; the file is still attached, so
		 * appendText keeps writing to it.
		 */
		private void initLogFile(final String defaultText, final ConnectionBean connectionBean) {
			final RemoteHistoryService historyService = Injector.make(RemoteHistoryService.class);
			final File logFile = historyService.saveRemoteHistory(connectionBean);

			// 创建日志文件
			try {
				FileUtils.writeStringToFile(logFile, defaultText, "utf-8", true);
			} catch (IOException e) {
				LOGGER.error("", e);
			}
			connectionBean.setLogFile(logFile);
		}

		private void appendText(String key, String text) {
			// Each piece of data marks the item active again, e.g. after controllerOffline had
			// disabled it.
			setConnectItemStateWithKey(key, true);
			final TextArea textArea = txtOutputMap.get(key);
			textArea.appendText(text);

			try {
				// Both the area and the bean must already exist, which the handlers ensure by
				// calling an append*Item method for a new tunnel id first.
				final ConnectionBean connectionBean = getConnectionBean(key);
				FileUtils.writeStringToFile(connectionBean.getLogFile(), text, "utf-8", true);
			} catch (IOException e) {
				LOGGER.error("", e);
			}
		}
	}
}
