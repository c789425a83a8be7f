/*
 * Holds one remote operation record: the engineer, the IP, the protocol and the log name, plus
 * creation and modification times, a deletion flag and a remark, all set through plain accessors.
 */
package com.prirarix.bridge.agent.app.entity;

import java.util.Date;

/**
 * 远程操作记录，对应表 remote_history
 */
public class RemoteHistory {

	private String id;

	private String engineer;

	private String ip;

	private String protocol;

	private String logName;

	/**
	 * A new record carries the time it was created.
	 */
	private Date createdDate = new Date();

	/**
	 * Stays null until set; only createdDate is given a value when the object is built.
	 */
	private Date modifiedDate;

	/**
	 * Boxed, so it stays null when no deletion state has been set.
	 */
	private Integer isDeleted;

	private String remark;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEngineer() {
		return engineer;
	}

	public void setEngineer(String engineer) {
		this.engineer = engineer;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	@Override
	public String toString() {
		// Lists only id, engineer, ip, protocol, logName and createdDate; modifiedDate, isDeleted
		// and remark are left out.
		return "RemoteHistory{id=" + id + ", engineer=" + engineer + ", ip=" + ip + ", protocol=" + protocol
				+ ", logName=" + logName + ", createdDate=" + createdDate + "}";
	}
}
