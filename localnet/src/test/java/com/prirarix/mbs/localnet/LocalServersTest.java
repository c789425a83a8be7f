/*
 * Starts each local server on a free loopback port and drives it with an Apache SSHD client
 * logging in as user "u": the shell test runs a command and checks that a wrong password is
 * refused, and the SFTP test lists and reads a file from a temporary directory served as the root.
 * setUp picks the port and starts the client, each test builds and starts its own server, and
 * tearDown stops both.
 */
package com.prirarix.mbs.localnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.mbs.localnet.shell.ShellServer;
import com.prirarix.mbs.localnet.stfp.SftpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.SftpClientFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalServersTest {

    /**
     * Milliseconds allowed for each connect, auth, channel open and close wait.
     */
    static final long TIMEOUT = 10_000;
    SshClient client;
    /**
     * Every test must assign this, because tearDown calls stop on it unconditionally.
     */
    BaseServer server;
    int port;

    @BeforeEach
    void setUp() throws IOException {
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the
        // server under test can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        client = SshClient.setUpDefaultClient();
        client.start();
    }

    @AfterEach
    void tearDown() throws IOException {
        server.stop();
        client.close();
    }

    ClientSession login(String password) throws IOException {
        ClientSession session = client.connect("u", "127.0.0.1", port).verify(TIMEOUT).getSession();
        session.addPasswordIdentity(password);
        // auth().verify throws an IOException when the server rejects the password, which the
        // shell test relies on for "wrong".
        session.auth().verify(TIMEOUT);
        return session;
    }

    @Test
    void shellRunsACommandForTheRightPasswordOnly() throws IOException {
        server = new ShellServer("127.0.0.1", port, "u", "p");
        server.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ClientSession session = login("p"); ChannelShell shell = session.createShellChannel()) {
            // the output "42" differs from the command text, which the server's tty filter may echo
            shell.setIn(new ByteArrayInputStream("echo $((6*7))\nexit\n".getBytes()));
            shell.setOut(out);
            // stderr goes to its own buffer so that only stdout is searched for the result.
            shell.setErr(new ByteArrayOutputStream());
            shell.open().verify(TIMEOUT);
            // The trailing exit ends the remote shell, which closes the channel; without it this
            // wait would only return after TIMEOUT.
            shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TIMEOUT);
        }
        assertTrue(out.toString().contains("42"), out.toString());
        assertThrows(IOException.class, () -> login("wrong"));
    }

    @Test
    void sftpListsAndReadsTheGivenDirectory(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("a.txt"), "content");
        SftpServer sftpServer = new SftpServer("127.0.0.1", port, "u", "p");
        // The test expects the SFTP root "/" to map to this directory, so "/a.txt" is the file
        // written above.
        sftpServer.setDirectory(dir.toFile());
        server = sftpServer;
        server.start();
        try (ClientSession session = login("p");
             SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            List<String> names = new ArrayList<>();
            sftp.readDir("/").forEach(entry -> names.add(entry.getFilename()));
            assertTrue(names.contains("a.txt"), names.toString());
            try (InputStream in = sftp.read("/a.txt")) {
                assertEquals("content", new String(in.readAllBytes()));
            }
        }
    }
}
