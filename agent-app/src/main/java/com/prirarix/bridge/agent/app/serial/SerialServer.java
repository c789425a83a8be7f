/*
 * Exposes one serial port over a TCP listening port and serves one client at a time. start binds
 * the ServerSocket, opens and configures the serial port, and only then launches a background
 * accept loop. For each accepted socket the previous ClientWorker is stopped before a new one is
 * built on the same SerialPort. The loop ends when accept or worker setup throws, for example
 * after stop closes the server socket, and its finally block calls stop, so stop can run twice
 * during shutdown.
 */
package com.prirarix.bridge.agent.app.serial;

import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 串口代理
 *
 */
public class SerialServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SerialServer.class);

    /**
     * serverPort
     */
    private int port;

    /**
     * 串口名
     */
    private String serialPortName;

    /**
     * 串口波特率
     */
    private int baudRate;

    /**
     * 通信serverSocket
     */
    private ServerSocket serverSocket;

    private Future<?> serverSocketFuture;

    private SerialPort serialPort;

    /**
     * 当前工作客户端 只会有一个
     */
    private ClientWorker currentClientWorker;

    /**
     * @param port
     * @param portName
     * @param baudRate
     */
    public SerialServer(int port, String portName, int baudRate) {
        this.port = port;
        this.serialPortName = portName;
        this.baudRate = baudRate;
    }

    /**
     * 启动串口通信代理服务端
     */
    public void start() throws Exception {
        try {
            // The TCP port is bound first, and every serial failure path below closes this socket
            // again, so a failed start does not leave the port bound.
            serverSocket = new ServerSocket(this.port);
        } catch (Exception exp) {
            throw new IOException("初始化ServerSocket失败", exp);
        }

        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(this.serialPortName);
            // Waits up to 3000 ms to take ownership of the port. The line is then fixed at 8 data
            // bits, 1 stop bit, no parity and no flow control, and only the baud rate comes from
            // the constructor.
            serialPort = (SerialPort) portIdentifier.open("", 3000);
            serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        } catch (NoSuchPortException e) {
            serverSocket.close();
            throw new IOException("没有搜索到串口，请检查串口是否存在", e);
        } catch (PortInUseException e) {
            serverSocket.close();
            throw new IOException("串口被占用，请先解除串口占用", e);
        } catch (Exception e) {
            serverSocket.close();
            throw new IOException("初始化串口设备失败", e);
        }

        serverSocketFuture = ThreadUtils.run(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();

                    // Replacing the worker only after stopping it keeps the one-client rule: a new
                    // connection takes the port over from the old one.
                    if (currentClientWorker != null) {
                        currentClientWorker.stop();
                    }

                    ClientWorker newClientWorker = new ClientWorker(socket, serialPort);
                    currentClientWorker = newClientWorker;
                    newClientWorker.start();
                }
            } catch (SocketException exp) {
                LOGGER.warn("socket关闭:{}", exp.getMessage());
            } catch (Exception exp) {
                LOGGER.error("serverSocket监听循环异常", exp);
            } finally {
                stop();
            }
        });
    }

    /**
     * 停止串口代理服务
     */
    public void stop() {
        // Precondition: start has completed, because serverSocket and serialPort are used below
        // without null checks.
        if (currentClientWorker != null) {
            currentClientWorker.stop();
        }

        try {
            serverSocket.close();
        } catch (IOException e) {
        }

        serialPort.close();

        if (serverSocketFuture != null) {
            // cancel(true) asks for the accept-loop task to be interrupted if it is still running.
            serverSocketFuture.cancel(true);
        }
    }

    /**
     * test
     */
    public static void main(String[] args) throws Exception {
        // Times start with a fixed TCP port, port name and baud rate, then prints the elapsed
        // milliseconds.
        long start = System.currentTimeMillis();
        SerialServer serialServer = new SerialServer(8888, "COM1", 9600);
        serialServer.start();
        System.out.println(System.currentTimeMillis() - start);
    }
}
