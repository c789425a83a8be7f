package com.prirarix.mbs.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the usage statistics server behind the agent's appBaseUrl, which is not in this repo.
 * It takes StatService's uploads only: a POST to /anno/api/pctool/monStat/uploadFuncData whose
 * multipart form field funcStatData holds one record as JSON. It answers 200 and prints the record's
 * statId, statName, appId and machineUuid; nothing is kept.
 */
public class StatServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatServer.class);

    static final String UPLOAD_PATH = "/anno/api/pctool/monStat/uploadFuncData";

    private HttpServer server;

    /**
     * 在回环地址上启动
     *
     * @param port 端口，0 表示任选空闲端口
     * @return 实际监听的端口
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(UPLOAD_PATH, this::upload);
        server.start();
        LOGGER.info("统计服务已启动，端口：{}", getPort());
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String field = formField(body, "funcStatData");
            if (!"POST".equals(exchange.getRequestMethod()) || field == null) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            JsonObject record = JsonParser.parseString(field).getAsJsonObject();
            System.out.println("统计记录：statId=" + text(record, "statId") + " statName=" + text(record, "statName")
                    + " appId=" + text(record, "appId") + " machineUuid=" + text(record, "machineUuid"));
            exchange.sendResponseHeaders(200, -1);
        }
    }

    /**
     * multipart/form-data 中名为 name 的字段值，没有则为 null
     */
    private static String formField(String body, String name) {
        int header = body.indexOf("name=\"" + name + "\"");
        int start = header < 0 ? -1 : body.indexOf("\r\n\r\n", header);
        int end = start < 0 ? -1 : body.indexOf("\r\n--", start + 4);
        return end < 0 ? null : body.substring(start + 4, end);
    }

    private static String text(JsonObject record, String name) {
        return record.has(name) && !record.get(name).isJsonNull() ? record.get(name).getAsString() : null;
    }
}
