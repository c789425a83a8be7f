/*
 * Formats the current local time as text and reads a clock time from the Date header of an HTTP
 * response. Two URLs are tried in turn, and the local clock is the fallback, so callers always get
 * a Date. The main method prints that time in milliseconds.
 */
package com.prirarix.bridge.agent.app.util.lang;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取格式化日期
 *
 */
public class DateUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DateUtils.class);

    /**
     * Date to string
     * 
     * @return
     */
    public static String getFormatDate() {
        // Uses the default time zone, a 24-hour clock, zero-padded fields and whole seconds.
        return DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Each IOException, including a malformed URL, is logged and the next source is tried, so this
     * overload never throws and never returns null.
     */
    public static Date getServerTime() {
        try {
            return getServerTime("http://www.ntsc.ac.cn");
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        try {
            return getServerTime("http://service.example");
        } catch (IOException e) {
            LOGGER.error("", e);
        }

        return new Date();
    }

    public static Date getServerTime(String webUrl) throws IOException {
        try {
            URL url = new URL(webUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            // getDate gives the Date header in epoch milliseconds, or 0 when the header is absent,
            // which yields the epoch rather than an exception.
            return new Date(conn.getDate());
        } catch (Exception e) {
            throw e;
        }
    }

    public static void main(String[] args) {

        long time = getServerTime().getTime();
        System.out.println(time);
    }
}
