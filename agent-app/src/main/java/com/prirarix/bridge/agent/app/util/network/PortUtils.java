/*
 * Tests whether a local port can be bound by briefly opening a TCP server socket and then a UDP
 * socket on it. try-with-resources closes each one before returning. Also defines the upper port
 * limit and fixed port constants.
 */
package com.prirarix.bridge.agent.app.util.network;

import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

/**
 * <p/>
 * 提供原生的工具方法判断端口类型等
 */
public class PortUtils {

    /**
     * 最大端口号
     */
    public static final int PORT_RANGE_MAX = 65535;

    // ----------------------------------------------------------------------- 端口说明

    /** PORT_MONITOR =25000 */
    public static final int PORT_MONITOR = 25000;
    /** PORT_SERIAL =25001 */
    public static final int PORT_SERIAL = 25001;
    /** PORT_RDP =25002 */
    public static final int PORT_RDP = 25002;
    /** PORT_SHELL =25003 */
    public static final int PORT_SHELL = 25003;
    /** PORT_SFTP =25004 */
    public static final int PORT_SFTP = 25004;
    /** PORT_TFTP =25005 */
    public static final int PORT_TFTP = 25005;

    // ----------------------------------------------------------------------- 公开方法

    public static boolean isUsableLocalPort(int port) {

        // Range is checked first because ServerSocket throws the unchecked
        // IllegalArgumentException for an out-of-range port, and only IOException is caught below.
        if (false == isValidPort(port)) {
            return false;
        }

        // 先判断端口是否被TCP协议占用
        try (ServerSocket ss = new ServerSocket(port)) {
            ss.setReuseAddress(true);
            ThreadUtils.sleep(10);
        } catch (IOException ignored) {
            // 说明被占用
            return false;
        }

        // 再次判断端口是否被UDP协议占用
        try (DatagramSocket ds = new DatagramSocket(port)) {
            // Both sockets are closed by the time true is returned, so the answer only reflects
            // the moment of the check.
            ds.setReuseAddress(true);
        } catch (IOException ignored) {
            return false;
        }
        return true;
    }

    /**
     * 是否在指定范围内的端口
     * 
     * @param port
     *            端口号
     * @return 在范围内true, 不在范围内false
     */
    public static boolean isValidPort(int port) {
        // Both bounds are inclusive: 0 through 65535.
        return port >= 0 && port <= PORT_RANGE_MAX;
    }

}
