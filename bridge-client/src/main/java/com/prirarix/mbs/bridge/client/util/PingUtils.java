package com.prirarix.mbs.bridge.client.util;

import java.io.IOException;
import java.net.InetAddress;

// ping工具
public class PingUtils {
    /**
     * 探测ip或域名是否能够连上
     * @param ipOrDomain ip或域名
     */
    public static void ping(String ipOrDomain) throws IOException {
        try {
            // 创建InetAddress对象
            InetAddress address = InetAddress.getByName(ipOrDomain);
            // If the host is reachable within 2 seconds
            if (address.isReachable(2000)) {
                return;
            } else {
                throw new IOException(ipOrDomain + "不可达");
            }
        } catch (Exception e) {
            // This also catches the unreachable IOException above, which keeps its message and
            // becomes the cause.
            throw new IOException(e.getMessage(), e);
        }
    }
}
