/*
 * Text area that buffers incoming characters and shows them only a whole line at a time.
 * Backspaces edit the buffer, or the shown text when the buffer is empty. Without a flush, only
 * characters up to the last newline are moved to the display. close forces out any trailing
 * partial line.
 */
package com.prirarix.bridge.agent.app.util.lang;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.scene.control.TextArea;

public class LogBufferedAppend extends TextArea {

    /**
     * Characters received but not yet displayed; 10240 is only an initial capacity, and the deque
     * grows past it.
     */
    private Deque<Character> deque = new ArrayDeque<Character>(10240);

    @Override
    public void appendText(String str) {
        // Routes the inherited append through the buffer without forcing a flush.
        appendText(str, false);
    }

    public void appendText(String str, boolean flush) {

        for (char c : str.toCharArray()) {
            if (c == '\b') {
                // A backspace with nothing buffered deletes the last character of the text already
                // shown (deletePreviousChar would do nothing, as the output area is not editable).
                if (deque.size() == 0) {
                    if (getLength() > 0) {
                        deleteText(getLength() - 1, getLength());
                    }
                } else {
                    deque.removeLast();
                }
            } else {
                deque.add(c);
            }
        }

        StringBuilder sb = new StringBuilder();
        // Count of leading buffer characters to display; -1 means no newline was found.
        int dequeMinSize = -1;
        if (flush) {
            dequeMinSize = deque.size();
        } else {
            int i = 0;
            // After the loop this holds the 1-based position of the last newline. For a buffer
            // "ab\ncd" it is 3, so "ab\n" is shown and "cd" waits.
            for (Character character : deque) {
                i++;
                if (character == '\n') {
                    dequeMinSize = i;
                }
            }

            // Without a newline nothing is shown and the characters stay buffered.
            if (dequeMinSize == -1) {
                return;
            }
        }

        for (int i = 0; i < dequeMinSize; i++) {
            sb.append(deque.pollFirst());
        }

        // CRs before LF are removed before display.
        String append = EscapeCharacterUtils.lfBuild(sb.toString());

        super.appendText(append);

    }

    /**
     * An empty string with flush set pushes out whatever is still buffered.
     */
    public void close() {
        appendText("", true);
    }
}
