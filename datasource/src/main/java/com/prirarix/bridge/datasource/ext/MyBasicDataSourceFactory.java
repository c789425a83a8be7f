package com.prirarix.bridge.datasource.ext;

import java.util.Properties;

/**
 * Builds a {@link MyBasicDataSource} from the driverClassName, url, username and password
 * entries of jdbc.properties.
 */
public class MyBasicDataSourceFactory {

    public static MyBasicDataSource createDataSource(Properties properties) {
        MyBasicDataSource dataSource = new MyBasicDataSource();
        dataSource.setDriverClassName(properties.getProperty("driverClassName"));
        dataSource.setUrl(properties.getProperty("url"));
        dataSource.setUsername(properties.getProperty("username"));
        dataSource.setPassword(properties.getProperty("password"));
        return dataSource;
    }

}
