/*
 * Subclasses supply the window's position and how to move it. On press, enableDrag stores the
 * pointer's offset from the window; on each drag with the primary button held, it moves the window
 * so that offset stays the same.
 */
package com.prirarix.bridge.agent.app.util.fx;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * Moves a window while a node in it is dragged with the primary button. The handlers are kept in
 * the node's properties, so any listener can disable what another enabled.
 */
abstract class DragListener {

    private static final String PRESSED_KEY = DragListener.class.getName() + ".pressed";

    private static final String DRAGGED_KEY = DragListener.class.getName() + ".dragged";

    /**
     * Offsets belong to the listener instance and are overwritten on every press.
     */
    private double offsetX;

    private double offsetY;

    protected abstract double getX();

    protected abstract double getY();

    protected abstract void moveTo(double x, double y);

    public void enableDrag(Node node) {
        // Removes earlier handlers first, so calling enableDrag twice does not add a second pair
        // that would move the window twice per drag.
        disableDrag(node);
        EventHandler<MouseEvent> pressed = event -> {
            // Example: a press at screen x 500 on a window at x 420 stores 80; a drag to x 600
            // then moves the window to 520.
            offsetX = event.getScreenX() - getX();
            offsetY = event.getScreenY() - getY();
        };
        EventHandler<MouseEvent> dragged = event -> {
            if (event.isPrimaryButtonDown()) {
                moveTo(event.getScreenX() - offsetX, event.getScreenY() - offsetY);
            }
        };
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, pressed);
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, dragged);
        node.getProperties().put(PRESSED_KEY, pressed);
        node.getProperties().put(DRAGGED_KEY, dragged);
    }

    @SuppressWarnings("unchecked")
    public void disableDrag(Node node) {
        // Removing the properties as they are read makes a second disableDrag do nothing.
        Object pressed = node.getProperties().remove(PRESSED_KEY);
        Object dragged = node.getProperties().remove(DRAGGED_KEY);
        if (pressed != null) {
            node.removeEventHandler(MouseEvent.MOUSE_PRESSED, (EventHandler<MouseEvent>) pressed);
        }
        if (dragged != null) {
            node.removeEventHandler(MouseEvent.MOUSE_DRAGGED, (EventHandler<MouseEvent>) dragged);
        }
    }
}
