/*
 * Upgrades the database from the version in db_version's "app" row to the injected application
 * version by running SQL scripts found under /sql on the classpath. update() picks scripts by the
 * from and to versions parsed from their names, sorts them, and runs them on one connection as a
 * single transaction, returning false if the app row is missing or any script fails.
 */
package com.prirarix.bridge.datasource.db;

import com.prirarix.bridge.datasource.bean.Version;
import com.prirarix.bridge.datasource.dao.DbVersionDao;
import com.prirarix.bridge.datasource.entity.DbVersion;
import com.prirarix.bridge.datasource.util.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUpdateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbUpdateService.class);

    @Inject
    private DbVersionDao dbVersionDao;

    @Inject
    private DataSource dataSource;

    @Inject
    private String appVersion;

    public boolean update() throws IOException, URISyntaxException {
        LOGGER.info("当前软件的版本是：" + appVersion);
        // selectByPrimaryKey returns null when db_version has no "app" row or the query fails.
        DbVersion record = dbVersionDao.selectByPrimaryKey("app");
        if (record == null) {
            LOGGER.error("数据库中没有app的版本记录，不升级数据库");
            return false;
        }
        String dbVersion = record.getVersionId();
        LOGGER.info("当前数据库版本是：" + dbVersion);

        // 获取 sql 目录下所有的 sql脚本的名称
        List<String> sqlList = ResourceUtils.findEntries("/sql", ".*\\.sql");
        if (sqlList == null) {
            LOGGER.info("没有需要更新的sql脚本,sql目录下没有.sql文件");
            return true;
        }
        List<String> sqlFiles = new ArrayList<>();
        Set<String> sqlFileSet = new HashSet<>();
        for (String sqlName : sqlList) {
            String path = "/sql/" + sqlName;
            String fromVersion = getFromVersion(path);
            String toVersion = getToVersion(path);
            // A script is kept when its from-version value is at least the database's and its
            // to-version value is at most the application's, both as computed by
            // Version.getVersionValue.
            if (Version.getVersionValue(fromVersion) >= Version.getVersionValue(dbVersion) &&
                    Version.getVersionValue(toVersion) <= Version.getVersionValue(appVersion)) {
                if (sqlFileSet.size() == 0) {
                    // The name is rebuilt from the parsed versions, so the later resource lookup
                    // only finds files actually named in the from-to.sql form.
                    sqlFiles.add(fromVersion + "-" + toVersion + ".sql");
                    sqlFileSet.add(fromVersion + "-" + toVersion + ".sql");
                } else {
                    if (!sqlFileSet.contains(fromVersion + "-" + toVersion + ".sql")) {
                        sqlFiles.add(fromVersion + "-" + toVersion + ".sql");
                        sqlFileSet.add(fromVersion + "-" + toVersion + ".sql");
                    }
                }
            }
        }
        if (sqlFiles.size() == 0) {
            LOGGER.info("数据库不需要升级");
            return true;
        }
        // Sorting by from-version applies scripts in upgrade order. The regex needs no /sql/
        // prefix, so bare names work, and scripts with equal from-versions keep their listing
        // order.
        List<String> sortedSqlFiles = sqlFiles.stream()
                .sorted(Comparator.comparingLong(
                        p -> Version.getVersionValue(getFromVersion(p))))
                .collect(Collectors.toList());
        LOGGER.info("数据库需要升级，脚本文件名为：\n\t" + sortedSqlFiles);

        LOGGER.info("开始升级数据库");
        Connection conn = null;
        try {
            conn = dataSource.getConnection();
            // Turning auto-commit off lets the statements of every script be committed together
            // after the last one.
            conn.setAutoCommit(false);
            for (String filename : sortedSqlFiles) {
                LOGGER.info("执行脚本：" + filename);
                // A missing resource gives a null stream, which makes the reader constructor
                // throw; that exception lands in the catch and the work is rolled back.
                InputStream inputStream = this.getClass().getResourceAsStream("/sql/" + filename);
                try (InputStreamReader reader = new InputStreamReader(inputStream)) {
                    RunScript.execute(conn, reader);
                }
            }
            conn.commit();
            DbUtils.closeQuietly(conn);
            LOGGER.info("升级数据库成功");
            return true;
        } catch (Exception exp) {
            // Also copes with a null connection when getConnection itself failed.
            DbUtils.rollbackAndCloseQuietly(conn);
            LOGGER.error("升级数据库失败", exp);
            return false;
        }
    }

    /**
     * For 1.0.0-1.1.0.sql the group captures 1.0.0; a name without an x.y.z-digits sequence gives
     * an empty string.
     */
    private String getFromVersion(String filename) {
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)-\\d+", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(filename);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    /**
     * For 1.0.0-1.1.0.sql the digit before the dash is consumed and the group captures 1.1.0; no
     * match gives an empty string.
     */
    private String getToVersion(String filename) {
        Pattern pattern = Pattern.compile("\\d+-(\\d+\\.\\d+\\.\\d+).sql", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(filename);
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }
}
