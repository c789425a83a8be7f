/*
 * Plain mutable carrier of nine string values, each exposed through a getter and setter with no
 * logic, validation or defaults, so any field never set reads back as null.
 */
package com.prirarix.bridge.agent.app.dto;

/**
 * It has only the implicit no-argument constructor and standard get/set pairs, so bean-mapping or
 * serialization code can create it and fill it by property name. Setters store whatever they
 * receive, including null or blank strings, without checks.
 */
public class StatFuncDto {
	private String userId;
	private String userName;
	private String userType;
	private String statId;
	private String groupId;
	private String machineUuid;
	private String content;
	private String statName;
	//应用id
	private String appId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public String getStatId() {
		return statId;
	}

	public void setStatId(String statId) {
		this.statId = statId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMachineUuid() {
		return machineUuid;
	}

	public void setMachineUuid(String machineUuid) {
		this.machineUuid = machineUuid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getStatName() {
		return statName;
	}

	public void setStatName(String statName) {
		this.statName = statName;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
