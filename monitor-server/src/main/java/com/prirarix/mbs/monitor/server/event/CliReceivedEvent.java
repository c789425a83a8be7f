/*
 * Server-side form of an uploaded command-line chunk, handed to CliReceivedEventListener
 * instances; its six fields match CliUploadInput and are filled through setters after
 * construction.
 */
package com.prirarix.mbs.monitor.server.event;

import java.util.EventObject;

/**
 * 收到客户端上传的命令行内容
 */
public class CliReceivedEvent extends EventObject {
    private String username;
    private String protocol;
    private String host;
    private int port;
    private String data;
    private String tunnelId;

    /**
     * EventObject throws IllegalArgumentException for a null source; the other fields stay null,
     * or 0 for port, until their setters run.
     */
    public CliReceivedEvent(Object source) {
        super(source);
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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(String tunnelId) {
        this.tunnelId = tunnelId;
    }
}
