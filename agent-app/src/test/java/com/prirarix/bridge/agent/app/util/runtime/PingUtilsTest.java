/*
 * Feeds Chinese-language Windows ping output to pingParse and checks the summary it builds: sent,
 * received and lost counts with a loss percentage, plus round-trip minimum, maximum and average
 * only when at least one reply came back.
 */
package com.prirarix.bridge.agent.app.util.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PingUtilsTest {

    private static final String TITLE = "正在 Ping 10.0.0.1 具有 32 字节的数据:\n";

    private static final String TIMEOUT = "请求超时。\n";

    @Test
    void repliesGiveCountsAndTimesWithLessThanOneMsAsZero() {
        // Four requests: replies of under 1ms, 5ms and 2ms, plus one timeout. The blank line is
        // not counted as a request.
        String output = TITLE
                + "来自 10.0.0.1 的回复: 字节=32 时间<1ms TTL=64\n"
                + "\n"
                + "来自 10.0.0.1 的回复: 字节=32 时间=5ms TTL=64\n"
                + TIMEOUT
                + "来自 10.0.0.1 的回复: 字节=32 时间=2ms TTL=64\n";
        // 1 lost out of 4 is 25%. "<1ms" counts as 0, so the minimum is 0, the maximum is 5, and
        // the average (0+5+2)/3 truncates to 2.
        assertEquals("\n10.0.0.1 的 Ping 统计信息:\n    数据包: 已发送 = 4，已接收 = 3，丢失 = 1 (25% 丢失)，\n"
                + "往返行程的估计时间(以毫秒为单位):\n    最短 = 0ms，最长 = 5ms，平均 = 2ms\n", PingUtils.pingParse(output));
    }

    @Test
    void allLostGivesNoTimes() {
        // With no replies the round-trip lines are left out entirely.
        assertEquals("\n10.0.0.1 的 Ping 统计信息:\n    数据包: 已发送 = 2，已接收 = 0，丢失 = 2 (100% 丢失)，\n",
                PingUtils.pingParse(TITLE + TIMEOUT + TIMEOUT));
    }
}
