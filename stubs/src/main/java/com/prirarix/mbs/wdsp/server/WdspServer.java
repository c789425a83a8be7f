package com.prirarix.mbs.wdsp.server;

import com.prirarix.mbs.wdsp.common.util.ConnectionBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Windows desktop sharing host, which cannot run here. start opens a loopback
 * listener that accepts connections and holds them open, and returns an invitation naming it in the
 * connection string form ConnectionStrUtils reads; stop closes the listener and its connections.
 */
public class WdspServer {

    private ServerSocket serverSocket;

    private final List<Socket> sockets = new ArrayList<>();

    public String start(int width, int height) throws Exception {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    synchronized (sockets) {
                        sockets.add(socket);
                    }
                }
            } catch (IOException e) {
                // 监听已关闭
            }
        }, "wdsp-stub-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();

        ConnectionBean.Link link = new ConnectionBean.Link();
        link.setName(serverSocket.getInetAddress().getHostAddress());
        link.setPort(serverSocket.getLocalPort());
        ConnectionBean.Target target = new ConnectionBean.Target();
        target.setId("1");
        target.setSid(width + "x" + height);
        target.setLinkList(List.of(link));
        ConnectionBean.Content content = new ConnectionBean.Content();
        content.setTarget(target);
        ConnectionBean.Auth auth = new ConnectionBean.Auth();
        auth.setKh(UUID.randomUUID().toString());
        auth.setId("wdsp");
        ConnectionBean bean = new ConnectionBean();
        bean.setAuth(auth);
        bean.setContent(content);
        return ConnectionBean.toXml(bean);
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // ignore
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            sockets.clear();
        }
    }
}
