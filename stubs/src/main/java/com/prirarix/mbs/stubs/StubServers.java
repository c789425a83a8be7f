package com.prirarix.mbs.stubs;

import com.prirarix.mbs.bridge.server.BridgeServer;
import com.prirarix.mbs.tunnel.server.TunnelServer;

/**
 * Starts the stand-ins for the cloud bridge, tunnel and statistics servers (none is in this repo) on
 * loopback. From a shell: {@code mvn -q -pl stubs exec:java [-Dexec.args="BRIDGE_PORT TUNNEL_PORT STAT_PORT"]},
 * defaults 8443, 8444 and 8088. In a test: {@code StubServers.start(0, 0, 0)} picks free ports, which
 * getBridgePort/getTunnelPort/getStatPort read back; clients connect to host "localhost".
 */
public class StubServers implements AutoCloseable {

    public static final int DEFAULT_BRIDGE_PORT = 8443;
    public static final int DEFAULT_TUNNEL_PORT = 8444;
    public static final int DEFAULT_STAT_PORT = 8088;

    private final TunnelServer tunnelServer = new TunnelServer();
    private final BridgeServer bridgeServer = new BridgeServer(tunnelServer);
    private final StatServer statServer = new StatServer();

    private StubServers() {
    }

    /**
     * 启动隧道服务、桥接服务与统计服务
     *
     * @param bridgePort 桥接服务端口，0 表示任选空闲端口
     * @param tunnelPort 隧道服务端口，0 表示任选空闲端口
     * @param statPort 统计服务端口，0 表示任选空闲端口
     */
    public static StubServers start(int bridgePort, int tunnelPort, int statPort) throws Exception {
        StubServers servers = new StubServers();
        servers.tunnelServer.start(tunnelPort);
        try {
            servers.bridgeServer.start(bridgePort);
            servers.statServer.start(statPort);
        } catch (Exception e) {
            servers.close();
            throw e;
        }
        return servers;
    }

    public int getBridgePort() {
        return bridgeServer.getPort();
    }

    public int getTunnelPort() {
        return tunnelServer.getPort();
    }

    public int getStatPort() {
        return statServer.getPort();
    }

    @Override
    public void close() {
        bridgeServer.stop();
        tunnelServer.stop();
        statServer.stop();
    }

    public static void main(String[] args) throws Exception {
        int bridgePort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_BRIDGE_PORT;
        int tunnelPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_TUNNEL_PORT;
        int statPort = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_STAT_PORT;
        StubServers servers = start(bridgePort, tunnelPort, statPort);
        Runtime.getRuntime().addShutdownHook(new Thread(servers::close));
        System.out.println("bridge server stand-in: localhost:" + servers.getBridgePort());
        System.out.println("tunnel server stand-in: localhost:" + servers.getTunnelPort());
        System.out.println("statistics server stand-in: http://localhost:" + servers.getStatPort());
        // 一直运行，直到进程被终止
        Thread.currentThread().join();
    }
}
