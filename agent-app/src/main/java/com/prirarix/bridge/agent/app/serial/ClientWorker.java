/*
 * Bridges one TCP client to an already opened serial port. The constructor only captures the input
 * and output streams of the socket and of the port. start launches two named threads: one gets the
 * socket input and the serial output, the other the serial input and the socket output. stop
 * closes all four streams, then cancels both threads and finally closes the socket, so start must
 * have run before stop or the thread fields are still null.
 */
package com.prirarix.bridge.agent.app.serial;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端请求处理器
 * 
 */
public class ClientWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientWorker.class);

    /**
     * 客户端请求socket
     */
    private final Socket socket;

    /**
     * Captured once in the constructor, so stop closes exactly the stream objects that start
     * handed to the transfer threads.
     */
    private InputStream socketInputStream;
    private OutputStream socketOutputStream;

    /**
     * 流数据
     */
    private InputStream serialInputStream;
    private OutputStream serialOutputStream;

    private TransferThread telnet2SerialThread;
    private TransferThread serial2TelnetThread;
    
    /**
     * 构造函数
     * 
     * @param socket
     * @param serialPort
     */
    public ClientWorker(Socket socket, SerialPort serialPort) throws Exception {
        this.socket = socket;
        
        socketInputStream = socket.getInputStream();
        socketOutputStream = socket.getOutputStream();

        serialInputStream = serialPort.getInputStream();
        serialOutputStream = serialPort.getOutputStream();
    }

    /**
     * 启动代理线程
     */
    public void start() {
        telnet2SerialThread = new TransferThread(socketInputStream, serialOutputStream);
        telnet2SerialThread.setName("telnet2Serial");
        telnet2SerialThread.start();

        serial2TelnetThread = new TransferThread(serialInputStream, socketOutputStream);
        serial2TelnetThread.setName("serial2Telnet");
        serial2TelnetThread.start();

    }

    /**
     * Each stream is closed in its own try block, so an IOException on one is printed and the
     * remaining streams, both threads and the socket are still handled.
     */
    public void stop() {
        try {
            socketInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            socketOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            serialInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            serialOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        telnet2SerialThread.cancel();
        serial2TelnetThread.cancel();
        try {
            socket.close();
        } catch (Exception e) {
        }
    }
}
