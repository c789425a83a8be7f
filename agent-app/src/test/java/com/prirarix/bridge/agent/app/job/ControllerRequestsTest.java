/*
 * Each test gets a freshly connected agent, one controller logged in with the agent's code and a
 * started SSH client; all three are torn down after the test. The tests use Agent.open for SHELL,
 * SFTP, SERIAL and WDSP and then reach the local server through the tunnel's forward port.
 * Afterwards they close the tunnel or stop the local server and check that the connection ends or
 * the port refuses.
 */
package com.prirarix.bridge.agent.app.job;

import static com.prirarix.bridge.agent.app.Agent.open;
import static com.prirarix.bridge.agent.app.Agent.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.prirarix.bridge.agent.app.Agent;
import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.wdsp.common.util.ConnectionStrUtils;
import com.prirarix.mbs.wdsp.common.util.WdspAuthDto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

/**
 * Requests from a controller: the agent starts its local server for the protocol, opens the tunnel,
 * and the controller reaches the server through the tunnel's forward port; close tunnel and stop
 * local server end them.
 */
class ControllerRequestsTest {

    Agent agent;
    BridgeControllerClient controller;
    /**
     * Started in start and stopped in stop around each test.
     */
    SshClient ssh = SshClient.setUpDefaultClient();

    @BeforeEach
    void start() throws Exception {
        agent = Agent.connected();
        // No listener: these tests do not watch controller events.
        controller = agent.controller("engineer", agent.code(), null);
        ssh.start();
    }

    @AfterEach
    void stop() throws Exception {
        ssh.stop();
        controller.disconnect();
        agent.close();
    }

    /**
     * Connects to the forward port rather than the local server's own port, so the SSH traffic
     * crosses the tunnel; the user name and password come from the start-local-server answer.
     */
    ClientSession login(Agent.Tunnel tunnel) throws IOException {
        ClientSession session = ssh.connect(tunnel.server().getUsername(), "localhost", tunnel.forwardPort())
                .verify(Agent.TIMEOUT).getSession();
        session.addPasswordIdentity(tunnel.server().getPassword());
        session.auth().verify(Agent.TIMEOUT);
        return session;
    }

    @Test
    void shellThroughTheTunnelUntilItIsClosedAndTheServerStopped() throws Exception {
        Agent.Tunnel tunnel = open(controller, ProtocolEnum.SHELL, null);
        // The shell server's credentials are the agent ID and its verification code.
        assertEquals(agent.id() + " " + agent.code(), tunnel.server().getUsername() + " " + tunnel.server().getPassword());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ClientSession session = login(tunnel); ChannelShell shell = session.createShellChannel()) {
            // Shell arithmetic prints 42, and exit ends the shell so the CLOSED event arrives
            // before the timeout.
            shell.setIn(new ByteArrayInputStream("echo $((6*7))\nexit\n".getBytes()));
            shell.setOut(out);
            // Stderr goes to its own buffer, so only stdout is searched for 42.
            shell.setErr(new ByteArrayOutputStream());
            shell.open().verify(Agent.TIMEOUT);
            shell.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), Agent.TIMEOUT);
        }
        assertTrue(out.toString().contains("42"), out.toString());

        // A raw second connection reads the server's first line, the SSH version banner, up to
        // '\n'.
        try (Socket socket = new Socket("localhost", tunnel.forwardPort())) {
            socket.setSoTimeout((int) Agent.TIMEOUT);
            InputStream in = socket.getInputStream();
            StringBuilder banner = new StringBuilder();
            for (int b; (b = in.read()) != '\n'; ) {
                banner.append((char) b);
            }
            assertTrue(banner.toString().startsWith("SSH-2.0"), banner.toString());
            // Closing the tunnel while this socket is open must end its stream, so the next read
            // gives -1.
            controller.closeTunnel(tunnel.apply().getTunnelId());
            assertEquals(-1, in.read());
        }
        // After the stop, a direct connection to the local server's port must be refused.
        controller.stopLocalServer(ProtocolEnum.SHELL);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", tunnel.server().getPort()).close());
    }

    @Test
    void sftpServesTheDesktopFolder(@TempDir Path home) throws Exception {
        Path desktop = Files.createDirectories(home.resolve("Desktop"));
        Files.writeString(desktop.resolve("a.txt"), "from the agent");
        String userHome = System.getProperty("user.home");
        // user.home points at the temp folder only while open runs, so the SFTP server started
        // then serves home/Desktop; the real value is restored in finally.
        System.setProperty("user.home", home.toString());
        Agent.Tunnel tunnel;
        try {
            tunnel = open(controller, ProtocolEnum.SFTP, null);
        } finally {
            System.setProperty("user.home", userHome);
        }
        try (ClientSession session = login(tunnel);
             SftpClient sftp = SftpClientFactory.instance().createSftpClient(session)) {
            List<String> names = new ArrayList<>();
            // The SFTP root lists the Desktop folder, so the file written above appears there.
            sftp.readDir("/").forEach(entry -> names.add(entry.getFilename()));
            assertTrue(names.contains("a.txt"), names.toString());
            try (OutputStream upload = sftp.write("/b.txt")) {
                upload.write("from the engineer".getBytes());
            }
        }
        // The upload to /b.txt must land in the Desktop folder on disk.
        assertEquals("from the engineer", Files.readString(desktop.resolve("b.txt")));
        controller.closeTunnel(tunnel.apply().getTunnelId());
        controller.stopLocalServer(ProtocolEnum.SFTP);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", tunnel.server().getPort()).close());
    }

    @Test
    void serialPortBridgedToTcpUntilTheTunnelCloses() throws Exception {
        // Skips rather than fails when Agent.TTY is null because socat made no pty pair.
        assumeTrue(Agent.TTY != null, "no socat pty pair");
        // The agent opens the TTY end, and the test plays the device on the ttyV1 end.
        Agent.Tunnel tunnel = open(controller, ProtocolEnum.SERIAL, Agent.TTY.toString());
        try (Socket socket = new Socket("localhost", tunnel.forwardPort());
             RandomAccessFile device = new RandomAccessFile(Agent.TTY.resolveSibling("ttyV1").toFile(), "rw")) {
            socket.setSoTimeout((int) Agent.TIMEOUT);
            // Bytes written to the forward port must come out of the device end, and the reply
            // must come back to the socket.
            socket.getOutputStream().write("AT\r".getBytes());
            assertEquals("AT\r", read(device, 3));
            device.write("OK\r\n".getBytes());
            assertEquals("OK\r\n", new String(socket.getInputStream().readNBytes(4)));

            // Closing the tunnel must end the TCP side, so the next read gives -1.
            controller.closeTunnel(tunnel.apply().getTunnelId());
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void aMissingSerialPortFailsAndLeavesTheSuggestedPortFree() throws Exception {
        StartLocalServerInput input = new StartLocalServerInput();
        input.setProtocol(ProtocolEnum.SERIAL);
        // The suggested port is taken from a socket bound to port 0 and then closed, so it is free
        // when sent.
        try (ServerSocket free = new ServerSocket(0)) {
            input.setSuggestedPort(free.getLocalPort());
        }
        input.setSerialPort("/tmp/no-such-tty");
        input.setSerialBaudRate(9600);
        assertThrows(IOException.class, () -> controller.startLocalServer(input));
        // Binding the suggested port after the failure shows the agent left no listener on it.
        new ServerSocket(input.getSuggestedPort()).close();
    }

    @Test
    void desktopSharingInvitationAndTheTunnelToItsListener() throws Exception {
        Agent.Tunnel tunnel = open(controller, ProtocolEnum.WDSP, null);
        // For WDSP the password carries an invitation string, which decodes to the local server's
        // host and port; the user name is root.
        WdspAuthDto invitation = ConnectionStrUtils.toWdspServerDto(tunnel.server().getPassword());
        assertEquals(tunnel.server().getHost() + ":" + tunnel.server().getPort(),
                invitation.getHost() + ":" + invitation.getPort());
        assertEquals("root", tunnel.server().getUsername());
        // Reads private fields by reflection to reach the list of sockets the desktop-sharing
        // listener accepted.
        Object wdspServer = Agent.read(agent.field("tunnelClientServiceImpl"), "wdspServer");
        List<?> accepted = (List<?>) Agent.read(wdspServer, "sockets");
        try (Socket socket = new Socket("localhost", tunnel.forwardPort())) {
            socket.setSoTimeout((int) Agent.TIMEOUT);
            until("the stand-in's accepted connection", () -> {
                // Synchronized on the list while reading its size; one entry means the tunnel
                // connection reached the listener.
                synchronized (accepted) {
                    return accepted.size() == 1;
                }
            });
            // Stopping the local server must also end the tunnelled connection.
            controller.stopLocalServer(ProtocolEnum.WDSP);
            assertEquals(-1, socket.getInputStream().read());
        }
        controller.closeTunnel(tunnel.apply().getTunnelId());
    }

    /**
     * Reads from the device until length bytes arrive or TIMEOUT passes, returning what was read;
     * with length 3, reads of "A" and then "T\r" give n 1 and then 3.
     */
    static String read(RandomAccessFile device, int length) throws Exception {
        byte[] bytes = new byte[length];
        long end = System.currentTimeMillis() + Agent.TIMEOUT;
        int n = 0;
        while (n < length && System.currentTimeMillis() < end) {
            n += device.read(bytes, n, length - n);
        }
        return new String(bytes, 0, n, StandardCharsets.US_ASCII);
    }
}
