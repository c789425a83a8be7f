/*
 * Runs the non-editable log area on the FX thread through Fx.call and checks how it buffers text.
 * Text is shown only up to the last newline, and close flushes the rest. Backspaces reach back
 * into text already shown, and a CR LF pair split across two appends still becomes a single LF.
 */
package com.prirarix.bridge.agent.app.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prirarix.bridge.agent.app.Fx;

import org.junit.jupiter.api.Test;

/**
 * The output area as AgentMainPage sets it up: not editable.
 */
class LogBufferedAppendTest {

    private static LogBufferedAppend outputArea() {
        LogBufferedAppend area = new LogBufferedAppend();
        area.setEditable(false);
        return area;
    }

    @Test
    void partialLinesWaitForTheirNewlineAndCloseFlushesThem() throws Exception {
        // Expected snapshots: "" after "a", then "ab\n" after "b\ncd" because "cd" is held, then
        // everything once close has run.
        assertEquals(String.join("|", "", "ab\n", "ab\ncd\nef"), Fx.call(() -> {
            LogBufferedAppend area = outputArea();
            area.appendText("a");
            String first = area.getText();
            area.appendText("b\ncd");
            String second = area.getText();
            area.appendText("\nef");
            area.close();
            return String.join("|", first, second, area.getText());
        }));
    }

    @Test
    void backspacesRemoveBufferedAndAlreadyShownCharacters() throws Exception {
        assertEquals("aX\n", Fx.call(() -> {
            LogBufferedAppend area = outputArea();
            area.appendText("ab\n");
            // The first backspace removes the buffered "c", and the next two remove the shown
            // newline and "b", leaving "a" before "X".
            area.appendText("c\b\b\bX\n");
            return area.getText();
        }));
    }

    @Test
    void crLfBecomesLfEvenWhenSplitAcrossChunks() throws Exception {
        assertEquals("a\nb\n", Fx.call(() -> {
            LogBufferedAppend area = outputArea();
            // The trailing "\r" is held until the next chunk shows whether a "\n" follows it.
            area.appendText("a\r");
            area.appendText("\nb\r\n");
            return area.getText();
        }));
    }
}
