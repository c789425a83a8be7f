/*
 * Lets a JFXAlert be dragged: its position is read from and written to the alert's X and Y, so the
 * dialog follows the pointer.
 */
package com.prirarix.bridge.agent.app.util.fx;

import com.jfoenix.controls.JFXAlert;

/**
 * 拖动节点时移动弹窗
 */
public class DragNodeListener extends DragListener {

    private final JFXAlert<?> alert;

    public DragNodeListener(JFXAlert<?> alert) {
        this.alert = alert;
    }

    @Override
    protected double getX() {
        return alert.getX();
    }

    @Override
    protected double getY() {
        return alert.getY();
    }

    @Override
    protected void moveTo(double x, double y) {
        alert.setX(x);
        alert.setY(y);
    }
}
