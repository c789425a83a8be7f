/*
 * Holds one entry of the connection list. The JavaFX properties active and ttl can be bound and
 * observed by views, while username, protocol, host, port, key and logFile are plain fields read
 * and written through ordinary accessors.
 */
package com.prirarix.bridge.agent.app.bean;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * 连接列表中的一项：一个控制端对本机的一次访问
 */
public class ConnectionBean {

	/**
	 * Starts false, so a new entry shows as inactive until setActive(true) is called.
	 */
	private final BooleanProperty active = new SimpleBooleanProperty(false);

	/**
	 * Round trip time in milliseconds; -1 while unknown or unreachable.
	 */
	private final IntegerProperty ttl = new SimpleIntegerProperty(-1);

	private String username;

	private String protocol;

	private String host;

	private int port;

	private String key;

	private File logFile;

	/**
	 * Hands out the property itself so a view can bind to it; isActive and setActive read and
	 * write the same property.
	 */
	public BooleanProperty activeProperty() {
		return active;
	}

	public boolean isActive() {
		return active.get();
	}

	public void setActive(boolean active) {
		this.active.set(active);
	}

	public IntegerProperty ttlProperty() {
		return ttl;
	}

	public int getTtl() {
		return ttl.get();
	}

	public void setTtl(int ttl) {
		this.ttl.set(ttl);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public File getLogFile() {
		return logFile;
	}

	public void setLogFile(File logFile) {
		this.logFile = logFile;
	}

	@Override
	public String toString() {
		// Leaves out ttl and logFile; active is read through isActive, so the text shows the
		// property's current value.
		return "ConnectionBean{username=" + username + ", protocol=" + protocol + ", host=" + host + ", port=" + port
				+ ", key=" + key + ", active=" + isActive() + "}";
	}
}
