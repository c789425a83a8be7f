/*
 * Holds the answer to a tunnel request. In the controller example, the id, host, port and token
 * are copied unchanged into OpenTunnelInput to open the tunnel. The host together with forwardPort
 * is the address that clients then connect to.
 */
package com.prirarix.mbs.bridge.core.dto;

/**
 * 申请隧道的结果
 */
public class ApplyTunnelOutput {
    /**
     * Identifies the tunnel in later calls: opening it, closing it, and tagging CLI uploads made
     * through the monitor.
     */
    private String tunnelId;
    /**
     * The tunnel server host; it is used both for opening the tunnel and, with forwardPort, as the
     * forwarding address.
     */
    private String tunnelServerHost;
    /**
     * The port the tunnel is opened against, which differs from forwardPort.
     */
    private int tunnelServerPort;
    /**
     * Passed unchanged into OpenTunnelInput when the tunnel is opened.
     */
    private String tunnelServerToken;
    /**
     * The port on the tunnel server host that forwards into the tunnel; the example prints
     * host:forwardPort and connects the monitor client there.
     */
    private int forwardPort;
    /**
     * The protocol the tunnel was granted for.
     */
    private ProtocolEnum protocol;

    public String getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(String tunnelId) {
        this.tunnelId = tunnelId;
    }

    public String getTunnelServerHost() {
        return tunnelServerHost;
    }

    public void setTunnelServerHost(String tunnelServerHost) {
        this.tunnelServerHost = tunnelServerHost;
    }

    public int getTunnelServerPort() {
        return tunnelServerPort;
    }

    public void setTunnelServerPort(int tunnelServerPort) {
        this.tunnelServerPort = tunnelServerPort;
    }

    public String getTunnelServerToken() {
        return tunnelServerToken;
    }

    public void setTunnelServerToken(String tunnelServerToken) {
        this.tunnelServerToken = tunnelServerToken;
    }

    public int getForwardPort() {
        return forwardPort;
    }

    public void setForwardPort(int forwardPort) {
        this.forwardPort = forwardPort;
    }

    public ProtocolEnum getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolEnum protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        // Lists all six fields in the order they are declared.
        return "ApplyTunnelOutput{tunnelId=" + tunnelId
                + ", tunnelServerHost=" + tunnelServerHost
                + ", tunnelServerPort=" + tunnelServerPort
                + ", tunnelServerToken=" + tunnelServerToken
                + ", forwardPort=" + forwardPort
                + ", protocol=" + protocol + "}";
    }
}
