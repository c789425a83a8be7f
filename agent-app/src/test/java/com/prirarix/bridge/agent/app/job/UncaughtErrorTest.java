/*
 * Throws on the FX thread through runLater. A captured UncaughtExceptionSupport log event must
 * then show the exception, and a dialog must show the error code taken from that log message.
 */
package com.prirarix.bridge.agent.app.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.bridge.agent.app.exception.UncaughtExceptionSupport;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * An error that nothing catches shows the error dialog with the id that the log gives it.
 */
class UncaughtErrorTest {

    @Test
    void anErrorOnTheFxThreadShowsTheDialogWithTheLoggedId() throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger(UncaughtExceptionSupport.class);
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        logger.addAppender(logged);
        try (Agent agent = Agent.connected()) {
            Platform.runLater(() -> {
                throw new IllegalArgumentException("ssh");
            });
            // The first captured event is the one for this exception.
            Agent.until("the error logged", () -> !logged.list.isEmpty());
            ILoggingEvent event = logged.list.get(0);
            assertEquals("ssh", event.getThrowableProxy().getMessage());
            // The error code is whatever follows the fixed prefix of the log message.
            String id = event.getFormattedMessage().substring("未处理的异常, 错误码:".length());
            // The dialog is found by its exact text, which has the code after a CRLF.
            Agent.window("操作失败，请联系400-0000000。错误码：\r\n" + id);
        } finally {
            logger.detachAppender(logged);
        }
    }
}
