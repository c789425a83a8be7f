/*
 * Covers the validation code of a connected agent: refreshing it, editing it through a dialog,
 * masking it with the eye button, and copying the agent ID. A code is shown to work by opening a
 * controller with it. Agent.retry is used where the agent needs time to log in again with a new
 * code. The edit test restarts the agent to show that both the code and the mask choice survive,
 * the mask choice being read from user Preferences.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.click;
import static com.prirarix.bridge.agent.app.Agent.fx;
import static com.prirarix.bridge.agent.app.Agent.press;
import static com.prirarix.bridge.agent.app.Agent.retry;
import static com.prirarix.bridge.agent.app.Agent.until;
import static com.prirarix.bridge.agent.app.Agent.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.bridge.agent.app.Agent;

import io.netty.channel.Channel;

import java.io.IOException;
import java.util.prefs.Preferences;

import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Validate code: refresh, edit (kept across restarts), the eye button (its choice kept) and the copy
 * button of the ID.
 */
class ValidateCodeTest {

    /**
     * The dialog text shown for a code outside four to eight letters or digits.
     */
    static final String INVALID = "验证码不合法，格式仅能为字母或数字，长度为4~8位";

    @Test
    void refreshGivesANewCodeAndLogsInAgainWithIt() throws Exception {
        try (Agent agent = Agent.connected()) {
            String old = agent.code();
            agent.controller("engineer", old, null).disconnect();
            // The channel is read before refreshing, so the test can watch this exact connection
            // close.
            Channel oldChannel = (Channel) Agent.read(agent.field("agentClient"), "channel");

            click(agent.field("refreshCodeLbl"));
            // the client of the old code is closed before the new one logs in
            until("the old client closed", () -> !oldChannel.isOpen());
            until("a new code", () -> !old.equals(agent.<TextField>field("validateCodeTextField").getText()));
            String code = agent.code();
            assertTrue(code.matches("\\d{8}"), code);
            retry(() -> agent.controller("engineer", code, null)).disconnect();
            // Once the new code is in use, a controller that uses the old code is refused with an
            // IOException.
            assertThrows(IOException.class, () -> agent.controller("engineer", old, null));
        }
    }

    @Test
    void editAcceptsFourToEightLettersOrDigitsKeptWithTheEyeChoiceAcrossRestarts() throws Exception {
        try (Agent agent = Agent.connected()) {
            String old = agent.code();
            click(agent.field("editCodeLbl"));
            Window dialog = window("修改验证码");
            TextField input = fx(() -> (TextField) dialog.getScene().getRoot().lookup(".text-field"));
            assertEquals(old, fx(input::getText));
            // typed as the user types: the field takes letters and digits only, at most 8
            for (String typed : new String[] {"", "ab-1"}) {
                fx(() -> {
                    input.replaceText(0, input.getLength(), typed);
                    return null;
                });
                press(dialog, ".button-ok");
                Window message = window(INVALID);
                press(message, ".button-ok");
                until("the message closed", () -> !message.isShowing());
            }
            assertEquals(old, agent.code());
            fx(() -> {
                input.replaceText(0, input.getLength(), "Ab12cd");
                return null;
            });
            press(dialog, ".button-ok");
            until("the dialog closed", () -> !dialog.isShowing());
            // Mixed case is accepted and kept as typed.
            assertEquals("Ab12cd", agent.code());
            retry(() -> agent.controller("engineer", "Ab12cd", null)).disconnect();

            // the eye button hides the code shown and keeps the choice
            assertEquals("Ab12cd", shown(agent));
            click(fx(() -> agent.<Node>field("validateCodeTextField").lookup(".mask-button")));
            // The mask shows one dot per character: six dots for the six-character code.
            assertEquals("●●●●●●", shown(agent));
            // The choice is stored as the string true under the agent's Preferences node.
            assertEquals("true", Preferences.userRoot().node("com/prirarix/bridge/agent").get("validateCodeIsMasked", ""));
        }
        // After the restart the stored code and mask choice are used, and no new code is
        // generated.
        try (Agent agent = Agent.restarted()) {
            assertEquals("Ab12cd", agent.code());
            assertEquals("●●●●●●", shown(agent));
            agent.controller("engineer", "Ab12cd", null).disconnect();
            // Clicking the eye button again unmasks the code and stores false.
            click(fx(() -> agent.<Node>field("validateCodeTextField").lookup(".mask-button")));
            assertEquals("Ab12cd", shown(agent));
            assertEquals("false", Preferences.userRoot().node("com/prirarix/bridge/agent").get("validateCodeIsMasked", ""));
        }
    }

    @Test
    void copyButtonPutsTheIdOnTheClipboardAndToasts() throws Exception {
        try (Agent agent = Agent.connected()) {
            fx(() -> {
                // The clipboard is cleared first, so the later read proves the copied text came
                // from this click.
                Clipboard.getSystemClipboard().clear();
                return null;
            });
            TextField id = agent.field("agentIdTextField");
            click(fx(() -> id.lookup(".copy-button")));
            // the text as shown, "DDDD DDDD"
            assertEquals(fx(id::getText), fx(() -> Clipboard.getSystemClipboard().getString()));
            window("复制成功");
        }
    }

    static String shown(Agent agent) throws Exception {
        // Reads the rendered Text node inside the field rather than the field's own text, because
        // only the rendered text shows the mask dots.
        return fx(() -> ((Text) agent.<Node>field("validateCodeTextField").lookup(".text")).getText());
    }
}
