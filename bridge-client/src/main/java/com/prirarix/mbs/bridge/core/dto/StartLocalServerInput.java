/*
 * Parameters for starting a local server of one protocol: a suggested port, plus a serial port
 * name and baud rate that only SERIAL uses.
 */
package com.prirarix.mbs.bridge.core.dto;

/**
 * 启动本地服务的入参，串口参数仅在 SERIAL 时使用
 */
public class StartLocalServerInput {
    /**
     * Selects which kind of local server to start.
     */
    private ProtocolEnum protocol;
    /**
     * A preferred port only; StartLocalServerOutput reports the port actually used.
     */
    private int suggestedPort;
    /**
     * Starts as an empty string rather than null, so an unset value reads as "".
     */
    private String serialPort = "";
    /**
     * Stays 0 unless it is set, as happens for non-serial protocols in the example.
     */
    private int serialBaudRate;

    public ProtocolEnum getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolEnum protocol) {
        this.protocol = protocol;
    }

    public int getSuggestedPort() {
        return suggestedPort;
    }

    public void setSuggestedPort(int suggestedPort) {
        this.suggestedPort = suggestedPort;
    }

    public String getSerialPort() {
        return serialPort;
    }

    public void setSerialPort(String serialPort) {
        this.serialPort = serialPort;
    }

    public int getSerialBaudRate() {
        return serialBaudRate;
    }

    public void setSerialBaudRate(int serialBaudRate) {
        this.serialBaudRate = serialBaudRate;
    }

    @Override
    public String toString() {
        // Lists all four fields, including the serial settings even when they are unused.
        return "StartLocalServerInput{protocol=" + protocol
                + ", suggestedPort=" + suggestedPort
                + ", serialPort=" + serialPort
                + ", serialBaudRate=" + serialBaudRate + "}";
    }
}
