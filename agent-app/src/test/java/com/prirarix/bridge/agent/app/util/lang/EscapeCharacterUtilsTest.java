/*
 * Checks two text helpers: backspace handling, which reports the backspaces left over once nothing
 * remains to delete, and the collapsing of carriage returns that come before a line feed.
 */
package com.prirarix.bridge.agent.app.util.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EscapeCharacterUtilsTest {

    @Test
    void backspacesRemoveKeptCharactersAndTheSurplusIsCounted() {
        List<Integer> surplus = new ArrayList<>();
        // Trace: "12" then a backspace leaves "1", "345" then a backspace gives "134", and "6"
        // gives "1346". The six final backspaces delete those four characters, and the remaining 2
        // are reported.
        assertEquals("", EscapeCharacterUtils.backspaceBuild("12\b345\b6\b\b\b\b\b\b", surplus::add));
        assertEquals(List.of(2), surplus);
    }

    @Test
    void crRunsBeforeLfBecomeOneLfAndLoneCrStays() {
        // "\r\r\n" and "\r\n" each become "\n", while the "\r" before "c" has no line feed after
        // it and is kept.
        assertEquals("a\nb\n\rc", EscapeCharacterUtils.lfBuild("a\r\r\nb\r\n\rc"));
    }
}
