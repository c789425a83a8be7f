INSERT INTO remote_history (id, engineer, remark) VALUES ('upgrade', 'sql', '1.0.1');
UPDATE db_version SET version_id = '1.0.1', modified_date = LOCALTIMESTAMP WHERE module_id = 'app';
