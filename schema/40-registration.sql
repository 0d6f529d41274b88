-- Registration part (patients, orders, exams, modality worklist, schedule groups).
-- Global properties that Server.main and ClientInitiateInfo.getGlobalProperty read through
-- ConfigUtil (configuration tables of 10-common.sql, site level). The values keep every optional
-- integration off. ServerType is not here: ConfigUtil reads it from
-- $HOME/rispacsconf/globe.properties (see config/rispacsconf/globe.properties).
-- backendPACS is seeded by 30-catalog.sql ('EA': no PACS needed; CPACS21 or GEMINI start the ENM server).
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'language', 'SERVER_CATEGORY', 'zh', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'country', 'SERVER_CATEGORY', 'CN', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithPS', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IntegratedWithPC', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IsFullTextSearchEnabled', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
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

-- The tag table: which column of which table each RIS tag stands for. A tag is written
-- "abbr:group,element" (TableMap gives the abbreviations, e.g. "e:WAIT,0004" is ExamInfo.ExamID);
-- a row holds the part after the colon in upper case, the table and the column. The registration
-- and search SQL builds its column lists from these rows (AllTableFieldInfo/FieldTagInfo), and
-- ClientInitiateInfo serves them to the clients.
CREATE TABLE IF NOT EXISTS t_tag (
  tag VARCHAR(32) NOT NULL,
  dcmtype VARCHAR(8),
  tablename VARCHAR(64) NOT NULL,
  feildname VARCHAR(64),
  feildtype VARCHAR(32),
  description VARCHAR(255),
  UNIQUE KEY ux_t_tag (tablename, tag)
) DEFAULT CHARSET=utf8;

INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0128', 'IS', 'PatientInfo', 'PatientIntraID', 'INT', 'Patient intra ID'),
	('0010,0020', 'LO', 'PatientInfo', 'PatientID', 'VARCHAR(64)', 'Patient ID'),
	('0010,0010', 'PN', 'PatientInfo', 'PatientNameChinese', 'VARCHAR(64)', 'Patient name'),
	('WAIT,0113', 'PN', 'PatientInfo', 'PatientNameEnglish', 'VARCHAR(64)', 'Patient name in Latin letters'),
	('0010,0040', 'CS', 'PatientInfo', 'PatientGender', 'VARCHAR(16)', 'Patient gender'),
	('0010,0030', 'DA', 'PatientInfo', 'PatientBirtday', 'VARCHAR(10)', 'Patient birth date'),
	('0010,1040', 'LO', 'PatientInfo', 'PatientHomeAddress', 'VARCHAR(255)', 'Patient address'),
	('0010,2154', 'SH', 'PatientInfo', 'PatientTel', 'VARCHAR(32)', 'Patient telephone'),
	('0010,2000', 'LO', 'PatientInfo', 'PatientMedialAlert', 'VARCHAR(255)', 'Medical alerts'),
	('WAIT,0203', 'IS', 'OrderInfo', 'OrderID', 'INT', 'Order ID'),
	('WAIT,0204', 'IS', 'OrderInfo', 'PatientIntraID', 'INT', 'Patient intra ID of the order'),
	('WAIT,0348', 'AS', 'OrderInfo', 'PatientExamAge', 'VARCHAR(16)', 'Patient age at the exam'),
	('WAIT,0266', 'LO', 'OrderInfo', 'OrderHISID', 'VARCHAR(64)', 'Order ID in the HIS'),
	('WAIT,0582', 'IS', 'OrderInfo', 'hospital_id', 'INT', 'Hospital of the order'),
	('WAIT,0205', 'LO', 'OrderInfo', 'imagepath', 'VARCHAR(255)', 'Folder of the order''s scanned images'),
	('WAIT,0004', 'IS', 'ExamInfo', 'ExamID', 'INT', 'Exam ID'),
	('WAIT,0110', 'IS', 'ExamInfo', 'OrderID', 'INT', 'Order ID of the exam'),
	('WAIT,0014', 'CS', 'ExamInfo', 'ExamSatus', 'VARCHAR(4)', 'Exam status'),
	('WAIT,0018', 'IS', 'ExamInfo', 'ModalityID', 'INT', 'Modality ID'),
	('WAIT,0072', 'IS', 'ExamInfo', 'ProcedureStepID', 'INT', 'Procedure step ID'),
	('WAIT,0043', 'LO', 'ExamInfo', 'PreExamDepartment', 'VARCHAR(64)', 'Department'),
	('WAIT,0046', 'LO', 'ExamInfo', 'PreExamFrom', 'VARCHAR(64)', 'Where the patient comes from'),
	('WAIT,0581', 'IS', 'ExamInfo', 'hospital_id', 'INT', 'Hospital of the exam'),
	('WAIT,0267', 'LO', 'ExamInfo', 'ExamItemHISID', 'VARCHAR(64)', 'Exam ID in the HIS'),
	('WAIT,0005', 'UI', 'ExamInfo', 'StudyInstanceUID', 'VARCHAR(64)', 'Instance UID given at registration'),
	('0020,000D', 'UI', 'ExamInfo', 'StudyInstanceUID', 'VARCHAR(64)', 'Study instance UID'),
	('0008,0050', 'SH', 'ExamInfo', 'ExamAccessionID', 'VARCHAR(16)', 'Accession number'),
	('0040,0002', 'DA', 'ExamInfo', 'PreExamScheduleDate', 'VARCHAR(10)', 'Scheduled date'),
	('0040,0003', 'TM', 'ExamInfo', 'PreExamScheduleTime', 'VARCHAR(16)', 'Scheduled time'),
	('WAIT,0015', 'PN', 'ExamInfo', 'RegisterName', 'VARCHAR(64)', 'Name of the user who registered the exam'),
	('WAIT,0087', 'IS', 'ExamInfo', 'RegisterID', 'VARCHAR(16)', 'ID of the user who registered the exam');

-- Columns of the registration, search and worklist SQL that the other parts' files leave out.
ALTER TABLE PatientInfo
	ADD COLUMN IF NOT EXISTS PatientNameEnglish VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PatientHomeAddress VARCHAR(255),
	ADD COLUMN IF NOT EXISTS PatientTel VARCHAR(32);
ALTER TABLE OrderInfo
	ADD COLUMN IF NOT EXISTS HISOrderID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS hospital_id INT,
	ADD COLUMN IF NOT EXISTS ExamCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS imagepath VARCHAR(255);
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS HISExamID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS StudyInstanceUID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamAccessionID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS RegisterName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS RegisterID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS WLName VARCHAR(255);

-- The other tags that every exam message carries (jms.RISTagRegistrar) beside the exam, patient,
-- order and modality IDs above: dg:WAIT,0366 is the exam's diagnosis (report) group, which the
-- search joins through the procedure step; nothing in the code tells what e:WAIT,0304,
-- e:WAIT,0353 and e:WAIT,0034 hold, so their columns are named by the tag.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0304', 'LO', 'ExamInfo', 'ExamInfo0304', 'VARCHAR(64)', 'Exam field sent in every exam message'),
	('WAIT,0353', 'LO', 'ExamInfo', 'ExamInfo0353', 'VARCHAR(64)', 'Exam field sent in every exam message'),
	('WAIT,0034', 'LO', 'ExamInfo', 'ExamInfo0034', 'VARCHAR(64)', 'Exam field sent in every exam message'),
	('WAIT,0366', 'IS', 'DiagnosisGroupInfo', 'DiagGroupID', 'INT', 'Diagnosis group of the exam');
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS ExamInfo0304 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamInfo0353 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamInfo0034 VARCHAR(64);

-- Patient columns of the patient table view (PatientInfoTM) and the HIS identifiers that
-- IntegrationSearch looks records up by.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0120', 'LO', 'PatientInfo', 'PatientHospitalID', 'VARCHAR(64)', 'Patient ID in the HIS'),
	('WAIT,0133', 'LO', 'PatientInfo', 'OutPatientID', 'VARCHAR(64)', 'Outpatient ID');
ALTER TABLE PatientInfo
	ADD COLUMN IF NOT EXISTS OutPatientID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PatientHISMPI VARCHAR(64),
	ADD COLUMN IF NOT EXISTS RadiosurgeryID VARCHAR(64);
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS ApplyID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamItemHISID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS OrderHISNumber VARCHAR(64);

-- Attached information of an exam, one row per exam (ImpRegistInfo.maintainExamAttachedInfo); an
-- exam whose procedure step needs post-processing is flagged here (tag eai:WAIT,0674).
CREATE TABLE IF NOT EXISTS exam_attach_info (
  ExamID INT NOT NULL,
  is_need_postproces INT NOT NULL DEFAULT 0,
  PRIMARY KEY (ExamID)
) DEFAULT CHARSET=utf8;

INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0674', 'IS', 'exam_attach_info', 'is_need_postproces', 'INT', 'Exam needs post-processing');

-- The schedule of an exam, one row per scheduled exam (RegisterHelper.insertScheduleinfo builds the
-- insert from the "s:" columns of a schedule XML through these tags; ImplExamProcess deletes the
-- row by ExamInfo.ScheduleTempID when an exam is cancelled). WAIT,0165 is the scheduled date and
-- WAIT,0164 the scheduled time ("08:00--09:00"), as ImpRegistInfo.transferData copies them to
-- e:0040,0002 and e:0040,0003; WAIT,0161 and WAIT,0163 are sent, empty, by
-- ImpRegistInfo.buidlScheduleXml, and nothing in the code tells what they hold.
CREATE TABLE IF NOT EXISTS ScheduleTemp (
  ScheduleTempID INT NOT NULL AUTO_INCREMENT,
  ScheduleDate VARCHAR(10),
  ScheduleTime VARCHAR(16),
  ScheduleInfo0161 VARCHAR(64),
  ScheduleInfo0163 VARCHAR(64),
  PRIMARY KEY (ScheduleTempID)
) DEFAULT CHARSET=utf8;

INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0165', 'DA', 'ScheduleTemp', 'ScheduleDate', 'VARCHAR(10)', 'Scheduled date'),
	('WAIT,0164', 'TM', 'ScheduleTemp', 'ScheduleTime', 'VARCHAR(16)', 'Scheduled time'),
	('WAIT,0161', 'LO', 'ScheduleTemp', 'ScheduleInfo0161', 'VARCHAR(64)', 'Schedule field sent empty by the clients'),
	('WAIT,0163', 'LO', 'ScheduleTemp', 'ScheduleInfo0163', 'VARCHAR(64)', 'Schedule field sent empty by the clients');
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS ScheduleTempID VARCHAR(16);

-- A cancelled exam (ImplExamProcess.cancelExam): when it was cancelled ("date time") and the
-- cancel flag; the modality name of the exam is logged with its old data.
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS PreExamModality VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamCanceledDate VARCHAR(32),
	ADD COLUMN IF NOT EXISTS cancel_action INT NOT NULL DEFAULT 0;

-- The tags of the default modality worklist rules (ModalityRule) that no other row names; the
-- worklist SQL (WorklistDBInfoManager.getWorklistContent) selects their columns. DICOM's modality
-- (0008,0060) is taken from the modality's abbreviation, e.g. 'CT', and the scheduled station AE
-- title (0040,0001), without which DCMTK's wlmscpfs ignores a worklist file, from the station's.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('0032,1060', 'LO', 'ProcedureInfo', 'ProcedureDescription', 'VARCHAR(255)', 'Requested procedure description'),
	('0040,1001', 'SH', 'ProcedureInfo', 'ProcedureID', 'INT', 'Requested procedure ID'),
	('0008,0060', 'CS', 'ModalityInfo', 'ModalityAbbr', 'VARCHAR(32)', 'Modality'),
	('0040,0009', 'SH', 'ProcedureStepInfo', 'ProcedureStepID', 'INT', 'Scheduled procedure step ID'),
	('0040,0001', 'AE', 'StationInfo', 'StationAETitle', 'VARCHAR(64)', 'Scheduled station AE title');

-- The statistic columns of an exam that the technician fills in (tech.ImpTechInfo,
-- StatisticInfoTranslator): the duty users of the exam and its technical counts, with
-- TechVerified (0 not yet filled, 1 verified, 2 saved without verifying). Their default values
-- are the duty users of the exam's modality (DutyUser, one row per modality, joined by
-- ModalityID; ImpTechInfo.updateDutyUsers writes it) and the technical parameters of the exam's
-- procedure step (ProcedureStepInfo, 30-catalog.sql); a statistic column and its default column
-- have the same name. The duty user tags are those of ImplExamProcess.getOnDutyUsers, which pairs
-- them by position (du:WAIT,0314 -> e:WAIT,0282, du:WAIT,0450 -> e:0008,1070, ...).
-- e:0008,1070 (DICOM's Operators' Name) is the technician's name that QCManagerTM.updateQCResult
-- reads as ExamInfo.ExamTechnicianName; nothing in the code tells which staff the other pairs
-- hold, so their columns are named by the exam tag. No code names the tags of the technical
-- counts; e:WAIT,0291-0295 and psi:WAIT,0296-0300 are unused ones.
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS TechVerified INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS DutyStaff0282 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ExamTechnicianName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0286 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0285 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0288 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0287 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0290 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0289 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0284 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0283 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0660 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS DutyStaff0659 VARCHAR(64),
	ADD COLUMN IF NOT EXISTS InjectCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS ExposeCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS FilmCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SpareCount1 VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SpareCount2 VARCHAR(16);

CREATE TABLE IF NOT EXISTS DutyUser (
  ModalityID INT NOT NULL,
  DutyStaff0282 VARCHAR(64),
  ExamTechnicianName VARCHAR(64),
  DutyStaff0286 VARCHAR(64),
  DutyStaff0285 VARCHAR(64),
  DutyStaff0288 VARCHAR(64),
  DutyStaff0287 VARCHAR(64),
  DutyStaff0290 VARCHAR(64),
  DutyStaff0289 VARCHAR(64),
  DutyStaff0284 VARCHAR(64),
  DutyStaff0283 VARCHAR(64),
  DutyStaff0660 VARCHAR(64),
  DutyStaff0659 VARCHAR(64),
  PRIMARY KEY (ModalityID)
) DEFAULT CHARSET=utf8;

INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0282', 'LO', 'ExamInfo', 'DutyStaff0282', 'VARCHAR(64)', 'Duty user of the exam'),
	('0008,1070', 'PN', 'ExamInfo', 'ExamTechnicianName', 'VARCHAR(64)', 'Technician of the exam'),
	('WAIT,0286', 'LO', 'ExamInfo', 'DutyStaff0286', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0285', 'LO', 'ExamInfo', 'DutyStaff0285', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0288', 'LO', 'ExamInfo', 'DutyStaff0288', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0287', 'LO', 'ExamInfo', 'DutyStaff0287', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0290', 'LO', 'ExamInfo', 'DutyStaff0290', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0289', 'LO', 'ExamInfo', 'DutyStaff0289', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0284', 'LO', 'ExamInfo', 'DutyStaff0284', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0283', 'LO', 'ExamInfo', 'DutyStaff0283', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0660', 'LO', 'ExamInfo', 'DutyStaff0660', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0659', 'LO', 'ExamInfo', 'DutyStaff0659', 'VARCHAR(64)', 'Duty user of the exam'),
	('WAIT,0314', 'LO', 'DutyUser', 'DutyStaff0282', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0450', 'PN', 'DutyUser', 'ExamTechnicianName', 'VARCHAR(64)', 'Technician on duty at the modality'),
	('WAIT,0315', 'LO', 'DutyUser', 'DutyStaff0286', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0451', 'LO', 'DutyUser', 'DutyStaff0285', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0317', 'LO', 'DutyUser', 'DutyStaff0288', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0453', 'LO', 'DutyUser', 'DutyStaff0287', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0318', 'LO', 'DutyUser', 'DutyStaff0290', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0454', 'LO', 'DutyUser', 'DutyStaff0289', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0316', 'LO', 'DutyUser', 'DutyStaff0284', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0452', 'LO', 'DutyUser', 'DutyStaff0283', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0662', 'LO', 'DutyUser', 'DutyStaff0660', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0661', 'LO', 'DutyUser', 'DutyStaff0659', 'VARCHAR(64)', 'Duty user of the modality'),
	('WAIT,0291', 'IS', 'ExamInfo', 'InjectCount', 'VARCHAR(16)', 'Injections of the exam'),
	('WAIT,0292', 'IS', 'ExamInfo', 'ExposeCount', 'VARCHAR(16)', 'Exposures of the exam'),
	('WAIT,0293', 'IS', 'ExamInfo', 'FilmCount', 'VARCHAR(16)', 'Films of the exam'),
	('WAIT,0294', 'IS', 'ExamInfo', 'SpareCount1', 'VARCHAR(16)', 'Spare count 1 of the exam'),
	('WAIT,0295', 'IS', 'ExamInfo', 'SpareCount2', 'VARCHAR(16)', 'Spare count 2 of the exam'),
	('WAIT,0296', 'IS', 'ProcedureStepInfo', 'InjectCount', 'VARCHAR(16)', 'Default injections of the step'),
	('WAIT,0297', 'IS', 'ProcedureStepInfo', 'ExposeCount', 'VARCHAR(16)', 'Default exposures of the step'),
	('WAIT,0298', 'IS', 'ProcedureStepInfo', 'FilmCount', 'VARCHAR(16)', 'Default films of the step'),
	('WAIT,0299', 'IS', 'ProcedureStepInfo', 'SpareCount1', 'VARCHAR(16)', 'Default spare count 1 of the step'),
	('WAIT,0300', 'IS', 'ProcedureStepInfo', 'SpareCount2', 'VARCHAR(16)', 'Default spare count 2 of the step');

-- A registration scheduled by the HIS (ImpRegistInfo.HISOrderSchedule): RegisterHelper fills the
-- exam's patient (e:WAIT,0019) and its register date and time (e:WAIT,0070 "yyyy-MM-dd",
-- e:WAIT,0071 "HH:mm", the columns that ExamStatus names for a registered exam). The global
-- property HISPatientIDTag names the patient tag that carries the HIS's patient ID, by which the
-- patient is found again (PatientInfoTM.getPatientInfoByPatientID takes p:WAIT,0351 or
-- p:0010,0020): p:WAIT,0351, PatientHISMPI, the patient's number in the hospital (TableIDTag).
-- Its order and exam are found again by the HIS's IDs o:WAIT,0266 and e:WAIT,0267, which
-- OrderInfoTM and ExamInfoTM (and IntegrationSearch) read as OrderInfo.OrderHISID and
-- ExamInfo.ExamItemHISID.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0019', 'IS', 'ExamInfo', 'PatientIntraID', 'INT', 'Patient intra ID of the exam'),
	('WAIT,0070', 'DA', 'ExamInfo', 'PreRegisteDate', 'VARCHAR(10)', 'Register date'),
	('WAIT,0071', 'TM', 'ExamInfo', 'PreRegisteTime', 'VARCHAR(16)', 'Register time'),
	('WAIT,0351', 'LO', 'PatientInfo', 'PatientHISMPI', 'VARCHAR(64)', 'Patient ID in the HIS (MPI)');
ALTER TABLE OrderInfo
	ADD COLUMN IF NOT EXISTS OrderHISID VARCHAR(64);

INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'HISPatientIDTag', 'SERVER_CATEGORY', 'p:WAIT,0351', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key = 'HISPatientIDTag'
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
