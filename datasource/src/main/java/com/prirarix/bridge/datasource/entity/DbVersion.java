/*
 * A plain bean for one db_version row: a module's id, its schema version string and when that row
 * was last changed.
 */
package com.prirarix.bridge.datasource.entity;

import java.util.Date;

/**
 * A row of db_version: the schema version of one module.
 */
public class DbVersion {

    /**
     * The key of the row; the upgrader tests look up the "app" row.
     */
    private String moduleId;

    /**
     * A dotted version string such as "1.0.2".
     */
    private String versionId;

    /**
     * When this module's version was last written.
     */
    private Date modifiedDate;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @Override
    public String toString() {
        return "DbVersion{moduleId=" + moduleId + ", versionId=" + versionId + ", modifiedDate=" + modifiedDate + "}";
    }
}
