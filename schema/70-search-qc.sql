-- Search, full-text search, study matching, QA and QC.
-- Tables of search.ImpSearchEngineer, fulltext.FullTextSearchDAO, qa.match.*, qc.exceptionevent.ExceptionEventDao
-- and qc.record.QualityControllRecordDAO. ExamInfo, UserManagement and ModalityInfo are other parts' tables.

-- Named date periods offered by the advanced search (ImpSearchEngineer.getAdvancedSearchedPeriod).
CREATE TABLE IF NOT EXISTS advancedsearch_period (
	period_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	period_name VARCHAR(64) NOT NULL,
	start_time_format VARCHAR(64),
	end_time_format VARCHAR(64),
	is_userdefined INT NOT NULL DEFAULT 0,
	is_active INT NOT NULL DEFAULT 1,
	period_order INT NOT NULL DEFAULT 0
);

-- Fields indexed by the full-text search (FullTextSearchDAO).
CREATE TABLE IF NOT EXISTS fulltextsearch_field (
	field_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	field_tag VARCHAR(128) NOT NULL,
	field_type SMALLINT NOT NULL DEFAULT 0,
	field_modifiable SMALLINT NOT NULL DEFAULT 1
);

-- Study to exam match rules (RISMatchRuleDAO) and merge/update rules (RISMergeRuleDAO).
CREATE TABLE IF NOT EXISTS QAMatchRules (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modalityID INT NOT NULL,
	pacsVR VARCHAR(16),
	description VARCHAR(255),
	pacstag VARCHAR(64),
	ristag VARCHAR(128),
	ristable VARCHAR(64),
	KEY idx_qamatchrules_modality (modalityID)
);

CREATE TABLE IF NOT EXISTS QAUpdateRules (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modalityID INT NOT NULL,
	pacsVR VARCHAR(16),
	description VARCHAR(255),
	pacstag VARCHAR(64),
	ristag VARCHAR(128),
	isToRIS VARCHAR(8),
	strategy VARCHAR(32),
	ristable VARCHAR(64),
	KEY idx_qaupdaterules_modality (modalityID)
);

-- Studies waiting for MatchThread (MatchTaskDAO).
CREATE TABLE IF NOT EXISTS MatchTask (
	SUID VARCHAR(128) NOT NULL PRIMARY KEY,
	StationName VARCHAR(64),
	RetryCount INT NOT NULL DEFAULT 0,
	TaskTime DATETIME,
	KEY idx_matchtask_time (TaskTime)
);

-- Exception events and their content items (ExceptionEventDao inserts by column order).
CREATE TABLE IF NOT EXISTS ExceptionEvent (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	domain_id VARCHAR(64),
	start_time VARCHAR(32),
	end_time VARCHAR(32),
	handing_status VARCHAR(16),
	status VARCHAR(16),
	content VARCHAR(2048),
	type VARCHAR(32),
	username VARCHAR(64),
	relative_eventid VARCHAR(64),
	KEY idx_exceptionevent_type (domain_id, type)
);

CREATE TABLE IF NOT EXISTS ExceptionEvent_Content_Item (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	value VARCHAR(1024),
	exception_event_id INT NOT NULL,
	KEY idx_eeci_event (exception_event_id)
);

-- Quality control records (QualityControllRecordDAO).
CREATE TABLE IF NOT EXISTS qc_record (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	exam_id INT NOT NULL,
	status INT NOT NULL DEFAULT 1,
	evaluate_date VARCHAR(32),
	evaluator_user_id INT,
	evaluator_user_name VARCHAR(64),
	issue_type VARCHAR(64),
	issue VARCHAR(1024),
	process_detail VARCHAR(2048),
	KEY idx_qc_record_exam (exam_id, issue_type)
);

CREATE TABLE IF NOT EXISTS qc_record_sub_type (
	record_id INT NOT NULL,
	sub_type_name VARCHAR(128),
	owner_name VARCHAR(64),
	owner_department VARCHAR(128),
	KEY idx_qc_record_sub_type (record_id)
);

CREATE TABLE IF NOT EXISTS qc_record_feedback (
	feedback_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	record_id INT NOT NULL,
	feedback_date VARCHAR(16),
	feedback_time VARCHAR(16),
	feedback_user_id INT,
	feedback_user_name VARCHAR(64),
	feedback VARCHAR(2048),
	KEY idx_qc_record_feedback (record_id)
);

CREATE TABLE IF NOT EXISTS qc_reason (
	reason_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	reason VARCHAR(255),
	issue_type VARCHAR(64),
	active INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS qc_record_reason (
	record_id INT NOT NULL,
	reason_id INT NOT NULL,
	KEY idx_qc_record_reason (record_id)
);

CREATE TABLE IF NOT EXISTS qc_party_group (
	group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	group_name VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS qc_party_group_user_relation (
	group_id INT NOT NULL,
	user_id INT NOT NULL,
	PRIMARY KEY (group_id, user_id)
);

-- The fields of the full-text index (FullTextSearchDataLoader): the exam ID is stored with each
-- document (FullTextSearchManager reads it back, field type 0: stored, not analyzed); the report's
-- finding and diagnosis are analyzed (type 1) and searched by the FindingDiagnosis condition. None
-- of the three may be removed by the clients (field_modifiable 0).
INSERT IGNORE INTO fulltextsearch_field (field_id, field_tag, field_type, field_modifiable) VALUES
	(1, 'e:WAIT,0004', 0, 0),
	(2, 'r:WAIT,0138', 1, 0),
	(3, 'r:WAIT,0139', 1, 0);

-- Full-text search settings (FullTextSearchManager.getMaxResultCount, FullTextSearchManagerThread):
-- at most 1000 hits a query; the index is rebuilt nightly at 02:00 (HH:mm).
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'FullTextSearchMaxResultCount', 'SERVER_CATEGORY', '1000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'FullTextSearchTime', 'SERVER_CATEGORY', '02:00', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('FullTextSearchMaxResultCount', 'FullTextSearchTime')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- The QC-record search (ImplQualityControlRecordMgmt.multiPageSearch): its main table, joined to
-- ExamInfo on exam_id and filtered by id through qc_record_sub_type and qc_record_reason.
CREATE OR REPLACE VIEW view_qc_record AS
	SELECT id, exam_id, status, evaluate_date, evaluator_user_id, evaluator_user_name, issue_type, issue, process_detail
	FROM qc_record;

-- Score templates, levels and criteria, and the scored results of an exam (qc.QCManagerTM).
-- 50-report.sql creates a minimal QCResult; the columns QCManagerTM writes are added here.
CREATE TABLE IF NOT EXISTS QCTemplate (
	TemplateID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TemplateName VARCHAR(128),
	TemplateType VARCHAR(16),
	ScoreType VARCHAR(16),
	FullScore INT NOT NULL DEFAULT 0,
	ModalityTypeID INT,
	ProcedureStepName VARCHAR(128),
	IsDefault INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS QCLevel (
	QCLevelID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	QCLevelName VARCHAR(64),
	Threshold INT NOT NULL DEFAULT 0,
	TemplateID INT NOT NULL,
	KEY idx_qclevel_template (TemplateID)
);

CREATE TABLE IF NOT EXISTS QCCriterion (
	CriterionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CriterionName VARCHAR(255),
	MaxScore INT NOT NULL DEFAULT 0,
	DefaultScore INT NOT NULL DEFAULT 0,
	ParentID INT NOT NULL DEFAULT 0,
	SiblingIndex INT NOT NULL DEFAULT 0,
	isParent INT NOT NULL DEFAULT 0,
	TemplateID INT NOT NULL,
	KEY idx_qccriterion_template (TemplateID)
);

CREATE TABLE IF NOT EXISTS QCCriticalCriterion (
	CriterionID INT NOT NULL PRIMARY KEY,
	QCLevelID INT,
	Threshold INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS QCResult (
	QCResultID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT,
	QCResultsType VARCHAR(16),
	AuditeeID INT,
	TemplateID INT,
	KEY ix_qcresult_exam (ExamID)
);

ALTER TABLE QCResult
	ADD COLUMN IF NOT EXISTS QCResultsScore INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS AuditorID INT,
	ADD COLUMN IF NOT EXISTS QCLevelID INT,
	ADD COLUMN IF NOT EXISTS QCDate VARCHAR(32);

CREATE TABLE IF NOT EXISTS QCResultDetail (
	QCResultID INT NOT NULL,
	CriterionID INT NOT NULL,
	CriterionScore INT NOT NULL DEFAULT 0,
	PRIMARY KEY (QCResultID, CriterionID)
);

-- Service QC: a finding of a type and severity on an exam (QCManagerTM).
CREATE TABLE IF NOT EXISTS ServiceQCInfo (
	ServiceQCID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	TypeID INT NOT NULL,
	SeverityID INT,
	AuditorID INT,
	AuditeeID INT,
	Description VARCHAR(2048),
	Pursuer VARCHAR(128),
	SQCDateTime VARCHAR(32),
	KEY idx_serviceqcinfo_exam (ExamID, TypeID)
);

CREATE TABLE IF NOT EXISTS ServiceQCType (
	TypeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TypeName VARCHAR(128),
	IsActive INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS ServiceQCSeverity (
	SeverityID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SeverityName VARCHAR(128),
	IsActive INT NOT NULL DEFAULT 1
);

-- The diagnosis and result of a submitted report, kept for QC (qc.record.SubmitReportMessageHandler).
CREATE TABLE IF NOT EXISTS qc_report (
	report_id INT NOT NULL PRIMARY KEY,
	diagnosis TEXT,
	result TEXT
);

-- Automatic QC check rules and their conditions (qualitycontrol).
CREATE TABLE IF NOT EXISTS qc_check_rule (
	qc_check_rule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modality_type VARCHAR(64),
	modality VARCHAR(64),
	modality_department VARCHAR(128),
	procedure_name VARCHAR(255),
	patient_from VARCHAR(64),
	patient_level VARCHAR(64),
	trigger_criteria VARCHAR(255),
	delay_time INT,
	qc_event_desc VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS qc_check_rule_condition (
	qc_check_rule_condition_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	qc_check_rule_id INT NOT NULL,
	condition_tag VARCHAR(128),
	condition_operator VARCHAR(32),
	condition_value VARCHAR(255),
	KEY idx_qc_check_rule_condition_rule (qc_check_rule_id)
);

-- Quality events opened and closed on an exam (qualityevent.QualityEventDAO).
CREATE TABLE IF NOT EXISTS QualityEvent (
	ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	CreateUserID INT,
	CreateDatetime VARCHAR(32),
	CreateReason VARCHAR(255),
	CreateDescription VARCHAR(2048),
	Status VARCHAR(16),
	CloseUserID INT,
	CloseDatetime VARCHAR(32),
	CloseReason VARCHAR(255),
	CloseDescription VARCHAR(2048),
	KEY idx_qualityevent_exam (ExamID)
);

-- MPPS N-CREATE / N-SET states (qa.mpps.MPPSStateDAO); the mpps table itself is 90-pacs.sql's.
CREATE TABLE IF NOT EXISTS mpps_state (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	pps_id VARCHAR(64),
	pps_status VARCHAR(32),
	accession_num VARCHAR(64),
	sop_instance_uid VARCHAR(128),
	station_name VARCHAR(64),
	ae_title VARCHAR(64),
	start_date VARCHAR(16),
	start_time VARCHAR(16),
	end_date VARCHAR(16),
	end_time VARCHAR(16),
	KEY idx_mpps_state_sop (sop_instance_uid),
	KEY idx_mpps_state_acc (accession_num)
);

-- Condition marks of an exam and their dictionary (qa.mobile.ExamConditionSummaryDao; inserted by
-- column order: id, exam_id, code, content).
CREATE TABLE IF NOT EXISTS exam_condition_summary (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	exam_id INT NOT NULL,
	code VARCHAR(32),
	content VARCHAR(1024),
	KEY idx_exam_condition_summary_exam (exam_id, code)
);

CREATE TABLE IF NOT EXISTS exam_condition_summary_dic (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dicname VARCHAR(128),
	code VARCHAR(32),
	color VARCHAR(32),
	flag INT NOT NULL DEFAULT 1,
	dicabbr VARCHAR(32)
);

-- The exam's processed mark of the condition summary (qa.mobile.ExamConditionSummaryProcessedDao).
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS spare8 VARCHAR(64);

-- Post-processing of an exam (ppm): its state, the steps of a procedure step with their reference
-- guides, and the actions done (the DAOs insert by column order).
CREATE TABLE IF NOT EXISTS post_processing_info (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	state INT NOT NULL DEFAULT 0,
	ExamID INT NOT NULL,
	content TEXT,
	locked_user_id INT,
	last_update_time DATETIME,
	KEY idx_post_processing_info_exam (ExamID)
);

CREATE TABLE IF NOT EXISTS post_processing_reference (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	key_points TEXT,
	guide_url VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS post_processing_step (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	ProcedureStepID INT NOT NULL,
	post_processing_reference_id INT NOT NULL DEFAULT 0,
	sequence INT NOT NULL DEFAULT 0,
	KEY idx_post_processing_step_ps (ProcedureStepID)
);

CREATE TABLE IF NOT EXISTS post_processing_action (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	step_name VARCHAR(255),
	action_time DATETIME,
	participant_id INT,
	summary VARCHAR(1024),
	note VARCHAR(1024),
	ExamID INT NOT NULL,
	content TEXT,
	KEY idx_post_processing_action_exam (ExamID)
);

-- The post-processing flag and owner of an exam (PostProcessInfoDao, ImplPostProcessMgmt) on
-- 40-registration.sql's exam_attach_info.
ALTER TABLE exam_attach_info
	ADD COLUMN IF NOT EXISTS is_need_postproces INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS ppm_owner_id INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS ppm_owner_name VARCHAR(64) NOT NULL DEFAULT '',
	ADD COLUMN IF NOT EXISTS ppm_forwarder_id INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS ppm_forwarder_name VARCHAR(64) NOT NULL DEFAULT '',
	ADD COLUMN IF NOT EXISTS ppm_distribute_time VARCHAR(32) NOT NULL DEFAULT '';

-- The exam date (e:0008,0020, as PrintJobTM and CacheScheduleStatHelper name it), stamped when an
-- exam is done: ExamStatus.EXAMED's milestone tag, which Server registers as a RISTag; the QC
-- data-check rules (config/rules/ExamDataCheckRule.drl) read it.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('0008,0020', 'DA', 'ExamInfo', 'PreExamExamDate', 'VARCHAR(10)', 'Date the exam was done');
