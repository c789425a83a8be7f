/*
 * Shows the remote connection history table. On load it injects its DAO and stat service and sets
 * up the columns and date picker. Then, through ThreadUtils.run, it removes overdue records with
 * their log files and fills the table with what remains. The search button re-queries by engineer
 * name and day, and each row's operate cell links to that record's log file in the agent log
 * directory.
 */
package com.prirarix.bridge.agent.app.ui.controller;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextField;
import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.dao.RemoteHistoryDao;
import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.bridge.agent.app.service.StatService;
import com.prirarix.bridge.agent.app.ui.page.BasePage;
import com.prirarix.bridge.agent.app.util.AgentContants;
import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;
import com.prirarix.bridge.agent.app.util.lang.DesensitizationUtils;
import com.prirarix.bridge.agent.app.util.runtime.RuntimeUtils;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.DateCell;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import javax.inject.Inject;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteHistoryController extends BasePage implements Initializable {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(RemoteHistoryController.class);

	@FXML
	private StackPane mainPane;

	@FXML
	private TableView<RemoteHistory> tableView;
	@FXML
	private JFXTextField engineerTextField;

	@FXML
	private JFXDatePicker dateDatePicker;

	@FXML
	private JFXButton searchBtn;

	@Inject
	private RemoteHistoryDao remoteHistoryDao;


	@Inject
	private StatService statService;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Injection must come first, because initListener and initData use remoteHistoryDao and
		// statService.
		Injector.inject(this);
		initUi();
		initListener();
		initData();
	}

	private void initData() {
		ThreadUtils.run(() -> {
			// Overdue records are deleted before the select, so the table never lists a record
			// whose log was just removed.
			deleteOldLog();
			List<RemoteHistory> historyList = remoteHistoryDao.selectAll();
			ObservableList<RemoteHistory> observableList = FXCollections
					.observableArrayList(historyList);
			// The list is built inside the ThreadUtils.run work but only set on the table through
			// Platform.runLater, because JavaFX controls must be changed on the FX thread.
			Platform.runLater(() -> tableView.setItems(observableList));
		});

	}

	/**
	 * 初始化视图
	 */
	@Override
	protected void initUi() {
		ObservableList<TableColumn<RemoteHistory, ?>> columns = tableView
				.getColumns();
		// Each column's fx:id is also the RemoteHistory property name read by
		// PropertyValueFactory. The column with id "operate" gets the log link cell; every other
		// column gets the generic formatted cell.
		for (TableColumn<RemoteHistory, ?> columnItem : columns) {
			if ("operate".equals(columnItem.getId())) {
				@SuppressWarnings("unchecked")
				TableColumn<RemoteHistory, String> tableColumn = (TableColumn<RemoteHistory, String>) columnItem;
				tableColumn.setCellValueFactory(
						new PropertyValueFactory<>(columnItem.getId()));
				operateColumn(tableColumn);
			} else {
				bindingProperty(columnItem);
			}

		}
		// 配置日期选择框的单元格工厂
		Callback<DatePicker, DateCell> dayCellFactory = new Callback<DatePicker, DateCell>() {
			@Override
			public DateCell call(final DatePicker datePicker) {
				return new DateCell() {
					@Override
					public void updateItem(LocalDate item, boolean empty) {
						super.updateItem(item, empty);
						// Days after today are disabled and greyed out, so only today or an
						// earlier day can be picked as a search date.
						if (item.isAfter(LocalDate.now())) {
							setDisable(true);
							setStyle("-fx-background-color: #EEEEEE;");
						}
					}
				};
			}
		};
		dateDatePicker.setDayCellFactory(dayCellFactory);
	}

	/**
	 * 绑定列属性
	 *
	 * @param columnItem 列
	 */
	@SuppressWarnings("unchecked")
	private void bindingProperty(TableColumn<RemoteHistory, ?> columnItem) {
		// The column's value type is unknown here, so it is cast to Object and the cell decides
		// how to show each value by its runtime type.
		TableColumn<RemoteHistory, Object> col = (TableColumn<RemoteHistory, Object>) columnItem;
		col.setCellValueFactory(
				new PropertyValueFactory<>(columnItem.getId()));
		col.setCellFactory(column -> new TableCell<RemoteHistory, Object>() {

			@Override
			protected void updateItem(Object item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && !empty) {
					// Integer, Long and String values show their toString. Integer is checked in
					// its own if, so afterwards it passes through the else-if chain without
					// matching again.
					if (item instanceof Integer) {
						setText(item.toString());
					}

					if (item instanceof Long) {
						setText(item.toString());
					} else if (item instanceof String) {
						setText(item.toString());
					} else if (item instanceof Boolean) {
						// On the first Boolean value, the whole column is rebound to the
						// "checkBox" property with a cell factory that shows a centred JFXCheckBox
						// for each non-null value.
						TableColumn checkBoxCol = columnItem;
						checkBoxCol.setCellValueFactory(
								new PropertyValueFactory<>("checkBox"));

						checkBoxCol.setCellFactory(
								column -> new TableCell<RemoteHistory, Boolean>() {

									@Override
									protected void updateItem(Boolean item,
											boolean empty) {
										super.updateItem(item, empty);
										if (item != null && !empty) {
											JFXCheckBox checkBox = new JFXCheckBox();
											checkBoxCol.setEditable(true);
											setGraphic(checkBox);
											setTextFill(
													Color.rgb(51, 51, 51));
											setAlignment(Pos.CENTER);
										} else {
											setText(null);
											setStyle("");
											setGraphic(null);
										}
									}
								});
					}else if (item instanceof Date){
						// Date values are formatted with the pattern yyyy-MM-dd HH:mm:ss.
						String date = DateFormatUtils.format((Date) item,"yyyy-MM-dd HH:mm:ss");
					    setText(date);
					}
					setAlignment(Pos.CENTER);
				} else {
					setText(null);
					setStyle("");
				}
			}
		});
	}

	/**
	 * 绑定监听器
	 */
	protected void initListener() {
		searchBtn.setOnAction(event -> {
			statService.func("agent-main/remote-history-dialog/search-btn","代理端首页/远程连接记录弹出框/点击搜索按钮");
			// The typed name goes through nameDesensitization before it is used as the filter, and
			// a date that was never picked is passed as an empty string.
			String engineer = DesensitizationUtils.nameDesensitization(engineerTextField.getText());
			String date = "";
			if (dateDatePicker.getValue() != null) {
				date = dateDatePicker.getValue()
						.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
			}
			List<RemoteHistory> historyList = remoteHistoryDao
					.select(engineer, date);
			tableView.setItems(FXCollections.observableArrayList(historyList));
		});
	}

	private void deleteOldLog() {
		List<RemoteHistory> oldHistoryList = remoteHistoryDao.selectWithOverdue();
		for (RemoteHistory item : oldHistoryList) {
			remoteHistoryDao.deleteByPrimaryKey(item.getId());
			// The log file path is BRIDGE_LOG_DIR plus the record's log name. A missing file is
			// skipped, and the result of delete is not checked.
			File logFile = new File(AgentContants.BRIDGE_LOG_DIR + File.separator + item.getLogName());
			if (logFile.exists()) {
				logFile.delete();
			}
		}

	}
	private void operateColumn(TableColumn<RemoteHistory, String> tableColumn) {
		tableColumn.setCellFactory(column -> new TableCell<RemoteHistory, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// The cell reads the whole RemoteHistory from its row rather than its own string
				// value, and clears itself when the row has no item.
				RemoteHistory history = getTableRow().getItem();
				if (history == null) {
					setText(null);
					setStyle("");
					setGraphic(null);
					return;
				}
				File logFile = new File(AgentContants.BRIDGE_LOG_DIR
						+ File.separator + history.getLogName());
				Label label = new Label("查看操作记录");
				label.setCursor(Cursor.HAND);
				label.setTextFill(Paint.valueOf("#F28888"));
				label.setOnMouseClicked(event ->{
					statService.func("remote-history-page/check-log-btn","历史连接记录页/查看操作记录");
					RuntimeUtils.openDir(logFile);
				});
				// When the log file does not exist, the label text changes and the label is
				// disabled, so its click handler cannot fire.
				if (!logFile.exists()) {
					label.setText("无操作记录日志");
					label.setDisable(true);
				}
				setGraphic(label);
				setAlignment(Pos.CENTER);
			}
		});
	}

}
