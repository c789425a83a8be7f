/*
 * Names the protocols a tunnel or local server can be set up for; the controller example parses
 * its command-line argument into one of these names with valueOf.
 */
package com.prirarix.mbs.bridge.core.dto;

/**
 * 隧道协议类型，与 BridgeFrameWrapper.Protocol 按名称一一对应
 */
public enum ProtocolEnum {
    SERIAL, MONITOR, WDSP, SFTP, SHELL, HTTP, HTTPS
}
