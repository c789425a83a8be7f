/*
 * Validates JFoenix text and password fields found under a pane, either on demand or when a field
 * loses focus. validateForm looks up fields by style class and checks text fields before password
 * fields. It stops at the first visible field whose validators fail and shows that validator's
 * message in a Dialog on the same pane. focusValidate instead adds listeners so that each field
 * clears its error on focus and revalidates on blur.
 */
package com.prirarix.bridge.agent.app.util.fx;

import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.jfoenix.validation.base.ValidatorBase;
import com.prirarix.bridge.agent.app.ui.componenet.dialog.Dialog;

import java.util.Set;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

/**
 * Description: 表单校验
 */
public class ValidatorUtils {

    /**
     * 表单校验方法
     */
    public static boolean validateForm(StackPane mainPane) {

        // 获取文本框验证
        Set<Node> inputList = mainPane.lookupAll(".jfx-text-field");
        // The first failing field ends the whole check, so at most one dialog is shown per call.
        for (Node node : inputList) {
            if (!validateForm(mainPane, node)) {
                return false;
            }
        }

        // 获取密码框验证
        Set<Node> passwordInputList = mainPane.lookupAll(".jfx-password-field");
        for (Node node : passwordInputList) {
            if (!validateForm(mainPane, node)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nodes that are neither JFXTextField nor JFXPasswordField pass, and a hidden field passes
     * even when it is invalid.
     */
    public static boolean validateForm(StackPane mainPane, Node node) {
        if (node instanceof JFXTextField) {
            JFXTextField jfxTextField = (JFXTextField) node;
            // isVisible checks only this node's own flag, so a field inside a hidden parent is
            // still validated.
            if (jfxTextField.isVisible() && !jfxTextField.validate()) {
                ValidatorBase validator = jfxTextField.getActiveValidator();
                // The active validator can be null. In that case the field still fails, but no
                // dialog is shown.
                if (validator != null) {
                    new Dialog(mainPane).info(validator.getMessage());
                }
                return false;
            }
        } else if (node instanceof JFXPasswordField) {
            JFXPasswordField jfxPasswordField = (JFXPasswordField) node;
            if (jfxPasswordField.isVisible() && !jfxPasswordField.validate()) {
                ValidatorBase validator = jfxPasswordField.getActiveValidator();
                if (validator != null) {
                    new Dialog(mainPane).info(validator.getMessage());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 表单获取焦点以及失去焦点效验方法
     */
    public static void focusValidate(StackPane mainPane) {
        // 获取文本验证
        Set<Node> inputList = mainPane.lookupAll(".jfx-text-field");
        for (Node node : inputList) {
            focusValidate(node);
        }

        // 获取密码验证
        Set<Node> passwordInputList = mainPane.lookupAll(".jfx-password-field");
        for (Node node : passwordInputList) {
            focusValidate(node);
        }
    }

    /**
     * Each call adds another listener, so calling this twice on the same field validates twice per
     * focus change.
     */
    public static void focusValidate(Node node) {
        if (node instanceof JFXTextField) {
            JFXTextField jfxTextField = (JFXTextField) node;
            jfxTextField.focusedProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        // Gaining focus clears the error so the user can type without a stale
                        // message. Losing focus revalidates and shows any error on the field
                        // itself rather than in a dialog.
                        if (newValue) {
                            jfxTextField.resetValidation();
                        } else {
                            jfxTextField.validate();
                        }
                    });
        } else if (node instanceof JFXPasswordField) {
            JFXPasswordField jfxPasswordField = (JFXPasswordField) node;
            jfxPasswordField.focusedProperty()
                    .addListener((observable, oldValue, newValue) -> {
                        if (newValue) {
                            jfxPasswordField.resetValidation();
                        } else {
                            jfxPasswordField.validate();
                        }
                    });
        }
    }
}
