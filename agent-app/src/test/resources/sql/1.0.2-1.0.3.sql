UPDATE db_version SET version_id = '1.0.3', modified_date = LOCALTIMESTAMP WHERE module_id = 'app';
INSERT INTO missing_table (id) VALUES ('fails');
