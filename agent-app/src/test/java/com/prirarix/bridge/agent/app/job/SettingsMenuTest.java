/*
 * Drives the settings menu opened from the Workbench: the remote history listing, search and
 * purge; the auto start check box against the registry Run key; the manual update path; and saving
 * the software log through the native file chooser. openMenu is the shared entry point. It clicks
 * the menu glyph, waits for the menu window and asserts that no admin-rights error is showing. The
 * log-saving test needs xdotool and is skipped when xdotool cannot be started, in which case
 * xdotool returns null.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.click;
import static com.prirarix.bridge.agent.app.Agent.fx;
import static com.prirarix.bridge.agent.app.Agent.labeled;
import static com.prirarix.bridge.agent.app.Agent.until;
import static com.prirarix.bridge.agent.app.Agent.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.bridge.agent.app.dao.RemoteHistoryDao;
import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.bridge.agent.app.service.AppUpdateService;
import com.prirarix.bridge.agent.app.util.runtime.WinRegistryUtils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Settings menu, the gear in the Workbench's top menu (WorkbenchService.initSettingMenus).
 */
class SettingsMenuTest {

    /**
     * The message the app shows when a registry write fails. openMenu fails the test if any
     * showing window has a label with this text.
     */
    static final String ADMIN = "设置失败，请使用管理员身份运行";

    /**
     * The registry path under HKEY_CURRENT_USER that holds the app's auto start value.
     */
    static final String RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    /** Opens the menu; its shown handler reads the auto start value from the registry stand-in. */
    static Window openMenu(Agent agent) throws Exception {
        click(labeled(agent.stage, "\uf013"));
        Window menu = window("远程操作记录");
        // Runs inside fx because windows and their scene graphs are read on the FX thread.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(
                window -> window.isShowing() && Agent.labels(window.getScene().getRoot()).contains(ADMIN))));
        return menu;
    }

    @Test
    void remoteHistoryNewestFirstSearchableWithOverdueRecordsRemoved() throws Exception {
        try (Agent agent = Agent.connected()) {
            // The table is emptied first, so the history holds only the records inserted here.
            new QueryRunner(Injector.make(DataSource.class)).update("delete from remote_history");
            RemoteHistoryDao dao = Injector.make(RemoteHistoryDao.class);
            Path logs = Files.createDirectories(Path.of("workspace/bridge-log"));
            // Each record is id, masked engineer and age in days. The id doubles as the name of
            // its log file.
            Object[][] records = {{"day", "张*丰", 1}, {"now", "张*丰", 0}, {"d90", "李*", 90}, {"d89", "王*五", 89},
                {"d120", "张*丰", 120}};
            for (Object[] record : records) {
                RemoteHistory history = new RemoteHistory();
                history.setId((String) record[0]);
                history.setEngineer((String) record[1]);
                history.setLogName(record[0] + ".log");
                // The created date is now minus the age, in the system zone. A record 89 days back
                // stays within the cutoff, while one 90 days back does not.
                history.setCreatedDate(Date.from(LocalDateTime.now().minusDays((Integer) record[2])
                        .atZone(ZoneId.systemDefault()).toInstant()));
                dao.insert(history);
                Files.writeString(logs.resolve(record[0] + ".log"), "log");
            }

            click(labeled(openMenu(agent), "远程操作记录"));
            Node dialog = fx(() -> window("历史记录").getScene().getRoot());
            @SuppressWarnings("unchecked")
            TableView<RemoteHistory> table = fx(() -> (TableView<RemoteHistory>) dialog.lookup(".table-view"));
            // Opening the dialog purges records aged 90 days or more and lists the rest newest
            // first: now (age 0), day (age 1), d89 (age 89).
            until("the records", () -> ids(table).equals(List.of("now", "day", "d89")));
            for (String overdue : new String[] {"d90", "d120"}) {
                assertFalse(Files.exists(logs.resolve(overdue + ".log")), overdue);
                // A purged record loses both its log file and its database row.
                assertNull(dao.selectByPrimaryKey(overdue));
            }
            assertEquals(true, Files.exists(logs.resolve("d89.log")));

            fx(() -> {
                ((TextField) dialog.lookup("#engineerTextField")).setText("张三丰");
                ((ButtonBase) dialog.lookup("#searchBtn")).fire();
                return null;
            });
            // Searching by the unmasked name matches the two remaining rows stored under its
            // masked form. d120 has the same engineer but was already purged.
            assertEquals(List.of("now", "day"), fx(() -> ids(table)));
            // Clearing the name and picking the date 89 days back leaves only the record created
            // on that day.
            fx(() -> {
                ((TextField) dialog.lookup("#engineerTextField")).setText("");
                ((DatePicker) dialog.lookup("#dateDatePicker")).setValue(LocalDate.now().minusDays(89));
                ((ButtonBase) dialog.lookup("#searchBtn")).fire();
                return null;
            });
            assertEquals(List.of("d89"), fx(() -> ids(table)));
        }
    }

    @Test
    void autoStartIsReadBackAndUpdateEndsInTheLoggedError() throws Exception {
        // Captures AppUpdateService events in memory. The appender is detached in finally so that
        // later tests are not affected.
        Logger logger = (Logger) LoggerFactory.getLogger(AppUpdateService.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        logger.addAppender(logged);
        // A foreign value is written before the app starts. Opening the menu must then report the
        // box as checked without writing the value again.
        WinRegistryUtils.writeStringValue(WinRegistryUtils.HKEY_CURRENT_USER, RUN_KEY, "PrirarixBridge", "other");
        try (Agent agent = Agent.connected()) {
            Window menu = openMenu(agent);
            CheckBox autoStart = (CheckBox) labeled(menu, "自动启动");
            // an auto start value set elsewhere is read back, not written again
            assertEquals(true, fx(autoStart::isSelected));
            assertEquals("other",
                    WinRegistryUtils.readString(WinRegistryUtils.HKEY_CURRENT_USER, RUN_KEY, "PrirarixBridge"));
            // Two rounds: each round flips the box, hides the menu, reopens it and checks that the
            // state read back matches, so both off and on are covered.
            for (int i = 0; i < 2; i++) {
                // Copied into an effectively final local for the lambda, because menu is
                // reassigned below.
                Window shown = menu;
                boolean checked = fx(() -> {
                    autoStart.fire();
                    shown.hide();
                    return autoStart.isSelected();
                });
                menu = openMenu(agent);
                assertEquals(checked, fx(autoStart::isSelected));
            }

            click(labeled(menu, "检测更新"));
            // the manual update first copies workspace/updater, which is missing
            until("the updater's error", () -> logged.list.stream().anyMatch(event -> event.getLevel() == Level.ERROR
                    && FileNotFoundException.class.getName().equals(event.getThrowableProxy().getClassName())));
        } finally {
            logger.detachAppender(logged);
        }
    }

    @Test
    void softwareLogIsCopiedWhereTheUserSavesIt(@TempDir Path home) throws Exception {
        // The test is skipped rather than failed when xdotool cannot be started.
        assumeTrue(xdotool("version") != null, "xdotool drives the native save dialog");
        try (Agent agent = Agent.connected()) {
            // the app's logback.xml writes daily.txt; the tests' logging does not
            Files.writeString(Files.createDirectories(Path.of("workspace/log")).resolve("daily.txt"), "daily log\n");
            Path saved = Files.createDirectories(home.resolve("Desktop")).resolve("saved.txt");
            Labeled item = labeled(openMenu(agent), "打包软件日志");
            String userHome = System.getProperty("user.home");
            // the chooser opens on user.home/Desktop
            System.setProperty("user.home", home.toString());
            String dialog;
            // The click is fired through runLater rather than fx. Because the click does not
            // return until the dialog closes, waiting on it here would block the test before it
            // could drive the dialog.
            try {
                // the save dialog runs a nested event loop on the FX thread until it closes
                Platform.runLater(() -> item.getParent().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0,
                        0, MouseButton.PRIMARY, 1, false, false, false, false, false, false, false, false, false, true,
                        null)));
                // Retried until a window with the chooser title exists. The first window id in
                // xdotool's output is used.
                dialog = Agent.retry(() -> xdotool("search", "--name", "选择日志存放位置").split("\\s+")[0]);
            } finally {
                System.setProperty("user.home", userHome);
            }
            // the window can be found before it is mapped, when focusing it fails
            Agent.retry(() -> xdotool("windowfocus", "--sync", dialog));
            // Selects the prefilled file name, so typing replaces it with the full target path.
            xdotool("key", "--window", dialog, "ctrl+a");
            // Types with a 20 ms delay between keys.
            xdotool("type", "--delay", "20", saved.toString());
            xdotool("key", "Return");
            // The saved file must hold exactly the content written to daily.txt above.
            until("the saved copy", () -> Files.exists(saved) && "daily log\n".equals(Files.readString(saved)));
        }
    }

    /** Runs xdotool; its output, or null where it is missing. */
    static String xdotool(String... args) throws Exception {
        // The command is built as a list, so each argument is passed as-is without a shell.
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Error output is merged into standard output and read to the end before waitFor.
            String out = new String(process.getInputStream().readAllBytes()).trim();
            // A non-zero exit becomes an IOException that carries the command and its output. That
            // lets Agent.retry repeat the call until it succeeds.
            if (process.waitFor() != 0) {
                throw new IOException(command + ": " + out);
            }
            return out;
        } catch (IOException e) {
            // error=2 in the message is ENOENT, raised when the executable cannot be found. It is
            // the only failure mapped to null; every other IOException is rethrown.
            if (e.getMessage().contains("error=2")) {
                return null;
            }
            throw e;
        }
    }

    static List<String> ids(TableView<RemoteHistory> table) {
        // Ids in table order, used to check both the sorting and the filtering.
        return table.getItems().stream().map(RemoteHistory::getId).toList();
    }
}
