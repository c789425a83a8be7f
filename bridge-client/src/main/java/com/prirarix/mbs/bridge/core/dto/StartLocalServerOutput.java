/*
 * Reports where the started local server listens and the username and password for logging in to
 * it.
 */
package com.prirarix.mbs.bridge.core.dto;

/**
 * 本地服务实际监听的主机、端口及登录用户名密码
 */
public class StartLocalServerOutput {
    /**
     * Copied into OpenTunnelInput as the target host of the tunnel.
     */
    private String host;
    /**
     * The port actually in use, which may differ from the suggested port.
     */
    private int port;
    /**
     * The example prints this with the forwarding address so the user can log in.
     */
    private String username;
    /**
     * Printed by the example next to the username.
     */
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String toString() {
        // Lists all four fields in the order they are declared.
        return "StartLocalServerOutput{host=" + host
                + ", port=" + port
                + ", username=" + username
                + ", password=" + password + "}";
    }
}
