/*
 * Tests the remote-history store against a fresh database built for each test in a temporary
 * folder. One test saves a connection through the service and finds it again by masked engineer
 * name and today's date. The other inserts rows of set ages and checks which rows the overdue
 * query returns. The before hook opens the database and builds the dao, and the after hook closes
 * the data source, so each test sees only its own rows.
 */
package com.prirarix.bridge.agent.app.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirarix.basalt.afterinject.injection.Injector;
import com.prirarix.bridge.agent.app.TestDatabase;
import com.prirarix.bridge.agent.app.bean.ConnectionBean;
import com.prirarix.bridge.agent.app.dao.RemoteHistoryDao;
import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.bridge.agent.app.util.lang.DesensitizationUtils;
import com.prirarix.bridge.datasource.ext.MyBasicDataSource;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemoteHistoryServiceTest {

    /**
     * JUnit gives every test method its own empty folder, so the database joined there starts
     * fresh each time.
     */
    @TempDir
    Path folder;

    private MyBasicDataSource dataSource;

    private RemoteHistoryDao dao;

    @BeforeEach
    void join() throws Exception {
        dataSource = TestDatabase.join(folder, "1.0.0");
        // The dao is built only after the database is joined, because the test queries the data
        // source opened in that folder.
        dao = Injector.make(RemoteHistoryDao.class);
    }

    @AfterEach
    void close() throws Exception {
        dataSource.close();
    }

    @Test
    void savedRecordIsFoundByTheTypedEngineerNameAndTodaysDate() {
        ConnectionBean connection = new ConnectionBean();
        connection.setUsername("张三丰");
        connection.setProtocol("CMD");
        connection.setHost("10.0.0.8");

        String logName = Injector.make(RemoteHistoryService.class).saveRemoteHistory(connection).getName();

        // The stored engineer is masked, so the query has to use the masked form: a
        // three-character name keeps its first and last characters with a star between them.
        List<RemoteHistory> found = dao.select(DesensitizationUtils.nameDesensitization("张三丰"), LocalDate.now().toString());
        assertEquals(1, found.size());
        assertEquals("张*丰", found.get(0).getEngineer());
        // The protocol is stored in lower case, so "CMD" is read back as "cmd".
        assertEquals("cmd", found.get(0).getProtocol());
        assertEquals(logName, found.get(0).getLogName());
        // A null name with yesterday's date returns nothing, which shows the date filter alone
        // excludes today's row.
        assertTrue(dao.select(null, LocalDate.now().minusDays(1).toString()).isEmpty());
    }

    @Test
    void overdueMeansNinetyOrMoreDaysOld() {
        // The ages straddle the 90-day border: 0 and 89 days must be left out, while 90 and 120
        // days must be returned.
        for (int days : new int[] {0, 89, 90, 120}) {
            RemoteHistory history = new RemoteHistory();
            history.setId("d" + days);
            history.setCreatedDate(Date.from(Instant.now().minus(Duration.ofDays(days))));
            assertTrue(dao.insert(history));
        }

        List<String> ids = dao.selectWithOverdue().stream().map(RemoteHistory::getId).collect(Collectors.toList());
        // Comparing whole lists also checks order, so d90 must come back before d120.
        assertEquals(List.of("d90", "d120"), ids);
    }
}
