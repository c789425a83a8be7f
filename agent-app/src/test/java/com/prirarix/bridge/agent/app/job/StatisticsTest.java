/*
 * Clicks the copy button beside the agent ID and waits until the statistics server's output,
 * captured from System.out, shows the matching record. StatService must log no error along the
 * way. Both the System.out swap and the log appender are undone in finally.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.click;
import static com.prirarix.bridge.agent.app.Agent.fx;
import static com.prirarix.bridge.agent.app.Agent.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.bridge.agent.app.service.StatService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Usage statistics: a button of the main page uploads its record to the statistics stand-in, which
 * prints what it received.
 */
class StatisticsTest {

    @Test
    void aButtonUseReachesTheStatisticsServer() throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger(StatService.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        logger.addAppender(logged);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Tees every write to the original console, so output is still shown while it is captured.
        // Autoflush and UTF-8 let the captured bytes be read back as text.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8) {
            @Override
            public void write(byte[] buf, int off, int len) {
                super.write(buf, off, len);
                console.write(buf, off, len);
            }
        });
        try (Agent agent = Agent.connected()) {
            click(fx(() -> agent.<Node>field("agentIdTextField").lookup(".copy-button")));
            until("the record printed", () -> printed.toString(StandardCharsets.UTF_8)
                    .contains("statId=agent-page/copy-id-btn statName=代理端页/点击一键复制ID按钮 appId=bridge-agent"));
        } finally {
            System.setOut(console);
            logger.detachAppender(logged);
        }
        // Checked after the agent is closed, so errors logged during shutdown count as well.
        assertEquals(List.of(), logged.list.stream().filter(event -> event.getLevel() == Level.ERROR).toList());
    }
}
