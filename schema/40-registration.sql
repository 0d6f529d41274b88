-- Registration part (patients, orders, exams, modality worklist, schedule groups).
-- Global properties that Server.main and ClientInitiateInfo.getGlobalProperty read through
-- ConfigUtil (configuration tables of 10-common.sql, site level). The values keep every optional
-- integration off. ServerType is not here: ConfigUtil reads it from
-- $HOME/rispacsconf/globe.properties (see config/rispacsconf/globe.properties).
-- backendPACS is seeded by 30-catalog.sql ('EA'); INSERT IGNORE leaves that row as it is.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'language', 'SERVER_CATEGORY', 'zh', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'country', 'SERVER_CATEGORY', 'CN', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithPS', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithPC', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IsFullTextSearchEnabled', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'backendPACS', 'SERVER_CATEGORY', 'ENM', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'isNeedClearTrash', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'MonitorThread.Open', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'XDSSource', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithEMPI', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithAWServer', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('language', 'country', 'IntegratedWithPS', 'IntegratedWithPC',
			'IsFullTextSearchEnabled', 'backendPACS', 'isNeedClearTrash', 'MonitorThread.Open', 'XDSSource',
			'IntegratedWithEMPI', 'IntegratedWithAWServer')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- Schedule groups of a department, their time periods, the rules that sort exams into
-- counters, and the maximum count per modality, rule and period (schedulemanagment.dao).
CREATE TABLE IF NOT EXISTS schedule_group (
  group_id INT NOT NULL AUTO_INCREMENT,
  group_name VARCHAR(128),
  dept_id INT,
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (group_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS schedule_group_period (
  period_id INT NOT NULL AUTO_INCREMENT,
  schedule_group_id INT NOT NULL,
  period_start_time VARCHAR(8),
  period_end_time VARCHAR(8),
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (period_id),
  KEY ix_schedule_group_period (schedule_group_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS schedule_group_rule (
  rule_id INT NOT NULL AUTO_INCREMENT,
  rule_name VARCHAR(128),
  rule_prior INT,
  rule_counter_type VARCHAR(32),
  show_rule_name INT NOT NULL DEFAULT 1,
  is_valid INT NOT NULL DEFAULT 1,
  PRIMARY KEY (rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS schedule_group_rule_item (
  rule_item_id INT NOT NULL AUTO_INCREMENT,
  rule_id INT NOT NULL,
  condition_tag VARCHAR(32),
  condition_value VARCHAR(255),
  operator VARCHAR(16),
  PRIMARY KEY (rule_item_id),
  KEY ix_schedule_group_rule_item (rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS schedule_modality_config (
  config_id INT NOT NULL AUTO_INCREMENT,
  rule_id INT NOT NULL,
  period_id INT NOT NULL,
  modality_id INT NOT NULL,
  schedule_max_count INT NOT NULL DEFAULT 0,
  PRIMARY KEY (config_id),
  KEY ix_schedule_modality_config (period_id, rule_id, modality_id)
) DEFAULT CHARSET=utf8;
