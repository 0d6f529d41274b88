-- PACS adapter (com.ge.med.rispacs.pacsadapter), HL7 route (com.ge.med.ipf.hl7) and AW PACS web service.
-- backendPACS itself is seeded by 30-catalog.sql; the settings below are the ones this part adds.
-- pacs.ip / iw.hl7port: where CamelServer sends its HL7 messages (IW backend); iw.* the IW admin account.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'pacs.ip', 'SERVER_CATEGORY', '127.0.0.1', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'iw.hl7port', 'SERVER_CATEGORY', '2575', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'iw.username', 'SERVER_CATEGORY', 'admin', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'iw.password', 'SERVER_CATEGORY', 'admin', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'iw.institution', 'SERVER_CATEGORY', 'RIS', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'iw.groupid', 'SERVER_CATEGORY', '1', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('pacs.ip', 'iw.hl7port', 'iw.username', 'iw.password', 'iw.institution',
			'iw.groupid')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- The PACS (Centricity PACS, Sybase) database as the adapter reads and writes it through
-- ConnectionPool.getCPacsConnection(); config/cpacs.properties points that connection at this MariaDB.
CREATE TABLE IF NOT EXISTS configuration (
  resource_name VARCHAR(64) NOT NULL,
  resource_value VARCHAR(255),
  PRIMARY KEY (resource_name)
);
INSERT IGNORE INTO configuration (resource_name, resource_value) VALUES
	('AccountExpirationDays', '365'),
	('AccountLockdownAttempt', '5');

CREATE TABLE IF NOT EXISTS body_part (
  body_part_id INT NOT NULL AUTO_INCREMENT,
  part_name VARCHAR(64) NOT NULL,
  PRIMARY KEY (body_part_id)
);

CREATE TABLE IF NOT EXISTS users (
  id BIGINT NOT NULL,
  username VARCHAR(64),
  expiration_dt DATETIME,
  PRIMARY KEY (id)
);

-- ENMParser looks up the PACS exam uid of an accession number (SA events).
CREATE TABLE IF NOT EXISTS exam_folder_view (
  exam_uid VARCHAR(64) NOT NULL,
  ris_exam_id VARCHAR(64),
  PRIMARY KEY (exam_uid),
  KEY idx_exam_folder_view_ris_exam_id (ris_exam_id)
);

-- The rest of the PACS's exam folder view and its patient view, as the CPACS 2.1 / GEMINI adapters
-- (AbstractRIFCallable, CPXSearcher) and ExamController.QueryExamInfo read them: one row per PACS
-- exam (exam_stat 50 and up: images verified; acq_stat, image_cnt: what was acquired) and per PACS
-- patient, each under the authority (PACS workstation domain) authority_ckey.
ALTER TABLE exam_folder_view
  ADD COLUMN IF NOT EXISTS exam_ckey BIGINT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS authority_ckey INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS pat_uid VARCHAR(64),
  ADD COLUMN IF NOT EXISTS ris_pat_id VARCHAR(64),
  ADD COLUMN IF NOT EXISTS patient_id VARCHAR(64),
  ADD COLUMN IF NOT EXISTS cjk_pat_name VARCHAR(128),
  ADD COLUMN IF NOT EXISTS i_pat_name VARCHAR(128),
  ADD COLUMN IF NOT EXISTS p_pat_name VARCHAR(128),
  ADD COLUMN IF NOT EXISTS sex_code VARCHAR(4),
  ADD COLUMN IF NOT EXISTS birth_date VARCHAR(16),
  ADD COLUMN IF NOT EXISTS address_data VARCHAR(255),
  ADD COLUMN IF NOT EXISTS home_phone_nbr VARCHAR(32),
  ADD COLUMN IF NOT EXISTS work_phone_nbr VARCHAR(32),
  ADD COLUMN IF NOT EXISTS order_nbr VARCHAR(64),
  ADD COLUMN IF NOT EXISTS exam_stat INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS exam_stat_desc VARCHAR(64),
  ADD COLUMN IF NOT EXISTS acq_stat INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS sts_stat VARCHAR(16),
  ADD COLUMN IF NOT EXISTS lta_stat VARCHAR(16),
  ADD COLUMN IF NOT EXISTS image_cnt INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS rejected_image_cnt INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS study_dttm VARCHAR(32),
  ADD COLUMN IF NOT EXISTS acq_dttm VARCHAR(32),
  ADD COLUMN IF NOT EXISTS procedure_code VARCHAR(64),
  ADD COLUMN IF NOT EXISTS procedure_desc VARCHAR(255),
  ADD COLUMN IF NOT EXISTS modality_code VARCHAR(16),
  ADD COLUMN IF NOT EXISTS station_name VARCHAR(64),
  ADD COLUMN IF NOT EXISTS clinical_cmnt_text TEXT,
  ADD COLUMN IF NOT EXISTS clinical_impr_text TEXT;
CREATE TABLE IF NOT EXISTS patient_view_cws (
  pat_ckey BIGINT NOT NULL,
  authority_ckey INT NOT NULL DEFAULT 0,
  pat_uid VARCHAR(64),
  ris_pat_id VARCHAR(64),
  PRIMARY KEY (pat_ckey),
  KEY idx_patient_view_cws_ris_pat_id (ris_pat_id)
);
-- The adapters' SQL names these views with their owner, dbo (dbo.exam_folder_view), the PACS's
-- Sybase way; here dbo is a database whose views show the PACS tables above.
CREATE DATABASE IF NOT EXISTS dbo DEFAULT CHARACTER SET utf8;
CREATE OR REPLACE VIEW dbo.exam_folder_view AS SELECT * FROM exam_folder_view;
CREATE OR REPLACE VIEW dbo.patient_view_cws AS SELECT * FROM patient_view_cws;

-- The modality name that auto-match searches an exam's modality by (m:WAIT,0270: MatcherCPXIntegration,
-- AutoMatchWithOrder, ImplMppsMgmt); t_tag: 40-registration.sql.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0270', 'LO', 'ModalityInfo', 'ModalityName', 'VARCHAR(64)', 'Modality name');

-- Matches of RIS exams with PACS studies: CPXMatcher (ECMessageHandler/ACMessageHandler's auto-match)
-- inserts a row per study, ExamInfo.StudyInstanceUID then holds the accession number.
CREATE TABLE IF NOT EXISTS mpps (
  ExamID INT NOT NULL,
  AccNum VARCHAR(64) NOT NULL DEFAULT '',
  SUID VARCHAR(64) NOT NULL DEFAULT '',
  MatchTime DATETIME,
  KEY idx_mpps_examid (ExamID),
  KEY idx_mpps_accnum (AccNum),
  KEY idx_mpps_suid (SUID)
);

-- The PACS's exam and image tables that AbstractCPXRIFCallable reads: the studies of an exam
-- (ris_exam_id = RIS accession number). examination is a view of exam_folder_view's exams, through
-- which AbstractRIFCallable writes an exam's study time and status (by exam_uid).
CREATE OR REPLACE VIEW examination AS SELECT exam_ckey, exam_uid, ris_exam_id, exam_stat, study_dttm FROM exam_folder_view;

-- The PACS's users (AbstractRIFCallable.getStaffID, the staff of a merge): the adapter's own,
-- config/cpacs.properties' rif.username.
CREATE TABLE IF NOT EXISTS staff_user (
  stid INT NOT NULL,
  user_name VARCHAR(64) NOT NULL,
  PRIMARY KEY (stid)
);
INSERT IGNORE INTO staff_user (stid, user_name) VALUES (1, 'risadmin');

CREATE TABLE IF NOT EXISTS study (
  study_ckey BIGINT NOT NULL,
  study_instance_uid VARCHAR(64) NOT NULL,
  PRIMARY KEY (study_ckey)
);

CREATE TABLE IF NOT EXISTS equipment (
  equipment_ckey BIGINT NOT NULL,
  station_name VARCHAR(64),
  PRIMARY KEY (equipment_ckey)
);

CREATE TABLE IF NOT EXISTS series (
  series_ckey BIGINT NOT NULL,
  study_ckey BIGINT NOT NULL,
  equipment_ckey BIGINT,
  modality VARCHAR(16),
  PRIMARY KEY (series_ckey)
);

CREATE TABLE IF NOT EXISTS exam_pps_series (
  exam_ckey BIGINT NOT NULL,
  series_ckey BIGINT NOT NULL,
  PRIMARY KEY (exam_ckey, series_ckey)
);

-- The EA's study controller service that auto-match reads and writes studies through
-- (StudyControllerProviderServiceSender): here the EA stand-in (stubs/ea, its study controller port).
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'StudyControllerServiceURL', 'SERVER_CATEGORY', 'http://127.0.0.1:8093/StudyControllerService', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key = 'StudyControllerServiceURL'
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- The studies the EA reports to RIS (EAStudyManagement.storeStudy through PacsStudyTM, RAStudyItem
-- reads the AE title of the archive that holds a study). Only the columns their SQL uses; the
-- tagged ones (t_tag, table pacsstudy, abbreviation ps) are those the code names.
CREATE TABLE IF NOT EXISTS pacsstudy (
  pacsstudy_id INT NOT NULL AUTO_INCREMENT,
  study_instance_uid VARCHAR(64) NOT NULL,
  study_status VARCHAR(8),
  ae_title VARCHAR(64),
  accession_number VARCHAR(64),
  study_id VARCHAR(64),
  matched INT NOT NULL DEFAULT 0,
  PRIMARY KEY (pacsstudy_id),
  KEY idx_pacsstudy_suid (study_instance_uid)
) DEFAULT CHARSET=utf8;
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0485', 'IS', 'pacsstudy', 'pacsstudy_id', 'INT', 'PACS study ID'),
	('WAIT,0493', 'UI', 'pacsstudy', 'study_instance_uid', 'VARCHAR(64)', 'Study instance UID'),
	('WAIT,0498', 'CS', 'pacsstudy', 'study_status', 'VARCHAR(8)', 'Study status (CM completed, DL deleted)'),
	('WAIT,0656', 'AE', 'pacsstudy', 'ae_title', 'VARCHAR(64)', 'AE title of the archive that holds the study');
