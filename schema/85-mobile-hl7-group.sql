-- Mobile front, HL7 patient feed (EMPI), group hospital and backup sessions, domain mapping.
-- Only the columns that this part's SQL uses. Shared tables (PatientInfo, grouphospital,
-- modalitydept, ModalityInfo, ProcedureStepInfo) are made IF NOT EXISTS and given their columns
-- with ADD COLUMN IF NOT EXISTS; the catalog part (30) owns the catalog tables, the data part (20)
-- PatientInfo/OrderInfo/ExamInfo.

-- Hospitals of the group (GroupHospitalDao).
CREATE TABLE IF NOT EXISTS grouphospital (
	grouphospital_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE grouphospital
	ADD COLUMN IF NOT EXISTS grouphospital_name VARCHAR(128),
	ADD COLUMN IF NOT EXISTS grouphospital_name_abbr VARCHAR(64),
	ADD COLUMN IF NOT EXISTS grouphospital_description VARCHAR(255),
	ADD COLUMN IF NOT EXISTS is_valid TINYINT(1) NOT NULL DEFAULT 1,
	ADD COLUMN IF NOT EXISTS grouphospital_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS cwip VARCHAR(64),
	ADD COLUMN IF NOT EXISTS cwusername VARCHAR(64),
	ADD COLUMN IF NOT EXISTS cwpassword VARCHAR(64),
	ADD COLUMN IF NOT EXISTS pacs_viewer VARCHAR(255);

-- The default hospital (the lowest id is the default one of the group).
INSERT IGNORE INTO grouphospital (grouphospital_id, grouphospital_name, grouphospital_name_abbr,
	grouphospital_description, is_valid, grouphospital_code)
	VALUES (1, 'Main Hospital', 'MAIN', 'Main hospital of the group', 1, 'H001');

-- Departments belong to a hospital (GET_GROUPHOSPITAL_BY_MODALITYDEPTID); patients too.
CREATE TABLE IF NOT EXISTS modalitydept (
	deptid INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE modalitydept
	ADD COLUMN IF NOT EXISTS deptname VARCHAR(64),
	ADD COLUMN IF NOT EXISTS grouphospital_id VARCHAR(16);

CREATE TABLE IF NOT EXISTS PatientInfo (
	PatientIntraID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE PatientInfo
	ADD COLUMN IF NOT EXISTS PatientID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PatientNameChinese VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PatientGender VARCHAR(16),
	ADD COLUMN IF NOT EXISTS PatientBirtday VARCHAR(10),
	ADD COLUMN IF NOT EXISTS PatientHospitalID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PatientIDChina VARCHAR(32),
	ADD COLUMN IF NOT EXISTS PatientStatus VARCHAR(16),
	ADD COLUMN IF NOT EXISTS grouphospital_id INT;

-- Backup servers of the hospitals (BackupServerDao); hospital_id is a grouphospital_id.
CREATE TABLE IF NOT EXISTS backup_server (
	backup_server_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	backup_server_name VARCHAR(128),
	backup_server_ip VARCHAR(64),
	hospital_id VARCHAR(16),
	KEY idx_backup_server_hospital (hospital_id)
) DEFAULT CHARSET=utf8;

-- Exams changed while a hospital ran on its backup server (BackupExamChangeRecordDAO);
-- event_type is an ExamChangeType name.
CREATE TABLE IF NOT EXISTS backup_exam_change_record (
	ExamID INT NOT NULL PRIMARY KEY,
	event_type VARCHAR(32) NOT NULL
) DEFAULT CHARSET=utf8;

-- Backup sessions and the data modified in them (BackupSessionDao, RecoverRecorder).
CREATE TABLE IF NOT EXISTS backup_session (
	backup_session_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	backup_start_time VARCHAR(32),
	backup_end_time VARCHAR(32),
	grouphospital_id VARCHAR(16)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS backup_session_modify_history (
	backup_session_modify_history_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientIntraID VARCHAR(16),
	OrderID VARCHAR(16),
	ExamID VARCHAR(16),
	grouphospital_id VARCHAR(16),
	modify_time DATETIME,
	backup_session_id INT NULL,
	KEY idx_bsmh_session (backup_session_id),
	KEY idx_bsmh_patient (PatientIntraID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS backup_session_modified_data (
	backup_session_modified_data_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	backup_session_modify_history_id INT NOT NULL,
	data_tag VARCHAR(64),
	data_value VARCHAR(1024),
	KEY idx_bsmd_history (backup_session_modify_history_id)
) DEFAULT CHARSET=utf8;

-- Patient ID domains and the hospitals using them (ImpDomainMappingConfig).
CREATE TABLE IF NOT EXISTS domain_config (
	domain_config_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	domain_id VARCHAR(64),
	domain_name VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS rel_grouphospital_domaincfg (
	grouphospital_id INT NOT NULL,
	domain_config_id INT NOT NULL,
	PRIMARY KEY (grouphospital_id, domain_config_id)
) DEFAULT CHARSET=utf8;

-- Catalog sync reads the active procedure steps of valid modalities (ImpDataSyncMgt).
CREATE TABLE IF NOT EXISTS ModalityInfo (
	ModalityID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ModalityInfo
	ADD COLUMN IF NOT EXISTS is_valid INT NOT NULL DEFAULT 1;

CREATE TABLE IF NOT EXISTS ProcedureStepInfo (
	ProcedureStepID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ProcedureStepInfo
	ADD COLUMN IF NOT EXISTS Status VARCHAR(16);

-- Patient merges of the ADT^A24 feed (ADTA24Handler -> OrderFacade.mergeOrders): one history row
-- per merge (MergeHistoryTM) and the exams of the moved orders under its id (MergeExamInfoTM).
CREATE TABLE IF NOT EXISTS MergeHistory (
	MergeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	MsPatientIntraID INT,
	MdPatientIntraID INT,
	MsPatientName VARCHAR(64),
	MdPatientName VARCHAR(64),
	UserID INT,
	MergeTime DATETIME,
	UserName VARCHAR(64)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS MergeExamInfo (
	MergeID INT NOT NULL,
	ExamID INT NOT NULL,
	OrderID INT,
	PRIMARY KEY (MergeID, ExamID)
) DEFAULT CHARSET=utf8;

-- The hospital ID that ADTA24Handler gives a PID2 patient it creates, taken from the PID patient
-- (t_tag: 40-registration.sql).
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0522', 'LO', 'PatientInfo', 'PatientHospitalID', 'VARCHAR(64)', 'Hospital ID of a patient created by the EMPI feed');

-- The patient status that EMPIServerMonitorThread clears (PatientInfoTM.updatePatient) once the
-- EMPI server has taken a temporary patient.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0251', 'CS', 'PatientInfo', 'PatientStatus', 'VARCHAR(16)', 'Patient status (temp until the EMPI has it)');
