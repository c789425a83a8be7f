/*
 * Adds the app's stylesheets to a JavaFX stylesheet list, adding a font stylesheet only when a
 * matching font is installed.
 */
package com.prirarix.bridge.agent.app.util.fx;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.scene.text.Font;

/**
 * Description:  css工具类
 */
public final class CssLoaderUtils {

    public static void addDefaultStyle(ObservableList<String> stylesheets) {
        // Scans installed font names for any name containing Microsoft YaHei. The font sheet is
        // added before the others so that later sheets can override it.
        Optional<String> yaheiOptional = Font.getFontNames().stream()
                .filter(p -> p.contains("Microsoft YaHei")).findFirst();
        if (yaheiOptional.isPresent()) {
            stylesheets.add(CssLoaderUtils.class.getResource("/css/font-yahei.css").toExternalForm());
        }
        // getResource returns null for a missing resource, so toExternalForm would throw if any of
        // these files is absent from the classpath.
        stylesheets.addAll(
                CssLoaderUtils.class.getResource("/css/common.css").toExternalForm(),
                CssLoaderUtils.class.getResource("/css/javafx-ext.css").toExternalForm(),
                CssLoaderUtils.class.getResource("/css/jfoenix-ext.css").toExternalForm()
        );


    }

}
