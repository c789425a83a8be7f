/*
 * Checks the schema upgrader. Scripts in /sql run in version order, starting from the version
 * stored in db_version and going up to the app version given to TestDatabase.join, as one unit.
 * update returns false and keeps nothing when a script, the version row or the commit fails.
 * remark reads the marker row the scripts write, so its value shows which scripts took effect.
 */
package com.prirarix.bridge.datasource.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.TestDatabase;
import com.prirarix.bridge.datasource.dao.DbVersionDao;
import com.prirarix.bridge.datasource.ext.MyBasicDataSource;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test scripts in /sql: 1.0.0-1.0.1 adds a row with remark "1.0.1", 1.0.1-1.0.2 appends ">1.0.2"
 * to it, 1.0.2-1.0.3 fails on its second statement; each sets db_version.
 */
class DbUpdateServiceTest {

    @TempDir
    Path folder;

    private MyBasicDataSource dataSource;

    @AfterEach
    void close() throws Exception {
        dataSource.close();
    }

    /**
     * ScalarHandler gives null when the row does not exist, which is how the tests detect that
     * every script was undone.
     */
    private String remark() throws Exception {
        return new QueryRunner(dataSource).query("select remark from remote_history where id = 'upgrade'", new ScalarHandler<String>());
    }

    @Test
    void runsTheScriptsUpToAppVersionInOrderThenNoneOnceEqual() throws Exception {
        dataSource = TestDatabase.join(folder, "1.0.2");
        DbUpdateService service = Injector.make(DbUpdateService.class);

        // Starting at 1.0.0, both scripts run in order, so the second appends to the row the first
        // one added.
        assertTrue(service.update());
        assertEquals("1.0.2", Injector.make(DbVersionDao.class).selectByPrimaryKey("app").getVersionId());
        assertEquals("1.0.1>1.0.2", remark());

        // A second call finds the stored version equal to the app version and runs nothing, yet
        // still reports success; the unchanged remark shows that no script ran again.
        assertTrue(service.update());
        assertEquals("1.0.1>1.0.2", remark());
    }

    @Test
    void aFailingScriptRollsBackAllScripts() throws Exception {
        dataSource = TestDatabase.join(folder, "1.0.3");

        // With target 1.0.3 the third script fails on its second statement. The version stays at
        // 1.0.0 and the row is absent, so the first two scripts were undone as well.
        assertFalse(Injector.make(DbUpdateService.class).update());
        assertEquals("1.0.0", Injector.make(DbVersionDao.class).selectByPrimaryKey("app").getVersionId());
        assertNull(remark());
    }

    @Test
    void aMissingVersionRowOrAFailedCommitIsAFailure() throws Exception {
        dataSource = TestDatabase.join(folder, "1.0.2");
        // With no app row in db_version there is no starting version, and update fails.
        new QueryRunner(dataSource).update("delete from db_version");
        assertFalse(Injector.make(DbUpdateService.class).update());

        dataSource.close();
        // A separate subfolder gives a new database, because the first one was just closed.
        dataSource = TestDatabase.join(folder.resolve("b"), "1.0.2");
        ClassLoader loader = getClass().getClassLoader();
        // every connection of this data source fails to commit
        Injector.put(DataSource.class, (DataSource) Proxy.newProxyInstance(loader, new Class<?>[] {DataSource.class},
                (source, getConnection, none) -> {
                    // The handler hands back a connection taken from the real data source, wrapped
                    // in a Connection proxy of its own.
                    Connection conn = dataSource.getConnection();
                    return Proxy.newProxyInstance(loader, new Class<?>[] {Connection.class}, (c, method, args) -> {
                        if (method.getName().equals("commit")) {
                            throw new SQLException("commit failed");
                        }
                        // Every Connection method except commit goes straight through to the real
                        // connection.
                        return method.invoke(conn, args);
                    });
                }));
        // The scripts run but the commit throws, so update fails. remark reads through the real
        // data source and finds no row.
        assertFalse(Injector.make(DbUpdateService.class).update());
        assertNull(remark());
    }
}
