/*
 * Lets a Stage be dragged by reading and setting its X and Y, so the window follows the pointer.
 */
package com.prirarix.bridge.agent.app.util.fx;

import javafx.stage.Stage;

/**
 * 拖动节点时移动窗口
 */
public class DragStageListener extends DragListener {

    private final Stage stage;

    public DragStageListener(Stage stage) {
        this.stage = stage;
    }

    @Override
    protected double getX() {
        return stage.getX();
    }

    @Override
    protected double getY() {
        return stage.getY();
    }

    @Override
    protected void moveTo(double x, double y) {
        stage.setX(x);
        stage.setY(y);
    }
}
