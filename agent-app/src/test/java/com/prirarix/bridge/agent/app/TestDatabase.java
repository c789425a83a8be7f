/*
 * Loads the app's jdbc.properties from the classpath, moves its database URL into the given
 * folder, builds a data source from it and registers that with a freshly cleared Injector along
 * with an appVersion setting. The caller gets the data source back.
 */
package com.prirarix.bridge.agent.app;

import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.datasource.ext.MyBasicDataSource;
import com.prirarix.bridge.datasource.ext.MyBasicDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * The app's jdbc.properties and schema on a database in a test folder, joined to the Injector as
 * AgentApp does.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static MyBasicDataSource join(Path folder, String appVersion) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = TestDatabase.class.getResourceAsStream("/jdbc.properties")) {
            properties.load(in);
        }
        // The replace only takes effect when the URL contains ./workspace/db/bridge; for a folder
        // /tmp/t that part becomes /tmp/t/bridge.
        String url = properties.getProperty("url").replace("./workspace/db/bridge", folder.resolve("bridge").toString());
        properties.setProperty("url", url);
        MyBasicDataSource dataSource = MyBasicDataSourceFactory.createDataSource(properties);

        // Clearing first drops bindings an earlier test left.
        Injector.clearAll();
        // The configuration source answers only appVersion.
        Injector.setConfigurationSource(Map.of("appVersion", appVersion)::get);
        Injector.put(DataSource.class, dataSource);
        return dataSource;
    }
}
