UPDATE remote_history SET remark = remark || '>1.0.2' WHERE id = 'upgrade';
UPDATE db_version SET version_id = '1.0.2', modified_date = LOCALTIMESTAMP WHERE module_id = 'app';
