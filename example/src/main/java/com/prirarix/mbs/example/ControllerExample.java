/*
 * Shows the controller side from start to finish. It logs in to the bridge and requests a tunnel
 * for one protocol, starts the agent's local server, and opens the tunnel from one to the other.
 * For MONITOR it also logs in to the monitor service through the forwarded port. It then reads
 * commands from standard input until end of input, and afterwards shuts down in reverse order:
 * monitor, tunnel, local server, connection. Each command's failure is printed without ending the
 * loop, while a failure during setup ends the process.
 */
package com.prirarix.mbs.example;

import com.prirarix.mbs.bridge.client.client.BridgeControllerClient;
import com.prirarix.mbs.bridge.client.event.ControllerListener;
import com.prirarix.mbs.bridge.core.dto.ApplyTunnelOutput;
import com.prirarix.mbs.bridge.core.dto.OpenTunnelInput;
import com.prirarix.mbs.bridge.core.dto.ProtocolEnum;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerInput;
import com.prirarix.mbs.bridge.core.dto.StartLocalServerOutput;
import com.prirarix.mbs.monitor.client.MonitorClient;
import com.prirarix.mbs.monitor.core.dto.CliUploadInput;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 控制端示例：登录桥接服务，为指定协议申请隧道、启动 agent 本地服务并打开隧道；
 * MONITOR 时再通过隧道登录 agent 的监控服务，从标准输入读取命令。
 * <p>
 * 参数：host port agentId validateCode protocol [serialPort baudRate]
 */
public class ControllerExample {

    /**
     * 各协议建议的 agent 本地端口
     */
    private static final Map<ProtocolEnum, Integer> SUGGESTED_PORTS = Map.of(ProtocolEnum.MONITOR, 25000,
            ProtocolEnum.SERIAL, 25001, ProtocolEnum.WDSP, 25002, ProtocolEnum.SHELL, 25003, ProtocolEnum.SFTP, 25004);

    /**
     * Every exception from setup or shutdown is handled here; failures inside the command loop are
     * caught there instead.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            // 登录或建立隧道失败：打印原因后结束，不等 netty 线程
            System.out.println("失败：" + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        // Five arguments are required; serialPort and baudRate are optional and only read when
        // both are given.
        if (args.length < 5) {
            System.out.println("参数：host port agentId validateCode SHELL|SFTP|SERIAL|WDSP|MONITOR [serialPort baudRate]");
            return;
        }
        // The controller name comes from a system property and defaults to "engineer"; it is also
        // used as the username for CLI uploads.
        String name = System.getProperty("controller.name", "engineer");
        // Upper-casing makes "shell" as valid as "SHELL"; a name that is not in ProtocolEnum
        // throws IllegalArgumentException, which main reports.
        ProtocolEnum protocol = ProtocolEnum.valueOf(args[4].toUpperCase());

        BridgeControllerClient client = new BridgeControllerClient(args[0], Integer.parseInt(args[1]), args[2], args[3]);
        // Every run gets a new random controller id.
        client.setControllerId(UUID.randomUUID().toString());
        client.setControllerName(name);
        client.setControllerListener(new ControllerListener() {
            @Override
            public void disconnected() {
                System.out.println("与桥接服务断开");
            }

            @Override
            public void agentOffline() {
                System.out.println("agent 已下线");
            }
        });
        // The listener is set before connect, so disconnect and agent-offline events from the
        // start are printed.
        client.connect();
        System.out.println("已登录 agent " + args[2]);

        // The tunnel is requested before the local server is started, and both are needed before
        // the tunnel can be opened.
        ApplyTunnelOutput tunnel = client.applyTunnel(protocol);
        StartLocalServerInput input = new StartLocalServerInput();
        input.setProtocol(protocol);
        // Looks up the suggested port for the chosen protocol in the fixed map.
        input.setSuggestedPort(SUGGESTED_PORTS.get(protocol));
        // The serial settings are only applied when both optional arguments are present.
        if (args.length >= 7) {
            input.setSerialPort(args[5]);
            input.setSerialBaudRate(Integer.parseInt(args[6]));
        }
        StartLocalServerOutput server = client.startLocalServer(input);
        // Counts whole 10-second periods since the epoch; for example, 25,000 ms gives 2. The
        // value is later used to build the monitor login.
        long time = System.currentTimeMillis() / 10000;

        OpenTunnelInput open = new OpenTunnelInput();
        open.setTunnelId(tunnel.getTunnelId());
        open.setTunnelServerHost(tunnel.getTunnelServerHost());
        open.setTunnelServerPort(tunnel.getTunnelServerPort());
        open.setTunnelServerToken(tunnel.getTunnelServerToken());
        open.setLocalServerHost(server.getHost());
        open.setLocalServerPort(server.getPort());
        // The tunnel is opened from the tunnel server to the local server's actual host and port.
        client.openTunnel(open);
        System.out.println("转发地址：" + tunnel.getTunnelServerHost() + ":" + tunnel.getForwardPort()
                + "，用户名：" + server.getUsername() + "，密码：" + server.getPassword());

        MonitorClient monitor = null;
        if (protocol == ProtocolEnum.MONITOR) {
            // The login is the time count as text, with the password as the HMAC of that text
            // keyed by itself.
            String username = String.valueOf(time);
            monitor = new MonitorClient(tunnel.getTunnelServerHost(), tunnel.getForwardPort(), username,
                    hmacSha1(username, username));
            // A call named pingTest is answered with its own parameters; any other call is printed
            // and answered with an empty string.
            monitor.setCallHandler((method, params) -> {
                if ("pingTest".equals(method)) {
                    return params;
                }
                System.out.println("收到调用：" + method + " " + params);
                return "";
            });
            monitor.connect();
            System.out.println("已登录监控服务，命令：cli <protocol> <host> <port> <text> | call <method> [params] | ping <host>");
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The line is split once, so the first word is the command and everything after it,
            // spaces included, stays in rest.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                // ping works for any protocol, since it goes through the bridge client and not the
                // monitor.
                if ("ping".equals(words[0])) {
                    client.pingTest(rest);
                    System.out.println(rest + " 可达");
                } else if (monitor != null && "call".equals(words[0])) {
                    String[] call = rest.split(" ", 2);
                    System.out.println("结果：" + monitor.call(call[0], call.length > 1 ? call[1] : ""));
                } else if (monitor != null && "cli".equals(words[0])) {
                    // The line is split into at most four parts, so the text in the last part may
                    // contain spaces.
                    String[] cli = rest.split(" ", 4);
                    CliUploadInput upload = new CliUploadInput();
                    upload.setUsername(name);
                    upload.setProtocol(cli[0]);
                    upload.setHost(cli[1]);
                    upload.setPort(Integer.parseInt(cli[2]));
                    // The two characters "\b" typed by the user become a real backspace, and a
                    // newline is added to finish the line.
                    upload.setData(cli[3].replace("\\b", "\b") + "\n");
                    upload.setTunnelId(tunnel.getTunnelId());
                    monitor.cliUpload(upload);
                } else if (!words[0].isEmpty()) {
                    System.out.println("无法识别的命令：" + line);
                }
            } catch (Exception e) {
                System.out.println("失败：" + e.getMessage());
            }
        }

        // The monitor is disconnected first, while the tunnel it uses is still open.
        if (monitor != null) {
            monitor.disconnect();
        }
        client.closeTunnel(tunnel.getTunnelId());
        client.stopLocalServer(protocol);
        client.disconnect();
        System.out.println("已关闭隧道并停止本地服务");
        // System.exit ends the process without waiting for threads that are still running.
        System.exit(0);
    }

    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of data, using the UTF-8 bytes of key as the secret.
     */
    private static String hmacSha1(String key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        // The 20-byte digest is written as 40 upper-case hex digits.
        return HexFormat.of().withUpperCase().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }
}
