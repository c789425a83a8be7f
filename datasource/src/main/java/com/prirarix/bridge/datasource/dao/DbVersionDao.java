/*
 * Reads and writes rows of the db_version table, keyed by module_id, through a Commons DbUtils
 * QueryRunner over an injected DataSource. Each method builds a fresh QueryRunner, so each
 * statement takes and returns its own pooled connection. No method throws: exceptions are logged
 * and become false, null or an empty list, and the write methods report true only when exactly one
 * row was affected.
 */
package com.prirarix.bridge.datasource.dao;

import com.prirarix.bridge.datasource.entity.DbVersion;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbVersionDao implements BaseDao<DbVersion, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DbVersion.class);

    /**
     * Must be injected before any method runs, because every QueryRunner here is built from it.
     */
    @Inject
    private DataSource datasource;

    @Override
    public boolean insert(DbVersion record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "insert into db_version(module_id,version_id,modified_date )" +
                "values(?, ?, ?)";

        try {
            Object[] params = {record.getModuleId(),
                    record.getVersionId(), record.getModifiedDate()};
            // A duplicate module_id or any other SQL error lands in the catch and gives false, as
            // does an update count other than one.
            return queryRunner.update(sql, params) == 1;
        } catch (Exception e) {
            LOGGER.error("inert DbVersion failed", e);
            return false;
        }
    }

    @Override
    public boolean deleteByPrimaryKey(String moduleId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "delete db_version where module_id=?";
        try {
            Object[] params = {moduleId};
            // Gives false, not an error, when no row has the given module_id.
            return queryRunner.update(sql, params) == 1;
        } catch (Exception e) {
            LOGGER.error("delete DbVersion failed", e);
            return false;
        }
    }

    @Override
    public boolean updateByPrimaryKey(DbVersion record) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "update db_version set version_id=?, modified_date=? WHERE module_id=?";
        try {
            // Order follows the placeholders: the two new values come first and the key comes last
            // for the WHERE clause.
            Object[] params = {record.getVersionId(), record.getModifiedDate(), record.getModuleId()};
            return queryRunner.update(sql, params) == 1;
        } catch (Exception e) {
            LOGGER.error("update DbVersion failed", e);
            return false;
        }
    }

    @Override
    public DbVersion selectByPrimaryKey(String moduleId) {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from db_version where module_id=?";
        // GenerousBeanProcessor maps underscored columns such as module_id onto properties such as
        // moduleId. BeanHandler yields null when no row matches, so callers cannot tell a missing
        // row from a failed query.
        BeanHandler<DbVersion> handler = new BeanHandler<DbVersion>(DbVersion.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        Object[] params = {moduleId};
        try {
            return queryRunner.query(sql, handler, params);
        } catch (Exception e) {
            LOGGER.error("select DbVersion failed", e);
            return null;
        }
    }

    @Override
    public List<DbVersion> selectAll() {
        QueryRunner queryRunner = new QueryRunner(datasource);
        String sql = "select * from db_version";
        BeanListHandler<DbVersion> handler = new BeanListHandler<>(DbVersion.class, new BasicRowProcessor(new GenerousBeanProcessor()));
        // Starts empty so a failed query returns an empty list rather than null.
        List<DbVersion> records = new ArrayList<>();
        try {
            records = queryRunner.query(sql, handler);
        } catch (Exception e) {
            LOGGER.error("select all DbVersion failed", e);
        }
        return records;
    }
}
