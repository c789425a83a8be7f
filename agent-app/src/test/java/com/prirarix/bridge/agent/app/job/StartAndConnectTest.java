/*
 * Starts the agent against the running servers and checks the title, the ID and code formats and
 * the green indicator. It then starts the agent against a port with nothing listening and checks
 * the failure dialog, the status text and the red indicator.
 */
package com.prirarix.bridge.agent.app.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.bridge.agent.app.Agent;

import java.net.ServerSocket;

import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;

import org.junit.jupiter.api.Test;

/**
 * Start and connect: what the window shows once the app has logged in to the bridge server, or
 * failed to reach it.
 */
class StartAndConnectTest {

    @Test
    void showsTitleIdCodeAndConnectedInGreen() throws Exception {
        try (Agent agent = Agent.connected()) {
            Agent.fx(() -> {
                Parent root = agent.stage.getScene().getRoot();
                assertEquals("小锐云桥_v1.0.0", ((Text) root.lookup(".rfx-decorator-text")).getText());
                String id = agent.<TextField>field("agentIdTextField").getText();
                // The ID is four digits with no leading zero, a space, then four more digits, for
                // example "1234 5678". The code below is eight digits.
                assertTrue(id.matches("[1-9]\\d{3} \\d{4}"), id);
                assertTrue(agent.<TextField>field("validateCodeTextField").getText().matches("\\d{8}"));
                assertTrue(agent.<Circle>field("indicatorCircle").getStyle().contains("-fx-fill: #5DD556"));
                return null;
            });
            // the stand-in accepts a controller with the ID and code shown
            agent.controller("engineer", agent.code(), null).disconnect();
        }
    }

    @Test
    void showsConnectFailedWithItsDialogWhenTheBridgeServerIsDown() throws Exception {
        int closedPort;
        // Binding port 0 gets a free port, which is closed again at once, so nothing is listening
        // on it when the agent connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (Agent agent = Agent.start(null, closedPort)) {
            Agent.window("与云端建立连接失败！");
            assertEquals("连接失败", agent.status());
            // Red #F25555 marks the failed state, where the connected test expects green #5DD556.
            assertTrue(Agent.fx(() -> agent.<Circle>field("indicatorCircle").getStyle().contains("#F25555")));
        }
    }
}
