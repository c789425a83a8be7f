/*
 * Shows and hides one shared loading mask on a given StackPane. Every child-list change is posted
 * to the JavaFX thread with Platform.runLater, so callers can invoke these methods from any
 * thread.
 */
package com.prirarix.bridge.agent.app.ui.componenet.loading;

import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * loading工具类
 *
 */
public class LoadingUtils {
    /**
     * One mask instance serves every container, and a JavaFX node has only one parent, so showing
     * it in a second pane moves it out of the first.
     */
    private static MaskerPane masker = new MaskerPane();

    /**
     * 普通的loading
     */
    public static void show(StackPane container){
        show("努力加载中....",container);
    }

    /**
     * 带标题的loading
     */
    public static void show(String title,StackPane container){
        Platform.runLater(()->{
            boolean isExist=false;
            for(Node node:container.getChildren()){
                if(node==masker){
                    isExist=true;
                    break;
                }
            }
            // When the mask is already present, the method returns early, so the title is not
            // updated and the node is not added twice to the same child list.
            if(isExist){
                return;
            }
            masker.setText(title);
            container.getChildren().add(masker);
        });

    }

    /**
     * 关闭loading
     */
    public static void close(StackPane container){
        Platform.runLater(()->{
            container.getChildren().remove(masker);
        });
    }

    /**
     * 有延时loading
     */
    public static void show(StackPane container, long delay){
        // The mask stays up for delay milliseconds, and an interrupt only ends the wait early;
        // close still runs.
        ThreadUtils.run(()->{
            show("努力加载中....",container);
            try {
                TimeUnit.MILLISECONDS.sleep(delay);
            } catch (InterruptedException e) {
            }
            close(container);
        });
    }

}
