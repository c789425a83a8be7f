/*
 * BasicDataSource subclass for H2 that loads the driver class when constructed, reports no parent
 * logger, and describes its pool state in toString.
 */
package com.prirarix.bridge.datasource.ext;

import java.sql.SQLFeatureNotSupportedException;

import org.apache.commons.dbcp.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyBasicDataSource extends BasicDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyBasicDataSource.class);

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    public MyBasicDataSource() {
        try {
            // A failure here is only logged, and construction still completes.
            Class.forName("org.h2.Driver");
        } catch (ClassNotFoundException exp) {
            LOGGER.error("", exp);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Active and idle counts are read at call time, so each call reflects the current pool.
        sb.append("连接池实例：" + super.toString() + "\n");
        sb.append("  活动的连接数：" + super.getNumActive() + "\n");
        sb.append("  空闲的连接数：" + super.getNumIdle() + "\n");
        return sb.toString();
    }

}
