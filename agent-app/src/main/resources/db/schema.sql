-- Schema of the agent's database, run on every connection (jdbc.properties INIT), so each statement
-- leaves an existing database as it is. The db_version row 'app' starts at 1.0.0; later versions are
-- reached by the /sql upgrade scripts.
CREATE TABLE IF NOT EXISTS db_version (
    module_id VARCHAR(64) NOT NULL PRIMARY KEY,
    version_id VARCHAR(32) NOT NULL,
    modified_date TIMESTAMP
);

INSERT INTO db_version (module_id, version_id, modified_date)
SELECT 'app', '1.0.0', LOCALTIMESTAMP FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM db_version WHERE module_id = 'app');

CREATE TABLE IF NOT EXISTS remote_history (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    engineer VARCHAR(255),
    ip VARCHAR(255),
    protocol VARCHAR(32),
    log_name VARCHAR(512),
    created_date TIMESTAMP,
    modified_date TIMESTAMP,
    is_deleted INT DEFAULT 0,
    remark VARCHAR(1024)
);
