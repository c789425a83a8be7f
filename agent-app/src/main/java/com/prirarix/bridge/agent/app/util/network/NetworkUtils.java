/*
 * Caches whether a fixed host answers a reachability probe. A task scheduled at class load
 * refreshes the cache every second after a two-second delay. Each change of the flag is pushed to
 * the NetworkObservable observers.
 */
package com.prirarix.bridge.agent.app.util.network;

import com.prirarix.bridge.agent.app.util.concurrent.ThreadUtils;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

public class NetworkUtils {

    private static final String SERVER_URL = "service.example";

    /**
     * volatile lets getNetworkState see updates from the scheduled thread without locking. It
     * starts false, so the first successful probe triggers a notification.
     */
    private static volatile boolean networkState = false;

    /**
     * 每秒修改网络可用状态
     */
    static {
        ThreadUtils.scheduleAtFixedRate(() -> {
            checkNetwork();
        }, 2, 1, TimeUnit.SECONDS);
    }

    /**
     * 根据网络连接情况返回true或false
     */
    public static synchronized boolean checkNetwork() {
        boolean status = false;
        try {
            // Waits at most 500 ms. Any exception, such as an unresolved host, leaves status
            // false, and the finally block still records and announces that change.
            boolean isReachable = InetAddress.getByName(SERVER_URL).isReachable(500);
            if (isReachable) {
                status = true;
            }
        } catch (Exception e) {
            return status;
        } finally {
            if (networkState != status) {
                networkState = status;
                // 修改操作成功后，通知观察者
                NetworkObservable.getInstance().notifyObservers(networkState);
            }
        }
        return status;
    }

    public static boolean getNetworkState() {
        return networkState;
    }
}
