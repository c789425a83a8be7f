/*
 * Gathers the device login form's three text fields into a DeviceFormDto and refuses to build it
 * when the password is blank; initialize does no setup.
 */
package com.prirarix.bridge.agent.app.ui.controller;

import com.prirarix.bridge.agent.app.dto.DeviceFormDto;
import com.prirarix.bridge.agent.app.exception.BridgeException;
import com.prirarix.bridge.common.StringUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

public class DeviceFormController implements Initializable {

    @FXML
    private TextField usernameTextField;

    @FXML
    private TextField passwordTextField;

    @FXML
    private TextField superPasswordTextField;

    @Override
    public void initialize(URL location, ResourceBundle resources) {

    }

    /**
     * Only the password is checked; username and super password are copied as typed, so they may
     * be empty. A blank password raises BridgeException, whose message the caller can show.
     */
    public DeviceFormDto getResult() throws BridgeException {
        if (StringUtils.isBlank(passwordTextField.getText())) {
            throw new BridgeException("密码为必填项");
        }
        return new DeviceFormDto()
                .setUsername(usernameTextField.getText())
                .setPassword(passwordTextField.getText())
                .setSuperPassword(superPasswordTextField.getText());
    }
}
