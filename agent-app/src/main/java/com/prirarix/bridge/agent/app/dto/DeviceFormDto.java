/*
 * Carries a device's username, password and super password; each setter returns this, so a whole
 * form can be filled in one chained expression.
 */
package com.prirarix.bridge.agent.app.dto;

/**
 * 设备的账户和密码，以 JSON 发送给控制端
 */
public class DeviceFormDto {

	private String username;

	private String password;

	private String superPassword;

	public String getUsername() {
		return username;
	}

	public DeviceFormDto setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public DeviceFormDto setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getSuperPassword() {
		return superPassword;
	}

	public DeviceFormDto setSuperPassword(String superPassword) {
		this.superPassword = superPassword;
		return this;
	}
}
