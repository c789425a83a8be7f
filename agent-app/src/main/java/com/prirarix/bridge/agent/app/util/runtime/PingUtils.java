/*
 * Probes remote hosts and summarises system ping output. pingReachable and trySocketConnect probe
 * directly from Java with fixed timeouts. ping and pingKeep start a ping process, decode its
 * output as GBK and pass each line to a consumer. pingKeep also buffers the forwarded lines and
 * ends by sending pingParse's summary of them to the same consumer. The patterns expect the
 * Chinese-language Windows ping format.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import com.prirarix.bridge.common.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PingUtils {
    private final static Logger LOGGER = LoggerFactory.getLogger(PingUtils.class);
    /**
     * Captures the target host from the header line: the text between "正在 Ping " and the next
     * space.
     */
    private static final Pattern FIRST_LINE_PATTERN = Pattern.compile("正在 +Ping +(.*?) +");
    /**
     * Groups: 1 is the byte count, 2 is the character after 时间 ('=' or '<'), 3 is milliseconds and
     * 4 is TTL.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile(".*?=(\\d+) *时间(\\S)(\\d+)ms *TTL\\S(\\d+)");
    /**
     * Loss percentage meaning every request was lost; pingParse then omits the timing section.
     */
    private static final int LOST_RATE = 100;


    /**
     * @Description: ping 检测远程IP是否可达
     */
    public static boolean pingReachable(String ipAddress) {
        //超时
        int timeout = 3000;
        //是否可达
        boolean status = false;
        try {
            // Returns false both when there is no answer within 3000 ms and when the lookup or
            // probe throws an IOException, which is only logged.
            status = InetAddress.getByName(ipAddress).isReachable(timeout);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
        return status;
    }


    /**
     * @Description: 依次打印ping过程中一系列的输出信息
     */
    public static void ping(String ipAddress, Consumer<String> consumer) throws Exception {
        Process pro = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buf = null;
        try {
            String[] cmdStr = {"ping", ipAddress};
            ProcessBuilder pb = new ProcessBuilder(cmdStr);
            pb.redirectErrorStream(true);
            pro = pb.start();
            inputStreamReader = new InputStreamReader(pro.getInputStream(), Charset.forName("GBK"));
            buf = new BufferedReader(inputStreamReader);
            String line;
            // Reads until the process closes its output. readLine strips line endings, so each
            // line is re-terminated for the consumer.
            while ((line = buf.readLine()) != null) {
                consumer.accept(line + "\n");
            }
        } finally {
            if (pro != null) {
                buf.close();
                inputStreamReader.close();
                pro.destroy();
            }
        }
    }

    /**
     * @Description: 持续ping直到条件满足，依次输出信息，最后输出统计结果
     */
    public static void pingKeep(String ipAddress, Consumer<String> consumer, Function<Object,Boolean> condition) throws Exception {
        Process pro = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader buf = null;
        StringBuilder sb = new StringBuilder();
        try {
            String[] cmdStr = {"ping", "-t", ipAddress};
            ProcessBuilder pb = new ProcessBuilder(cmdStr);
            pb.redirectErrorStream(true);
            pro = pb.start();
            inputStreamReader = new InputStreamReader(pro.getInputStream(), Charset.forName("GBK"));
            buf = new BufferedReader(inputStreamReader);
            String line;
            while ((line = buf.readLine()) != null) {
                // The condition is tested only when a new line arrives, and it is given null. The
                // line read at that moment is neither forwarded nor counted.
                if (condition.apply(null)) {
                    break;
                }
                consumer.accept(line + "\n");
                sb.append(line + "\n");
            }
            // The summary is computed from the forwarded lines, because ping with -t never prints
            // its own statistics before being stopped.
            String parseResult = pingParse(sb.toString());
            consumer.accept(parseResult);
        } finally {
            if (pro != null) {
                buf.close();
                inputStreamReader.close();
                pro.destroy();
            }
        }
    }

    /**
     * @Description: 解析ping的结果
     */
    public static String pingParse(String text) {
        int sendCount = 0;
        int receiveCount = 0;
        int lostCount = 0;
        int lostRate = 0;
        int minTime = -1;
        int maxTime = 0;
        int avgTime = 0;
        int totalTime = 0;
        String ip = "";
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                continue;
            }

            Matcher titleMatcher = FIRST_LINE_PATTERN.matcher(line);
            if (titleMatcher.find()) {
                // 匹配到标题行，解析IP
                ip = titleMatcher.group(1);
                continue;
            }
            // Every non-blank line other than the header counts as one request, and a line that
            // fails LINE_PATTERN counts as lost.
            sendCount++;
            Matcher matcher = LINE_PATTERN.matcher(line);
            // 请求超时的行
            if (!matcher.find()) {
                lostCount++;
                continue;
            }
            receiveCount++;
            // A reply with 时间<1ms sets the minimum to 0 and adds nothing to the total or maximum.
            // A reply with 时间=12ms updates the minimum, maximum and total with 12.
            String operator = matcher.group(2);
            if ("<".equals(operator)) {
                minTime = 0;
            } else {
                int time = Integer.parseInt(matcher.group(3));
                if (minTime == -1) {
                    minTime = time;
                } else if (time < minTime) {
                    minTime = time;
                }

                if (time > maxTime) {
                    maxTime = time;
                }
                totalTime += time;
            }
        }
        // The cast truncates: 3 sent and 1 received gives 66.67, reported as 66. With no counted
        // lines, 0/0 is NaN in double arithmetic and the cast yields 0.
        lostRate = (int) (((double) (sendCount - receiveCount) / sendCount) * 100);
        String result = MessageFormat.format("\n{0} 的 Ping 统计信息:\n    数据包: 已发送 = {1}，已接收 = {2}，丢失 = {3} ({4}% 丢失)，\n", ip, sendCount, receiveCount, lostCount, lostRate);

        // 不能全部丢失，页面中不显示时间；没有收到响应时防止除以0
        if (lostRate != LOST_RATE && receiveCount > 0) {
            // Divides by all replies, including <1ms ones that added 0, so replies of 10ms and
            // <1ms average to 5.
            avgTime = totalTime / receiveCount;
            String timeResult = MessageFormat.format("往返行程的估计时间(以毫秒为单位):\n    最短 = {0}ms，最长 = {1}ms，平均 = {2}ms\n", minTime, maxTime, avgTime);
            result += timeResult;
        }

        return result;
    }

    /**
     * ping tcp 远端
     */
    public static void trySocketConnect(String host, int port) throws IOException {
        // Returns normally when a TCP connection opens within 2000 ms; refusal, timeout or lookup
        // failure surface as IOException.
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 2000);
            socket.close();
        } catch (IOException e) {
            throw e;
        }
    }

    public static void main(String[] args) throws Exception {
        String ipAddress = "127.0.0.1";
        // A bare address does not match the header pattern, so it counts as one sent and lost
        // request: 100% loss, an empty host and no timing section.
        System.out.println(pingParse("127.0.0.1"));

    }

}
