package com.prirarix.mbs.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.mbs.bridge.client.client.BridgeAgentClient;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.client.event.AgentListener;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.client.service.TunnelClientService;
import com.prirarix.mbs.bridge.client.simple.SimpleClient;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.tunnel.client.TunnelClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The project's bridge and tunnel clients against the stand-ins, started in-process on free ports.
 */
class StubServersTest {

    static final String HOST = "localhost";
    static StubServers servers;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        servers = StubServers.start(0, 0, 0);
        port = servers.getBridgePort();
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    static String agentId(String hardwareId) throws IOException {
        return new SimpleClient(HOST, port).getAgentId(hardwareId, "MAC", "Linux");
    }

    static BridgeAgentClient agent(String hardwareId, String code, TunnelClientService service, AgentListener listener)
            throws IOException {
        BridgeAgentClient agent = new BridgeAgentClient(HOST, port, agentId(hardwareId), hardwareId);
        agent.setValidateCode(code);
        agent.setTunnelClientService(service);
        agent.setAgentListener(listener);
        agent.connect();
        return agent;
    }

    static BridgeControllerClient controller(String hardwareId, String code, ControllerListener listener)
            throws IOException {
        BridgeControllerClient controller = new BridgeControllerClient(HOST, port, agentId(hardwareId), code);
        controller.setControllerId("c-1");
        controller.setControllerName("工程师");
        controller.setControllerListener(listener);
        controller.connect();
        return controller;
    }

    /** Agent side: answers startLocalServer, refuses stopLocalServer, opens real tunnel clients. */
    static class Service implements TunnelClientService {
        final Map<String, TunnelClient> tunnels = new ConcurrentHashMap<>();
        final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

        public StartLocalServerOutput startLocalServer(StartLocalServerInput input) {
            StartLocalServerOutput output = new StartLocalServerOutput();
            output.setHost("127.0.0.1");
            output.setPort(input.getSuggestedPort() + 1);
            output.setUsername(input.getProtocol().name());
            output.setPassword(input.getSerialPort());
            return output;
        }

        public void stopLocalServer(ProtocolEnum protocol) throws Exception {
            throw new Exception("未启动：" + protocol);
        }

        public void openTunnel(OpenTunnelInput in) throws Exception {
            TunnelClient client = new TunnelClient(in.getTunnelServerHost(), in.getTunnelServerPort(),
                    in.getTunnelServerToken());
            client.openTunnel(in.getLocalServerHost(), in.getLocalServerPort());
            tunnels.put(in.getTunnelId(), client);
        }

        public void closeTunnel(String tunnelId) {
            tunnels.remove(tunnelId).closeTunnel();
            closed.add(tunnelId);
        }
    }

    @Test
    void simpleClientGetsAgentIdAndPublicIp() throws IOException {
        String id = agentId("hw-simple");
        assertTrue(id.matches("[1-9]\\d{7}"), id);
        assertEquals(id, agentId("hw-simple"));
        assertNotEquals(id, agentId("hw-other"));
        assertEquals("127.0.0.1", new SimpleClient(HOST, port).getPublicIp());
    }

    @Test
    void controllerLogsInWithTheAgentsValidateCodeOnly() throws IOException {
        BridgeAgentClient agent = agent("hw-login", "1234", null, null);
        controller("hw-login", "1234", null).disconnect();
        assertThrows(IOException.class, () -> controller("hw-login", "9999", null));
        agent.disconnect();
    }

    @Test
    void requestsAreRelayedToTheAgentAndAnswered() throws IOException {
        BridgeAgentClient agent = agent("hw-relay", "5678", new Service(), null);
        BridgeControllerClient controller = controller("hw-relay", "5678", null);
        controller.pingTest("127.0.0.1");
        StartLocalServerInput input = new StartLocalServerInput();
        input.setProtocol(ProtocolEnum.SERIAL);
        input.setSuggestedPort(4000);
        input.setSerialPort("/dev/ttyS0");
        StartLocalServerOutput output = controller.startLocalServer(input);
        assertEquals("127.0.0.1:4001 SERIAL /dev/ttyS0",
                output.getHost() + ":" + output.getPort() + " " + output.getUsername() + " " + output.getPassword());
        IOException e = assertThrows(IOException.class, () -> controller.stopLocalServer(ProtocolEnum.SHELL));
        assertEquals("未启动：SHELL", e.getMessage());
        controller.disconnect();
        agent.disconnect();
    }

    @Test
    void clientsFailWhenTheServerClosesRightAway() throws Exception {
        try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        closing.accept().close();
                    }
                } catch (IOException ignored) {
                    // 结束
                }
            });
            thread.setDaemon(true);
            thread.start();
            BridgeControllerClient controller = new BridgeControllerClient(HOST, closing.getLocalPort(), "1", "2");
            controller.setControllerId("c-1");
            controller.setControllerName("工程师");
            assertTimeoutPreemptively(Duration.ofSeconds(15), () -> {
                assertThrows(IOException.class, () -> new SimpleClient(HOST, closing.getLocalPort()).getPublicIp());
                assertThrows(IOException.class, controller::connect);
                assertThrows(IOException.class,
                        () -> new TunnelClient(HOST, closing.getLocalPort(), "token").openTunnel("127.0.0.1", 1));
            });
        }
    }

    @Test
    void tunnelCarriesBytesToTheAgentsLocalServerUntilClosed() throws Exception {
        // Local server on the agent side: greets first (as SSH does), then echoes in upper case.
        ServerSocket local = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try (Socket s = local.accept()) {
                s.getOutputStream().write("hi".getBytes());
                for (int b; (b = s.getInputStream().read()) >= 0; ) {
                    s.getOutputStream().write(Character.toUpperCase(b));
                }
            } catch (IOException ignored) {
                // 结束
            }
        });
        thread.setDaemon(true);
        thread.start();
        Service service = new Service();
        BridgeAgentClient agent = agent("hw-tunnel", "2468", service, null);
        BridgeControllerClient controller = controller("hw-tunnel", "2468", null);
        ApplyTunnelOutput tunnel = controller.applyAndOpenTunnel(ProtocolEnum.SHELL, "127.0.0.1", local.getLocalPort());
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), tunnel.getForwardPort())) {
            socket.setSoTimeout(5000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            assertEquals("hi", new String(in.readNBytes(2)));
            out.write("abc".getBytes());
            assertEquals("ABC", new String(in.readNBytes(3)));
            controller.closeTunnel(tunnel.getTunnelId());
            assertEquals(tunnel.getTunnelId(), service.closed.poll(5, TimeUnit.SECONDS));
            assertEquals(-1, in.read());
            // The local connections' traffic shaping thread ends with the tunnel.
            for (int i = 0; i < 100 && shaperThreadAlive(); i++) {
                Thread.sleep(100);
            }
            assertFalse(shaperThreadAlive());
        } finally {
            local.close();
            controller.disconnect();
            agent.disconnect();
        }
    }

    static boolean shaperThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("defaultEventExecutorGroup"));
    }

    @Test
    void eachSideHearsWhenTheOtherGoesOffline() throws Exception {
        CompletableFuture<String> controllerOffline = new CompletableFuture<>();
        BridgeAgentClient agent = agent("hw-offline", "1357", null, new AgentListener() {
            public void disconnected() {
            }

            public void controllerOffline(String controllerId, String controllerName) {
                controllerOffline.complete(controllerId + " " + controllerName);
            }
        });
        controller("hw-offline", "1357", null).disconnect();
        assertEquals("c-1 工程师", controllerOffline.get(5, TimeUnit.SECONDS));
        CompletableFuture<Void> agentOffline = new CompletableFuture<>();
        BridgeControllerClient controller = controller("hw-offline", "1357", new ControllerListener() {
            public void disconnected() {
            }

            public void agentOffline() {
                agentOffline.complete(null);
            }
        });
        agent.disconnect();
        agentOffline.get(5, TimeUnit.SECONDS);
        controller.disconnect();
    }
}
