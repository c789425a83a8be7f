package com.prirarix.bridge.agent.app.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.bridge.agent.app.util.network.NetworkUtils;
import com.prirarix.mbs.stubs.StubServers;

import org.junit.jupiter.api.Test;

/**
 * Reconnect: the bridge server going away shows "断线"; once it is back the app logs in again by
 * itself (retryConnect tries every 10 s while NetworkUtils reaches service.example).
 */
class ReconnectTest {

    @Test
    void logsInAgainWhenTheBridgeServerIsBack() throws Exception {
        // NetworkUtils starts checking when first used; service.example must map to this machine
        assertTrue(NetworkUtils.checkNetwork(), "service.example is not reachable (see /etc/hosts)");
        try (Agent agent = Agent.connected()) {
            String code = agent.code();
            int tunnelPort = agent.tunnelPort();
            agent.stopServers();
            Agent.until("status 断线", () -> "断线".equals(agent.status()));

            try (StubServers again = StubServers.start(agent.port, tunnelPort, 0)) {
                Agent.until("status 连通 again", 25_000, () -> "连通".equals(agent.status()));
                // logged in again with the same code
                agent.controller("engineer", code, null).disconnect();
                agent.exit();
            }
        }
    }
}
