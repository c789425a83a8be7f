/*
 * Lazily builds one shared DataSource from the classpath resource /jdbc.properties through
 * MyBasicDataSourceFactory and caches it in a static field, so later calls return the same pool.
 * If loading or creation throws, the error is logged, null is returned and the cache stays empty,
 * so the next call tries again.
 */
package com.prirarix.bridge.datasource;

import com.prirarix.bridge.datasource.ext.MyBasicDataSourceFactory;

import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceServiceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceServiceFactory.class);

    /**
     * Cache, filled only after a creation succeeds.
     */
    private static DataSource dataSource = null;

    /**
     * 数据服务工厂方法
     *
     * @return 数据服务
     */
    public static DataSource getDataSource() {
        if (dataSource != null) {
            return dataSource;
        } else {
            Properties properties = new Properties();
            try (InputStream in = DatasourceServiceFactory.class.getResourceAsStream("/jdbc.properties")) {
                properties.load(in);
                DataSource dataSource = MyBasicDataSourceFactory.createDataSource(properties);
                DatasourceServiceFactory.dataSource = dataSource;
                System.out.println(dataSource);
                return dataSource;
            } catch (Exception exp) {
                System.out.println("datasource service factory registered unsuccessfully");
                LOGGER.error("数据服务工程注册不成功", exp);
                return null;
            }
        }
    }

}
