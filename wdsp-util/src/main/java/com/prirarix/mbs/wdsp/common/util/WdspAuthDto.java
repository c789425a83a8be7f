/*
 * Holds where to reach a remote-desktop service, a host and a port, plus the connection string
 * carried in password; it is a plain mutable bean that does not check any of its values.
 */
package com.prirarix.mbs.wdsp.common.util;

/**
 * 远程桌面服务的连接信息，password 为连接字符串
 */
public class WdspAuthDto {
    private String host;
    private int port;
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
