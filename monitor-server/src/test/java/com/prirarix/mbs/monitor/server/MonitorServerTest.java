/*
 * Runs one real MonitorServer over TLS on a free loopback port for the whole class and checks it
 * against MonitorClient. The tests cover wrong and right passwords, a CLI upload delivered as an
 * event, calls in both directions, refusal of frames with another version, a connect that fails
 * fast when the peer hangs up, and a second login that outlives the first one's disconnect. Each
 * side's call handler echoes its own side name, method and params, so a reply shows which side
 * answered. Server callbacks land in the static queues, which the tests poll with a timeout.
 */
package com.prirarix.mbs.monitor.server;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.mbs.monitor.client.MonitorClient;
import com.prirarix.mbs.monitor.client.MonitorClientHandler;
import com.prirarix.mbs.monitor.client.MonitorClientInitializer;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Command;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.LoginRequestBody;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.MonitorFrame;
import com.prirarix.mbs.monitor.core.MonitorFrameWrapper.Version;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.mbs.monitor.core.misc.VersionExceptionHandler.Type;
import com.prirarix.mbs.monitor.server.event.CliReceivedEvent;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MonitorClient against MonitorServer over TLS on loopback.
 */
class MonitorServerTest {

    static final String HOST = "127.0.0.1", USER = "172800", PASSWORD = "secret";
    static final BlockingQueue<CliReceivedEvent> cliEvents = new LinkedBlockingQueue<>();
    static final BlockingQueue<Type> versionErrors = new LinkedBlockingQueue<>();
    static MonitorServer server;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new MonitorServer(port, PASSWORD);
        server.addCliReceivedEventListener(cliEvents::add);
        server.setVersionExceptionHandler(versionErrors::add);
        server.setCallHandler((method, params) -> "server " + method + " " + params);
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static MonitorClient connect(String password) throws IOException {
        MonitorClient client = new MonitorClient(HOST, port, USER, password);
        client.setCallHandler((method, params) -> "client " + method + " " + params);
        client.connect();
        return client;
    }

    @Test
    void loginUploadAndCallsBothWays() throws Exception {
        // connect throws an IOException whose cause carries the server's wrong-password message.
        IOException refused = assertThrows(IOException.class, () -> connect("wrong"));
        assertEquals("密码错误", refused.getCause().getMessage());

        MonitorClient client = connect(PASSWORD);
        try {
            CliUploadInput input = new CliUploadInput();
            input.setUsername(USER);
            input.setProtocol("SHELL");
            input.setHost("10.0.0.1");
            input.setPort(22);
            input.setData("display version\n");
            input.setTunnelId("t-1");
            client.cliUpload(input);
            // poll returns null if no event arrives within 10 seconds.
            CliReceivedEvent event = cliEvents.poll(10, SECONDS);
            // Comparing lists checks all six fields at once; 22 is boxed to Integer on both sides,
            // so equals matches.
            assertEquals(List.of(USER, "SHELL", "10.0.0.1", 22, "display version\n", "t-1"), List.of(event.getUsername(),
                    event.getProtocol(), event.getHost(), event.getPort(), event.getData(), event.getTunnelId()));

            // server.call targets the client logged in as USER, so the reply text comes from that
            // client's handler.
            assertEquals("client pingTest 8.8.8.8", server.call(USER, "pingTest", "8.8.8.8"));
            assertEquals("server responseDeviceForm {}", client.call("responseDeviceForm", "{}"));
        } finally {
            client.disconnect();
        }
    }

    @Test
    void refusesAFrameOfAnotherVersion() throws Exception {
        // One event loop thread drives the hand-made channels and is shut down in finally.
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            for (Type type : Type.values()) {
                // MonitorClient stamps its own version (1.2), so a frame is sent through its pipeline by hand
                Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                        .handler(new MonitorClientInitializer(new MonitorClient(HOST, port, USER, PASSWORD)))
                        .connect(HOST, port).sync().channel();
                channel.pipeline().get(SslHandler.class).handshakeFuture().sync();
                // Against the server's 1.2, minor 1 makes the server newer
                // (SERVER_GREATER_THAN_CLIENT) and minor 3 makes it older
                // (SERVER_LESS_THAN_CLIENT); the frame ids are then 100001 and 100003.
                int minor = type == Type.SERVER_GREATER_THAN_CLIENT ? 1 : 3;
                MonitorFrame login = MonitorFrame.newBuilder()
                        .setVersion(Version.newBuilder().setMagicNumber("MB").setMajor(1).setMinor(minor))
                        .setCommand(Command.LOGIN_REQUEST).setId(100_000 + minor)
                        .setLoginRequestBody(LoginRequestBody.newBuilder().setUsername(USER).setPassword(PASSWORD))
                        .build();
                // The reply to this login is expected to be ERROR_RESPONSE rather than a
                // successful login.
                MonitorFrame reply = ((MonitorClientHandler) channel.pipeline().get("clientHandler")).sendRequest(login);
                assertEquals(Command.ERROR_RESPONSE, reply.getCommand());
                // After refusing, the server is expected to close the connection and pass the
                // matching Type to the version handler.
                assertTrue(channel.closeFuture().await(10, SECONDS));
                assertEquals(type, versionErrors.poll(10, SECONDS));
            }
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    void connectFailsWhenTheServerClosesAtOnce() throws Exception {
        // Port 0 again picks a free port; this plain socket speaks no TLS.
        try (ServerSocket closing = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    // Accepts one connection and closes it at once, so the client's handshake
                    // meets a closed socket; if accept is still waiting when the try block closes
                    // the server socket, it throws and the thread ends.
                    closing.accept().close();
                } catch (IOException ignored) {
                }
            }).start();
            MonitorClient client = new MonitorClient(HOST, closing.getLocalPort(), USER, PASSWORD);
            // assertTimeoutPreemptively aborts after 10 seconds, so a connect that hangs fails the
            // test instead of blocking it.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, client::connect));
        }
    }

    @Test
    void aNewLoginOutlivesTheOldLinkWhoseDisconnectEndsItsThreads() throws Exception {
        // Both clients log in as the same USER, and renewed is the newer login.
        MonitorClient old = connect(PASSWORD), renewed = connect(PASSWORD);
        try {
            CompletableFuture<Thread> loop = new CompletableFuture<>();
            // The listener records the thread it fires on; the test expects it to fire once old
            // disconnects.
            old.addClientListener(() -> loop.complete(Thread.currentThread()));
            old.disconnect();
            Thread thread = loop.get(10, SECONDS);
            // join waits up to 10 seconds, and the thread must have ended by then.
            thread.join(10_000);
            assertFalse(thread.isAlive());
            // The server must still route calls for USER to renewed after old is gone.
            assertEquals("client pingTest 1.1.1.1", server.call(USER, "pingTest", "1.1.1.1"));
        } finally {
            renewed.disconnect();
        }
    }
}
