/*
 * Serves files from one local directory over SFTP to clients that send the username and password
 * held by BaseServer. setDirectory() may change the directory beforehand. start() reads it once to
 * root a virtual file system, registers SFTP as the only subsystem and starts the server. stop()
 * shuts that instance down.
 */
package com.prirarix.mbs.localnet.stfp;

import com.prirarix.mbs.localnet.BaseServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.password.PasswordAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.sftp.SftpSubsystemFactory;

public class SftpServer extends BaseServer {
    private SshServer sshServer;
    /**
     * Built from the user.home property, so a home of /home/u gives /home/u/Desktop.
     */
    private File directory = new File(System.getProperty("user.home") + "/Desktop");

    public SftpServer(String hostname, int port, String username, String password) {
        super(hostname, port, username, password);
    }

    /**
     * Takes effect only at the next start(); a running server keeps the directory it started with.
     */
    public void setDirectory(File directory){
        this.directory = directory;
    }

    @Override
    public void start() throws IOException {
        sshServer = SshServer.setUpDefaultServer();

        sshServer.setPort(port);

        //服务端密钥
        // No key file is given, so clients see a new host key after each restart.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());

        //用户名密码认证
        sshServer.setPasswordAuthenticator(new PasswordAuthenticator() {
            @Override
            public boolean authenticate(String username, String password, ServerSession session) {

                return Objects.equals(SftpServer.this.username, username) && Objects.equals(SftpServer.this.password, password);
            }
        });

        //SFTP
        List subsystemFactories = new ArrayList<>();
        subsystemFactories.add(new SftpSubsystemFactory());
        // The list replaces the server's subsystems, so clients can open SFTP and no other
        // subsystem.
        sshServer.setSubsystemFactories(subsystemFactories);

        //设置文件挂载
        VirtualFileSystemFactory fileSystemFactory = new VirtualFileSystemFactory(directory.toPath());
        // Every user sees the directory as the root, so the remote path /a.txt maps to
        // directory/a.txt.
        sshServer.setFileSystemFactory(fileSystemFactory);

        //启动SFTP服务
        sshServer.start();
    }

    @Override
    public void stop() {
        try {
            sshServer.stop();
        } catch (IOException e) {
            // Errors are printed and not rethrown, so stop() always returns normally after an
            // IOException.
            e.printStackTrace();
        }
    }
}
