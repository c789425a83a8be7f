/*
 * Keeps the listen host, port and one username/password pair, stored unchecked as given, for
 * subclasses that implement start and stop.
 */
package com.prirarix.mbs.localnet;

import java.io.IOException;

/**
 * 本地服务基类，保存监听地址与唯一账号
 */
public abstract class BaseServer {

    protected String hostname;

    protected int port;

    protected String username;

    protected String password;

    public BaseServer(String hostname, int port, String username, String password) {
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public abstract void start() throws IOException;

    public abstract void stop();
}
