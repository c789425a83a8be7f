/*
 * Collects what is needed to open a tunnel. It holds the tunnel fields copied from
 * ApplyTunnelOutput and the local server host and port from StartLocalServerOutput, which the
 * tunnel should reach. In the controller example every field is set before openTunnel is called.
 */
package com.prirarix.mbs.bridge.core.dto;

/**
 * 建立隧道的入参
 */
public class OpenTunnelInput {
    /**
     * Must be the id that the tunnel request returned.
     */
    private String tunnelId;
    /**
     * Taken from ApplyTunnelOutput.getTunnelServerHost.
     */
    private String tunnelServerHost;
    /**
     * The tunnel server port from the request, not its forwardPort.
     */
    private int tunnelServerPort;
    /**
     * Copied unchanged from the tunnel request's answer.
     */
    private String tunnelServerToken;
    /**
     * The host that the started local server reported as the one it listens on.
     */
    private String localServerHost;
    /**
     * The port that the local server actually listens on, which may differ from the one suggested.
     */
    private int localServerPort;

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

    public String getLocalServerHost() {
        return localServerHost;
    }

    public void setLocalServerHost(String localServerHost) {
        this.localServerHost = localServerHost;
    }

    public int getLocalServerPort() {
        return localServerPort;
    }

    public void setLocalServerPort(int localServerPort) {
        this.localServerPort = localServerPort;
    }

    @Override
    public String toString() {
        // Lists all six fields in the order they are declared.
        return "OpenTunnelInput{tunnelId=" + tunnelId
                + ", tunnelServerHost=" + tunnelServerHost
                + ", tunnelServerPort=" + tunnelServerPort
                + ", tunnelServerToken=" + tunnelServerToken
                + ", localServerHost=" + localServerHost
                + ", localServerPort=" + localServerPort + "}";
    }
}
