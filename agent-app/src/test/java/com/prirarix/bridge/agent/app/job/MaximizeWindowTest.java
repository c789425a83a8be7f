/*
 * Drives the Workbench maximize button on the FX thread, in two steps. First the stage gets a
 * known size, is maximized and then restored, and must come back to that size. Then it is
 * maximized again, and a mouse move at the bottom-right corner must not give the resize cursor.
 * Each block runs inside Agent.fx, so the stage changes and the reads that follow happen on the
 * same thread.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.prirarix.bridge.agent.app.Agent;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The Workbench's maximize button: it fills the screen, and pressed again restores the window.
 */
class MaximizeWindowTest {

    @Test
    void restoreBringsBackTheSizeAndNoEdgeResizesWhileMaximized() throws Exception {
        try (Agent agent = Agent.connected()) {
            Stage stage = agent.stage;
            ButtonBase max = fx(() -> (ButtonBase) stage.getScene().getRoot().lookup(".btn-max"));
            Node content = fx(() -> stage.getScene().getRoot().lookup(".data-pane"));
            // The sizes lie above the minimum so that the stage does not clamp them. For example,
            // a 600 minimum width gives 700, so restoring that exact value is a real check.
            List<Double> enlarged = fx(() -> List.of(stage.getMinWidth() + 100, stage.getMinHeight() + 80));
            assertEquals(enlarged, fx(() -> {
                stage.setWidth(enlarged.get(0));
                stage.setHeight(enlarged.get(1));
                // Maximizes and then restores within the same FX call, so the size returned below
                // is read only after both toggles.
                max.fire();
                max.fire();
                return List.of(stage.getWidth(), stage.getHeight());
            }));

            Cursor corner = fx(() -> {
                max.fire();
                // Two pixels inside the bottom-right corner of the maximized stage, where an
                // edge-resize handler would otherwise set the cursor.
                double x = stage.getWidth() - 2;
                double y = stage.getHeight() - 2;
                Event.fireEvent(content, new MouseEvent(MouseEvent.MOUSE_MOVED, x, y, x, y, MouseButton.NONE, 0,
                        false, false, false, false, false, false, false, false, false, false, null));
                return content.getCursor();
            });
            assertNotEquals(Cursor.SE_RESIZE, corner);
        }
    }
}
