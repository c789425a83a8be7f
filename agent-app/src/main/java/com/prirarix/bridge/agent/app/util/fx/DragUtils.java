/*
 * Attaches mouse handlers that let a window be moved by dragging a node, or resized from its
 * bottom and right edges. Enabling a drag is delegated to DragStageListener or DragNodeListener.
 * Resizing keeps edge flags in static fields that the mouse-moved handler sets and the
 * mouse-dragged handler reads, so a move event must come before each drag. Because the flags are
 * static, every root passed to addResizeFunction shares them.
 */
package com.prirarix.bridge.agent.app.util.fx;

import com.jfoenix.controls.JFXAlert;

import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Description: 拖动和缩放窗口
 */
public class DragUtils {
    /**
     * These edge flags are written by the mouse-moved handler and read by the drag handler to
     * choose which dimensions change.
     */
    private static boolean isRight;
    private static boolean isBottomRight;
    private static boolean isLeft;
    private static boolean isBottomLeft;
    private static boolean isBottom;

    /**
     * 启用拖动
     */
    public static void addDragFunction(Stage stage, Node node) {
        new DragStageListener(stage).enableDrag(node);
    }

    /**
     * 禁用拖动
     */
    public static void removeDragFunction(Stage stage, Node node) {
        new DragStageListener(stage).disableDrag(node);
    }

    /**
     * 启用拖动
     */
    public static void addDragFunction(JFXAlert<Void> dragNode, Node node) {
        new DragNodeListener(dragNode).enableDrag(node);
    }

    /**
     * 禁用拖动
     */
    public static void removeDragFunction(JFXAlert<Void> dragNode, Node node) {
        new DragNodeListener(dragNode).disableDrag(node);
    }

    /**
     * 资源窗口拉伸移动监听
     */
    public static void addResizeFunction(Stage stage, Parent root, int resizeWidth) {
        root.setOnMouseMoved(event -> {
            event.consume();
            double x = event.getSceneX();
            double y = event.getSceneY();
            double width = stage.getWidth();
            double height = stage.getHeight();
            Cursor cursorType = Cursor.DEFAULT;

            // The flags are cleared on every move, so an edge from an earlier pointer position
            // cannot drive the next drag.
            isBottom = false;
            isBottomRight = false;
            isRight = false;
            isBottomLeft = false;
            isLeft = false;

            // Example with resizeWidth 5 and an 800x600 stage: point (798, 598) has y ≥ 595 and x
            // ≥ 795, so it is bottom-right with the SE cursor, while (798, 300) only matches the
            // right edge.
            if (y >= height - resizeWidth){
                if (x <= resizeWidth) {
                    isBottomLeft = true;
                    cursorType = Cursor.SW_RESIZE;
                } else if (x >= width - resizeWidth){
                    isBottomRight = true;
                    cursorType = Cursor.SE_RESIZE;
                } else {
                    isBottom = true;
                    cursorType = Cursor.S_RESIZE;
                }
            } else if (x >= width - resizeWidth) {
                isRight = true;
                cursorType = Cursor.E_RESIZE;
            }

            root.setCursor(cursorType);
        });

        root.setOnMouseDragged(event -> {
            double x = event.getSceneX();
            double y = event.getSceneY();

            double nextXaxis = stage.getX();
            double nextYaxis = stage.getY();
            double nextWidth = stage.getWidth();
            double nextHeight = stage.getHeight();
            //判断拖动改变宽或者高
            if (isRight || isBottomRight){
                // Scene coordinates start at the scene's left edge, so the pointer's x becomes the
                // new width directly.
                nextWidth = x;
            }
            if (isLeft || isBottomLeft){
                // 左侧拉伸暂不处理
            }
            if (isBottomRight || isBottom){
                nextHeight = y;
            }

            // Clamps to the stage minimum: dragging to x 100 with a minimum width of 400 gives a
            // width of 400.
            if(nextWidth <= stage.getMinWidth()){
                nextWidth = stage.getMinWidth();
            }
            if(nextHeight <= stage.getMinHeight()){
                nextHeight = stage.getMinHeight();
            }

            // The position is written back unchanged, so only the bottom and right edges move.
            stage.setX(nextXaxis);
            stage.setY(nextYaxis);
            stage.setWidth(nextWidth);
            stage.setHeight(nextHeight);
        });
    }

    /**
     * Clears both handlers set by addResizeFunction. The static flags keep their last values.
     */
    public static void removeResizeFunction(Parent root) {
        root.setOnMouseMoved(null);
        root.setOnMouseDragged(null);
    }

}
