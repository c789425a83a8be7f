/*
 * Runs an engineer-side MonitorClient against a connected agent. Before each test, a controller
 * opens a MONITOR tunnel, and the client logs in with a username read from the agent and a
 * password derived from that username. Every callback the agent makes is queued in calls. The
 * first test uploads keystrokes and checks the agent's list entry, shell output, log file and
 * history row. The second test exercises calls in both directions, including the device credential
 * form. After each test the controller, the client and the agent are closed, in that order.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.click;
import static com.prirarix.bridge.agent.app.Agent.fx;
import static com.prirarix.bridge.agent.app.Agent.press;
import static com.prirarix.bridge.agent.app.Agent.until;
import static com.prirarix.bridge.agent.app.Agent.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.bridge.agent.app.bean.ConnectionBean;
import com.prirarix.bridge.agent.app.dao.RemoteHistoryDao;
import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.monitor.client.MonitorClient;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Monitor: an engineer's MonitorClient, logged in through a MONITOR tunnel, uploads what is typed
 * and calls the agent, and the agent calls back.
 */
class MonitorTest {

    Agent agent;
    BridgeControllerClient controller;
    Agent.Tunnel tunnel;
    MonitorClient monitor;
    /**
     * The call handler fills this with "method params" for each callback other than pingTest. The
     * tests poll it with Agent.TIMEOUT, so a missing callback fails the test instead of blocking
     * it.
     */
    final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    @BeforeEach
    void login() throws Exception {
        agent = Agent.connected();
        controller = agent.controller("张三丰", agent.code(), null);
        tunnel = Agent.open(controller, ProtocolEnum.MONITOR, null);
        // username: the agent's server time / 10 s, which the engineer side derives the same way
        String username = (String) Agent.read(agent.field("tunnelClientServiceImpl"), "clientMonitorUsername");
        // The username times 10000 must lie within a minute of the local clock. For example, a
        // username of 170000000 stands for 1700000000000 ms.
        assertTrue(Math.abs(Long.parseLong(username) * 10000 - System.currentTimeMillis()) < 60_000, username);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(username.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The password is the HMAC-SHA1 of the username, keyed with the username itself, written
        // as upper-case hex: 40 characters for the 20-byte digest.
        String password = HexFormat.of().withUpperCase().formatHex(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        monitor = new MonitorClient(tunnel.apply().getTunnelServerHost(), tunnel.forwardPort(), username, password);
        // pingTest is echoed straight back. Any other method is recorded and answered with an
        // empty string.
        monitor.setCallHandler((method, params) -> {
            if ("pingTest".equals(method)) {
                return params;
            }
            calls.add(method + " " + params);
            return "";
        });
        monitor.connect();
    }

    @AfterEach
    void logout() throws Exception {
        controller.disconnect();
        monitor.disconnect();
        agent.close();
    }

    /**
     * Sends one CLI upload under the fixed engineer name, with protocol serial and port 23.
     * tunnelId selects which connection entry and output area the data goes to.
     */
    void upload(String tunnelId, String host, String data) throws Exception {
        CliUploadInput input = new CliUploadInput();
        input.setUsername("张三丰");
        input.setProtocol("serial");
        input.setHost(host);
        input.setPort(23);
        input.setData(data);
        input.setTunnelId(tunnelId);
        monitor.cliUpload(input);
    }

    @Test
    void typedTextIsListedShownLoggedAndRecorded() throws Exception {
        // The tunnel id keys the agent's output map, so uploads sent under it belong to the first
        // entry.
        String key = tunnel.apply().getTunnelId();
        // keystrokes as the engineer's terminal sends them, one correction included
        for (String typed : new String[] {"ls -x", "\b", "l\n"}) {
            upload(key, "10.0.0.8", typed);
        }
        ListView<ConnectionBean> list = agent.field("listView");
        StackPane shellPane = agent.field("shellPane");
        Map<String, TextArea> outputs = agent.field("txtOutputMap");
        // The shown output applies the backspace: "ls -x", then the x erased, then "l" and a
        // newline gives "ls -l". The log file checked below keeps the raw keystrokes instead.
        until("the entry and its output", () -> list.getItems().size() == 1
                && "ls -l\n".equals(((TextArea) last(shellPane)).getText()) && texts(list).size() == 3);
        assertEquals(List.of("张三丰", "serial", "正在访问10.0.0.8:23"), fx(() -> texts(list)));

        ConnectionBean entry = fx(() -> list.getItems().get(0));
        File log = entry.getLogFile();
        // Logs go under workspace/bridge-log and are named by a 14-digit timestamp, the protocol
        // and the host.
        assertEquals(new File("workspace/bridge-log").getAbsoluteFile(), log.getAbsoluteFile().getParentFile());
        assertTrue(log.getName().matches("\\d{14}-serial-10\\.0\\.0\\.8\\.log"), log.getName());
        until("the log file", () -> "ls -x\bl\n".equals(Files.readString(log.toPath())));
        RemoteHistory row = Injector.make(RemoteHistoryDao.class).selectAll().stream()
                .filter(history -> log.getName().equals(history.getLogName())).findFirst().orElseThrow();
        // The history row stores the engineer name masked: the three-character name keeps its
        // first and last characters, with an asterisk between them.
        assertEquals("张*丰 10.0.0.8 serial", row.getEngineer() + " " + row.getIp() + " " + row.getProtocol());

        // a second connection goes in front; clicking the first entry brings its output back
        upload("second", "10.0.0.9", "pwd\n");
        // In a StackPane the last child is the one drawn on top, so the second upload's output
        // must now be last.
        until("the second output in front", () -> list.getItems().size() == 2 && last(shellPane) == outputs.get("second"));
        Node cell = fx(() -> list.lookupAll(".list-cell").stream()
                .filter(node -> ((ListCell<?>) node).getItem() == entry).findFirst().orElseThrow());
        // Clicking the first entry's cell must move that entry's output back to the top of
        // shellPane.
        click(cell);
        assertEquals(outputs.get(key), fx(() -> last(shellPane)));

        // Dropping the controller must change the labels of both entries to the disconnected text.
        controller.disconnect();
        until("the entry shows the controller gone",
                () -> texts(list).contains("已断开访问10.0.0.8:23") && texts(list).contains("已断开访问10.0.0.9:23"));
    }

    @Test
    void callsBetweenAgentAndEngineer() throws Exception {
        // A pingTest call must make the round trip and return its argument unchanged.
        assertEquals("echo me", monitor.call("pingTest", "echo me"));
        List<?> ports = new Gson().fromJson(monitor.call("activeCommPortList", ""), List.class);
        // Agent.TTY may be null, and then only the JSON parse of the port list is checked.
        if (Agent.TTY != null) {
            assertTrue(ports.contains(Agent.TTY.toString()), ports.toString());
        }

        // The first request opens the credential form and returns an empty string. A second
        // request while the form is open gets the busy message instead.
        assertEquals("", monitor.call("requestDeviceForm", ""));
        Window form = window("请输入用户/密码");
        assertEquals("被控端用户正在输入设备账户密码中，请稍后...", monitor.call("requestDeviceForm", ""));
        // Confirming the empty form first shows the required-field message, so no callback is
        // queued at this point.
        press(form, ".button-ok");
        Window required = window("密码为必填项");
        press(required, ".button-ok");
        fx(() -> {
            for (String[] field : new String[][] {{"#usernameTextField", "admin"}, {"#passwordTextField", "secret"},
                    {"#superPasswordTextField", "enable"}}) {
                ((TextField) form.getScene().getRoot().lookup(field[0])).setText(field[1]);
            }
            return null;
        });
        press(form, ".button-ok");
        // The filled form comes back as a responseDeviceForm callback carrying the three values as
        // JSON, in the order username, password, superPassword.
        assertEquals("responseDeviceForm {\"username\":\"admin\",\"password\":\"secret\",\"superPassword\":\"enable\"}",
                calls.poll(Agent.TIMEOUT, TimeUnit.MILLISECONDS));
        until("the form closed", () -> !form.isShowing());

        assertEquals("", monitor.call("requestDeviceForm", ""));
        Window again = window("请输入用户/密码");
        // Cancelling sends responseDeviceForm with the word cancel instead of JSON.
        press(again, ".button-cancel");
        assertEquals("responseDeviceForm cancel", calls.poll(Agent.TIMEOUT, TimeUnit.MILLISECONDS));
        until("the form closed", () -> !again.isShowing());
    }

    /**
     * Returns the child drawn on top, which is the last one in the children list. Throws if the
     * pane has no children.
     */
    static Node last(StackPane pane) {
        return pane.getChildren().get(pane.getChildren().size() - 1);
    }

    /** The label texts of the shown list entries. */
    static List<String> texts(ListView<?> list) {
        // Flattens the labels of every node with the user-item style class, in lookup order. Three
        // labels per entry: name, protocol and status.
        return list.lookupAll(".user-item").stream().flatMap(item -> Agent.labels(item).stream()).toList();
    }
}
