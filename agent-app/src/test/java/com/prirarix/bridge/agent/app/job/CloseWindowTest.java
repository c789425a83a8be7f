/*
 * Starts a connected agent and has a controller open a SHELL tunnel and read its first byte. It
 * then closes the window through Agent.exit and checks four things: the exit status, that the
 * controller hears agentOffline, that the page's tunnel map is empty, and that the tunnel socket
 * reaches end of stream.
 */
package com.prirarix.bridge.agent.app.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;

import java.io.InputStream;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Closing the window (the Workbench's close button fires WINDOW_CLOSE_REQUEST) closes the tunnels,
 * logs out and exits.
 */
class CloseWindowTest {

    @Test
    void closesTheTunnelsLogsOutAndExits() throws Exception {
        // Counted down only by the listener's agentOffline, and awaited after the exit.
        CountDownLatch agentOffline = new CountDownLatch(1);
        try (Agent agent = Agent.connected()) {
            BridgeControllerClient controller = agent.controller("engineer", agent.code(), new ControllerListener() {
                @Override
                public void disconnected() {
                }

                @Override
                public void agentOffline() {
                    agentOffline.countDown();
                }
            });
            Agent.Tunnel tunnel = Agent.open(controller, ProtocolEnum.SHELL, null);
            try (Socket socket = new Socket("localhost", tunnel.forwardPort())) {
                socket.setSoTimeout((int) Agent.TIMEOUT);
                InputStream in = socket.getInputStream();
                // 'S' is the first byte of the SSH banner, proving the tunnel reaches the local
                // server before the window closes.
                assertEquals('S', in.read());

                // The status comes from the security manager in Agent, which records the exit
                // instead of ending the JVM.
                assertEquals(1, agent.exit());
                assertTrue(agentOffline.await(Agent.TIMEOUT, TimeUnit.MILLISECONDS), "agentOffline");
                assertTrue(agent.<Map<?, ?>>field("tunnelClientMap").isEmpty());
                // Draining to -1 shows the tunnel was closed; if it were left open, the socket
                // timeout set above fails the read after TIMEOUT.
                while (in.read() != -1) {
                    // the rest of the SSH banner, then the end of the closed tunnel
                }
            } finally {
                // In finally so the controller connection ends even when an assertion fails,
                // before the agent is closed.
                controller.disconnect();
            }
        }
    }
}
