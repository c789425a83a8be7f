/*
 * Generic create, read, update and delete contract for one table, keyed by a primary key of type
 * KEY.
 */
package com.prirarix.bridge.datasource.dao;

import java.util.List;

public interface BaseDao<T, KEY> {

    boolean insert(T record);

    boolean deleteByPrimaryKey(KEY key);

    boolean updateByPrimaryKey(T record);

    T selectByPrimaryKey(KEY key);

    List<T> selectAll();

}
