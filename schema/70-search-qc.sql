-- Part: search, full-text search, study matching, QA and QC (issue 10).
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
