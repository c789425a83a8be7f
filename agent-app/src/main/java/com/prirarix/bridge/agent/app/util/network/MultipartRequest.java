/*
 * Streams a multipart/form-data POST over HttpURLConnection, writing each field as soon as it is
 * added. Calls must go constructor, then any number of addFormField, then finish once; finish
 * closes the writer and disconnects, so the object cannot be reused.
 */
package com.prirarix.bridge.agent.app.util.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * multipart/form-data 的 POST 请求
 * <p>
 * The connection opens in the constructor; each addFormField writes one part, and finish ends the
 * body, sends it and returns the response lines.
 */
public class MultipartRequest {

    private static final String LINE_FEED = "\r\n";

    private static final int CONNECT_TIMEOUT = 5000;

    private static final int READ_TIMEOUT = 10000;

    private final String boundary;

    private final String charset;

    private final HttpURLConnection connection;

    private final PrintWriter writer;

    public MultipartRequest(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        // Four dashes followed by a random UUID with its dashes removed, so the boundary is very
        // unlikely to appear inside a field value.
        this.boundary = "----" + UUID.randomUUID().toString().replace("-", "");

        URL url = new URL(requestUrl);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Getting the output stream starts the connection, so the timeouts, method and headers
        // must all be set before this line.
        OutputStream outputStream = connection.getOutputStream();
        // Autoflush only reacts to println, printf and format, not append, which is why
        // addFormField flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * 添加表单字段
     */
    public void addFormField(String name, String value) {
        // Each part is a boundary line, two header lines, a blank line and then the value; for
        // name user and value a the part ends with the line a.
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        // A null value is written as the text null, as Writer.append does.
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * 完成请求，返回响应内容
     *
     * @throws IOException when the server answers with a status other than 2xx
     */
    public List<String> finish() throws IOException {
        // The closing delimiter is the boundary with two dashes on each side, which marks the end
        // of the body.
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        // Closing the writer also closes the request stream, so the body is complete before the
        // response is read.
        writer.close();

        List<String> response = new ArrayList<>();
        try {
            // Sends the request if it has not been sent yet and waits for the status, bounded by
            // the read timeout.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("服务器返回状态码：" + status);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
            }
        } finally {
            // Runs on success and on failure, so the connection is released even when the status
            // check throws.
            connection.disconnect();
        }
        return response;
    }
}
