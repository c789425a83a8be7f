/*
 * Builds the server TLS context once from the certificate and key on the classpath and returns
 * that same instance afterwards; BridgeServer makes one handler per connection from it.
 */
package com.prirarix.mbs.monitor.server.util;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.InputStream;

import javax.net.ssl.SSLException;

public class SslUtils {

    private static SslContext serverSslContext;

    /**
     * 服务端SSL上下文，证书与私钥（PKCS#8）随包发布在 /ssl 下
     */
    public static synchronized SslContext getServerSslContext() throws SSLException {
        if (serverSslContext == null) {
            InputStream cert = SslUtils.class.getResourceAsStream("/ssl/server.crt");
            InputStream key = SslUtils.class.getResourceAsStream("/ssl/server.key");
            // The field is assigned only after build succeeds, so a failed build is retried on the
            // next call.
            serverSslContext = SslContextBuilder.forServer(cert, key).build();
        }
        return serverSslContext;
    }

}
