/*
 * Applies backspace characters to text: each 0x08 deletes the nearest kept character before it,
 * and backspaces with nothing left to delete are counted and reported through an optional
 * callback. Also collapses carriage returns that come before a line feed.
 */
package com.prirarix.bridge.agent.app.util.lang;

import java.util.Stack;
import java.util.function.Function;

public class EscapeCharacterUtils {

    /**
     * A stack holds the kept characters, so a backspace pops the most recent one.
     */
    public static String backspaceBuild(String s, Function<Integer, Object> remainBackspaceFunction) {
        Stack<Character> stack = new Stack<Character>();
        int delCount = 0;
        for (char c : s.toCharArray()) {
            if (c != 0x08) {
                stack.push(c);
            } else if (!stack.empty()) {
                stack.pop();
            } else {
                delCount++;
            }
        }
        // The callback runs only when some backspaces were left over, and its return value is
        // ignored.
        if (delCount > 0 && remainBackspaceFunction != null) {
            remainBackspaceFunction.apply(delCount);
        }
        StringBuilder sb = new StringBuilder();
        // Stack iterates from bottom to top, so the characters come out in their original order.
        for (Character character : stack) {
            sb.append(character);
        }
        return sb.toString();
    }

    /**
     * 将\r\n换成\n
     */
    public static String lfBuild(String s) {
        // One or more CRs directly before an LF become a single LF, so "a\r\r\nb" gives "a\nb". A
        // lone CR is kept.
        return s.replaceAll("\r+\n", "\n");
    }

    public static void main(String[] args) {
        // Trace: "1" and "2" are kept, then a backspace leaves "1". "345" follows, a backspace
        // leaves "134", and "6" gives "1346". Four of the six backspaces empty the stack, so the
        // result is "" and the callback receives 2.
        String text = "12\b345\b6\b\b\b\b\b\b";
        String result = backspaceBuild(text, integer -> {
            System.out.println("多余的\b" + " = " + integer);
            return null;
        });
        System.out.println(result);
    }

}
