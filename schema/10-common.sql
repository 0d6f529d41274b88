-- Tables of the shared packages (configuration framework, search rules, report history, exam brake).

-- One setting per type and key; configuration_item_value is the value of STATIC_LEVEL items.
CREATE TABLE IF NOT EXISTS configuration_item (
  configuration_item_id INT NOT NULL AUTO_INCREMENT,
  configuration_item_type VARCHAR(32) NOT NULL,
  configuration_item_key VARCHAR(255) NOT NULL,
  configuration_item_category VARCHAR(128),
  configuration_item_value TEXT,
  configuration_item_default_level VARCHAR(32),
  PRIMARY KEY (configuration_item_id),
  UNIQUE KEY uk_configuration_item (configuration_item_type, configuration_item_key)
) DEFAULT CHARSET=utf8;

-- The values of a setting per level (SITE_LEVEL, USER_LEVEL, TERMINAL_LEVEL) and owner.
CREATE TABLE IF NOT EXISTS configuration_item_value (
  configuration_item_value_id INT NOT NULL AUTO_INCREMENT,
  configuration_item_id INT NOT NULL,
  configuration_item_value MEDIUMTEXT,
  configuration_item_value_level VARCHAR(32),
  configuration_item_value_owner VARCHAR(64),
  PRIMARY KEY (configuration_item_value_id),
  KEY ix_configuration_item_value (configuration_item_id, configuration_item_value_level, configuration_item_value_owner)
) DEFAULT CHARSET=utf8;

-- Editing metadata of a setting; the type names its validator (CHAR, IP_PORT, TIME, TAG, XML, ...)
-- and the type values are the validator's parameter (for CHAR, the allowed values joined by ";").
CREATE TABLE IF NOT EXISTS ris_configuration_item (
  ris_configuration_item_id INT NOT NULL AUTO_INCREMENT,
  configuration_item_id INT NOT NULL,
  ris_configuration_item_description VARCHAR(255),
  ris_configuration_item_type VARCHAR(64),
  ris_configuration_item_type_values VARCHAR(1024),
  PRIMARY KEY (ris_configuration_item_id),
  KEY ix_ris_configuration_item (configuration_item_id)
) DEFAULT CHARSET=utf8;

-- Formatters that search rule conditions name (impl_class_name implements IValueFormatter).
CREATE TABLE IF NOT EXISTS value_formatter (
  formatter_id INT NOT NULL,
  formatter_name VARCHAR(64) NOT NULL,
  impl_class_name VARCHAR(255) NOT NULL,
  in_param_1 VARCHAR(255),
  in_param_2 VARCHAR(255),
  in_param_3 VARCHAR(255),
  in_param_4 VARCHAR(255),
  PRIMARY KEY (formatter_id)
) DEFAULT CHARSET=utf8;

-- Report content versions; ReportAction rows point at them through ReportHistoryID.
CREATE TABLE IF NOT EXISTS ReportHistory (
  ReportHistoryID INT NOT NULL AUTO_INCREMENT,
  ReportFinding MEDIUMTEXT,
  ReportDiagnosis MEDIUMTEXT,
  PRIMARY KEY (ReportHistoryID)
) DEFAULT CHARSET=utf8;

-- An exam is braked while BrakeUserName is not empty.
CREATE TABLE IF NOT EXISTS ExamInfoExtend (
  ExamID INT NOT NULL,
  BrakeUserName VARCHAR(64),
  BrakeDate VARCHAR(10),
  BrakeTime VARCHAR(8),
  PRIMARY KEY (ExamID)
) DEFAULT CHARSET=utf8;
