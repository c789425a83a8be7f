package com.prirarix.bridge.agent.app;

import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.ui.componenet.textfield.MaskTextField;
import com.prirarix.bridge.agent.app.ui.page.AgentMainPage;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.stubs.StubServers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sql.DataSource;

/**
 * The agent app started as AgentApp.start joins it, against the stand-ins, plus what the job tests
 * share: the controller side, polling waits and UI lookups (done on the FX thread). The tests run
 * in surefire's working folder target/app, where application.properties names the stand-in's port
 * and the app keeps workspace/. An exit that AgentMainPage.exit asks for is recorded, not done.
 */
public final class Agent implements AutoCloseable {

    public static final long TIMEOUT = 15_000;

    /** One end of a socat pty pair named to gnu.io (gnu.io.rxtx.SerialPorts), null without socat. */
    public static final Path TTY = serialPair();

    static final BlockingQueue<Integer> EXITS = new LinkedBlockingQueue<>();

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread().getName().startsWith("agent-pool-")) {
                    EXITS.add(status);
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    private StubServers stubs;
    public final int port;
    public final Stage stage;
    public final AgentMainPage page;
    private boolean exited;

    private Agent(StubServers stubs, int port, Stage stage, AgentMainPage page) {
        this.stubs = stubs;
        this.port = port;
        this.stage = stage;
        this.page = page;
    }

    /** Fresh preferences, the stand-ins on free ports, and the app logged in to them. */
    public static Agent connected() throws Exception {
        Preferences.userRoot().node("com/prirarix/bridge/agent").clear();
        return restarted();
    }

    /** As connected, but with the preferences an earlier run left. */
    public static Agent restarted() throws Exception {
        StubServers stubs = StubServers.start(0, 0, 0);
        Agent agent = start(stubs, stubs.getBridgePort());
        until("status 连通", () -> "连通".equals(agent.status()));
        // AgentApp joins the database after the page
        retry(() -> Injector.make(DataSource.class));
        return agent;
    }

    /**
     * Starts the app with serverHost localhost and the given port, as application.properties gives them,
     * and appBaseUrl at the statistics stand-in (port 8088 without stand-ins).
     */
    public static Agent start(StubServers stubs, int port) throws Exception {
        Files.writeString(Path.of("application.properties"), "appVersion=1.0.0\nserverHost=localhost\nserverPort="
                + port + "\nappBaseUrl=http://localhost:" + (stubs == null ? 8088 : stubs.getStatPort()) + "\n");
        return fx(() -> {
            Platform.setImplicitExit(false);
            Stage stage = new Stage();
            new AgentApp().start(stage);
            return new Agent(stubs, port, stage, Injector.make(AgentMainPage.class));
        });
    }

    public String status() throws Exception {
        return fx(() -> this.<Label>field("statusLbl").getText());
    }

    /** The ID as the controller types it (the field shows it as "DDDD DDDD"). */
    public String id() throws Exception {
        return fx(() -> this.<MaskTextField>field("agentIdTextField").getPlainText());
    }

    public String code() throws Exception {
        return fx(() -> this.<TextField>field("validateCodeTextField").getText());
    }

    @SuppressWarnings("unchecked")
    public <T> T field(String name) {
        return (T) read(page, name);
    }

    public static Object read(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    public BridgeControllerClient controller(String name, String code, ControllerListener listener)
            throws Exception {
        BridgeControllerClient client = new BridgeControllerClient("localhost", port, id(), code);
        client.setControllerId(UUID.randomUUID().toString());
        client.setControllerName(name);
        client.setControllerListener(listener);
        client.connect();
        return client;
    }

    public record Tunnel(ApplyTunnelOutput apply, StartLocalServerOutput server) {
        public int forwardPort() {
            return apply.getForwardPort();
        }
    }

    /** What a controller does for a protocol: apply, start the agent's local server, open the tunnel. */
    public static Tunnel open(BridgeControllerClient client, ProtocolEnum protocol, String serialPort)
            throws IOException {
        ApplyTunnelOutput apply = client.applyTunnel(protocol);
        StartLocalServerInput input = new StartLocalServerInput();
        input.setProtocol(protocol);
        try (ServerSocket free = new ServerSocket(0)) {
            input.setSuggestedPort(free.getLocalPort());
        }
        if (serialPort != null) {
            input.setSerialPort(serialPort);
            input.setSerialBaudRate(9600);
        }
        StartLocalServerOutput server = client.startLocalServer(input);
        OpenTunnelInput open = new OpenTunnelInput();
        open.setTunnelId(apply.getTunnelId());
        open.setTunnelServerHost(apply.getTunnelServerHost());
        open.setTunnelServerPort(apply.getTunnelServerPort());
        open.setTunnelServerToken(apply.getTunnelServerToken());
        open.setLocalServerHost(server.getHost());
        open.setLocalServerPort(server.getPort());
        client.openTunnel(open);
        return new Tunnel(apply, server);
    }

    /** Fires the Workbench's close button (a WINDOW_CLOSE_REQUEST) and returns the exit status asked for. */
    public int exit() throws Exception {
        EXITS.clear();
        fx(() -> {
            ((ButtonBase) stage.getScene().getRoot().lookup(".btn-close")).fire();
            return null;
        });
        Integer status = EXITS.poll(TIMEOUT, TimeUnit.MILLISECONDS);
        if (status == null) {
            throw new AssertionError("no exit");
        }
        exited = true;
        return status;
    }

    public int tunnelPort() {
        return stubs.getTunnelPort();
    }

    /** Stops the stand-ins the app was started against. */
    public void stopServers() {
        if (stubs != null) {
            stubs.close();
            stubs = null;
        }
    }

    @Override
    public void close() throws Exception {
        try {
            if (!exited) {
                exit();
            }
        } finally {
            fx(() -> {
                new ArrayList<>(Window.getWindows()).forEach(Window::hide);
                return null;
            });
            stopServers();
        }
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        return Platform.isFxApplicationThread() ? callable.call() : Fx.call(callable);
    }

    /** Polls the condition on the FX thread until it holds. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        until(what, TIMEOUT, condition);
    }

    public static void until(String what, long timeout, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Calls until the call returns without an exception; the last one is thrown at the timeout. */
    public static <T> T retry(Callable<T> call) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            try {
                return call.call();
            } catch (Exception | AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Waits for a shown window (dialog, popup, toast) with a label of exactly this text. */
    public static Window window(String text) throws Exception {
        Window[] found = new Window[1];
        until("a window showing " + text, () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene() != null
                        && labels(window.getScene().getRoot()).contains(text)) {
                    found[0] = window;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The texts of the labels, buttons and check boxes under the node. */
    public static List<String> labels(Node root) {
        return labeleds(root).map(Labeled::getText).collect(Collectors.toList());
    }

    /** The shown label, button or check box with this text in the window. */
    public static Labeled labeled(Window window, String text) throws Exception {
        return fx(() -> labeleds(window.getScene().getRoot()).filter(node -> text.equals(node.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("no " + text)));
    }

    static Stream<Labeled> labeleds(Node node) {
        Stream<Labeled> self = node instanceof Labeled labeled ? Stream.of(labeled) : Stream.empty();
        return node instanceof Parent parent
                ? Stream.concat(self, parent.getChildrenUnmodifiable().stream().flatMap(Agent::labeleds)) : self;
    }

    /** Fires the button with the style class (".button-ok", ".button-cancel") in the window. */
    public static void press(Window window, String styleClass) throws Exception {
        fx(() -> {
            ((ButtonBase) window.getScene().getRoot().lookup(styleClass)).fire();
            return null;
        });
    }

    /** A primary-button press, release and click at the node's centre, as the mouse gives them. */
    public static void click(Node node) throws Exception {
        fx(() -> {
            Bounds scene = node.localToScene(node.getBoundsInLocal());
            double x = scene.getCenterX();
            double y = scene.getCenterY();
            Window window = node.getScene().getWindow();
            for (var type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED)) {
                Event.fireEvent(node, new MouseEvent(type, x, y, window.getX() + x, window.getY() + y,
                        MouseButton.PRIMARY, 1, false, false, false, false, type == MouseEvent.MOUSE_PRESSED, false,
                        false, false, false, true, null));
            }
            return null;
        });
    }

    private static Path serialPair() {
        String name = System.getProperty("gnu.io.rxtx.SerialPorts");
        if (name == null) {
            return null;
        }
        try {
            Path tty = Path.of(name);
            Path other = tty.resolveSibling("ttyV1");
            Files.createDirectories(tty.getParent());
            Files.deleteIfExists(tty);
            Files.deleteIfExists(other);
            Process socat = new ProcessBuilder("socat", "pty,link=" + tty + ",raw,echo=0",
                    "pty,link=" + other + ",raw,echo=0").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
            long end = System.currentTimeMillis() + 5000;
            while (!(Files.exists(tty) && Files.exists(other)) && socat.isAlive()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            return Files.exists(tty) && Files.exists(other) ? tty : null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
    }
}
