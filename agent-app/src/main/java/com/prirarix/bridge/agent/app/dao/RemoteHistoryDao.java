/*
 * Reads and writes the remote_history table with commons-dbutils over the injected DataSource,
 * which must be set before any call. Each method builds its own QueryRunner and catches every
 * exception, logging it and returning a fallback: false for writes, null for the single-row
 * lookup, an empty list for list queries. Rows become RemoteHistory beans through
 * GenerousBeanProcessor, which ignores underscores when matching column names, so log_name fills
 * logName. Writes count as successful only when exactly one row is affected.
 */
package com.prirarix.bridge.agent.app.dao;

import com.prirarix.bridge.agent.app.entity.RemoteHistory;
import com.prirarix.bridge.common.StringUtils;
import com.prirarix.bridge.datasource.dao.BaseDao;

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

public class RemoteHistoryDao implements BaseDao<RemoteHistory, String> {
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteHistoryDao.class);
	@Inject
	private DataSource dataSource;
	
	@Override
	public boolean insert(RemoteHistory remoteHistory) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql ="INSERT INTO remote_history (id, engineer, ip, protocol, log_name, created_date, modified_date, is_deleted, remark) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
		int i;
		try {
			// Parameter order must match the column list in the SQL above.
			Object[] params = {remoteHistory.getId(),remoteHistory.getEngineer(),remoteHistory.getIp()
					,remoteHistory.getProtocol(),remoteHistory.getLogName(),remoteHistory.getCreatedDate(),
					remoteHistory.getModifiedDate(),remoteHistory.getIsDeleted(),remoteHistory.getRemark()};
			i = queryRunner.update(sql,params);
			return i==1;
		}catch (Exception e) {
			LOGGER.error("insert remote_history failed", e);
		}	
		return false;
	}

	@Override
	public boolean deleteByPrimaryKey(String id) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql ="delete remote_history where id=?";
		int i;
		try {
			Object[] params = {id};
			i = queryRunner.update(sql,params);
			return i==1;
		}catch (Exception e) {
			LOGGER.error("delete remote_history failed", e);
		}
		return false;
	}

	@Override
	public boolean updateByPrimaryKey(RemoteHistory remoteHistory) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		// engineer and created_date are never changed here; id comes last because it binds the
		// WHERE placeholder.
		String sql ="UPDATE remote_history SET ip=?, protocol=?, log_name=?, modified_date=?, is_deleted=?, remark=? WHERE (id=?);";
		int i;
		try {
			Object[] params = {remoteHistory.getIp(),remoteHistory.getProtocol(),remoteHistory.getLogName(),
					remoteHistory.getModifiedDate(),remoteHistory.getIsDeleted(),remoteHistory.getRemark(),remoteHistory.getId()};
			i = queryRunner.update(sql,params);
			return i==1;
		}catch (Exception e) {
			LOGGER.error("update remote_history failed", e);
		}	
		return false;
	}

	@Override
	public RemoteHistory selectByPrimaryKey(String id) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql ="select * from remote_history where id=?";
		BeanHandler<RemoteHistory> handler = new BeanHandler<RemoteHistory>(RemoteHistory.class,
				new BasicRowProcessor(new GenerousBeanProcessor()));
		Object[] params = {id};
		try {
			return queryRunner.query(sql, handler,params);
		}catch (Exception e) {
			LOGGER.error("select remote_history failed", e);
		}
		return null;
	}
	

	/**
	 * Starts from "where 1=1" so each optional filter can append " and ..." with its own
	 * placeholder. For example, engineer "wang" and a blank date give "where 1=1  and engineer
	 * like ?" with params ["%wang%"]. Blank or null arguments add no filter, so both blank returns
	 * every row, newest first.
	 */
	public List<RemoteHistory> select(String engineer,String date) {
		String condition = "";
		List<Object> paramList = new ArrayList<>();
		if(StringUtils.isNotBlank(engineer)) {
			condition = condition + " and engineer like ?" ;
			paramList.add("%"+engineer+"%");
		}
		if(StringUtils.isNotBlank(date)) {
			// Compares only the day part of created_date, so date must be passed in yyyy-MM-dd
			// form to match.
			condition = condition + " and FORMATDATETIME(created_date,'yyyy-MM-dd')=?";
			paramList.add(date);
		}
		String sql ="select * from remote_history where 1=1 "+condition+" order by created_date desc";		
		Object[] params = paramList.toArray();
		return select(sql, params);
	}

	public List<RemoteHistory> selectWithOverdue() {
		// Keeps rows whose created_date is at least 90 days before now.
		String sql ="select * from remote_history where datediff(DAY,CREATED_DATE,Now()) >=90 order by created_date desc";
		
		Object[] params = {};
		return select(sql, params);
		
	}

	/**
	 * Shared by the filtered queries. If the query throws, the initial empty list is returned, not
	 * null.
	 */
	private List<RemoteHistory> select(String sql, Object[] params) {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(RemoteHistory.class,
				new BasicRowProcessor(new GenerousBeanProcessor()));
		List<RemoteHistory> remoteHistoryList = new ArrayList<>();
		try {
			remoteHistoryList = queryRunner.query(sql, handler,params);
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed", e);
		}
		return remoteHistoryList;
	}
	
	/**
	 * Same mapping and failure handling as the private select, with no conditions and no
	 * parameters.
	 */
	public  List<RemoteHistory> selectAll() {
		QueryRunner queryRunner = new QueryRunner(dataSource);
		String sql ="select * from remote_history order by created_date desc";
		BeanListHandler<RemoteHistory> handler = new BeanListHandler<RemoteHistory>(RemoteHistory.class,
				new BasicRowProcessor(new GenerousBeanProcessor()));
		List<RemoteHistory> remoteHistoryList = new ArrayList<>();
		try {
			remoteHistoryList = queryRunner.query(sql, handler);
		} catch (Exception e) {
			LOGGER.error("select all remote_history failed", e);
		}
		return remoteHistoryList;
	}

}
