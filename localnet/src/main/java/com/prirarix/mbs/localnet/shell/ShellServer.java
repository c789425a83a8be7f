/*
 * Runs an SSH server on the configured port that accepts one username and password pair held by
 * BaseServer and gives each authenticated client an interactive shell process on this machine.
 * start() builds and starts a new server instance; stop() shuts down the instance that start()
 * created.
 */
package com.prirarix.mbs.localnet.shell;

import com.prirarix.mbs.localnet.BaseServer;

import java.io.IOException;
import java.util.Objects;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.InteractiveProcessShellFactory;

public class ShellServer extends BaseServer{

    /**
     * Assigned only in start(), so stop() acts on the server from the most recent start().
     */
    private SshServer sshServer;

    public ShellServer(String hostname, int port, String username, String password) {
        super(hostname, port, username, password);
    }

    @Override
    public void start() throws IOException {

        sshServer = SshServer.setUpDefaultServer();

        sshServer.setPort(port);

        //服务端密钥
        // No key file is given, so the host key is generated in memory and changes on every start.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());

        //用户名密码认证
        sshServer.setPasswordAuthenticator(new PasswordAuthenticator() {
            @Override
            public boolean authenticate(String username, String password, ServerSession session) {
                // Both values must equal the constructor's exactly, case included; the session
                // itself is not checked.
                return Objects.equals(ShellServer.this.username, username) && Objects.equals(ShellServer.this.password, password);
            }
        });

        //Shell
        sshServer.setShellFactory(new InteractiveProcessShellFactory());


        //启动SSH服务
        sshServer.start();
    }

    @Override
    public void stop() {
        try {
            sshServer.stop();
        } catch (IOException e) {
            // A stop failure is only printed, so callers of stop() never learn that the server may
            // still run.
            e.printStackTrace();
        }
    }
}
