-- Reports, recalled reports, report templates and the report worklist (my worklist).
-- Report, ReportAction, ReportHistory, ReportParticipant, ExamInfo, OrderInfo, PatientInfo,
-- UserManagement, PersonInfo and reporttemplate are created by 10-common.sql / 20-data.sql;
-- here only the columns this part adds to them and the worklist's own tables.

-- ReportAction rows that saved a version point at it (ReportTM.queryReportHistory).
ALTER TABLE ReportAction ADD COLUMN IF NOT EXISTS ReportHistoryID INT;
ALTER TABLE ReportAction ADD COLUMN IF NOT EXISTS HistoryVersionType VARCHAR(8);

-- Duties of the report worklist; repset_ids is the ";"-joined list of report set IDs,
-- duty_type '0' schedule, '1' subscribe, '2' PPM schedule; duty_status 'active' or not.
CREATE TABLE IF NOT EXISTS mywk_duty (
  duty_id INT NOT NULL AUTO_INCREMENT,
  duty_name VARCHAR(128) NOT NULL,
  duty_status VARCHAR(16),
  treeindex VARCHAR(16),
  duty_memo VARCHAR(255),
  repset_ids VARCHAR(512),
  duty_type VARCHAR(4),
  PRIMARY KEY (duty_id)
) DEFAULT CHARSET=utf8;

-- Which doctor is on which duty on which day (schedule_date yyyy-MM-dd).
CREATE TABLE IF NOT EXISTS mywk_onduty_schedule (
  onduty_id INT NOT NULL AUTO_INCREMENT,
  duty_id INT NOT NULL,
  person_id INT NOT NULL,
  schedule_date VARCHAR(10) NOT NULL,
  PRIMARY KEY (onduty_id),
  KEY ix_mywk_onduty_schedule (schedule_date, duty_id)
) DEFAULT CHARSET=utf8;

-- Doctors who subscribe to a duty.
CREATE TABLE IF NOT EXISTS mywk_subscribe (
  subscribe_id INT NOT NULL AUTO_INCREMENT,
  person_id INT NOT NULL,
  duty_id INT NOT NULL,
  repsub_status VARCHAR(16),
  repsub_doc_type VARCHAR(16),
  PRIMARY KEY (subscribe_id),
  KEY ix_mywk_subscribe (person_id)
) DEFAULT CHARSET=utf8;

-- Working periods (PeriodDAO).
CREATE TABLE IF NOT EXISTS mywk_period (
  period_id INT NOT NULL AUTO_INCREMENT,
  period_name VARCHAR(128),
  workday VARCHAR(64),
  period_formatter VARCHAR(1024),
  PRIMARY KEY (period_id)
) DEFAULT CHARSET=utf8;

-- Report sets (ReportSetDAO) and the periods they cover.
CREATE TABLE IF NOT EXISTS mywk_report_set (
  repset_id INT NOT NULL AUTO_INCREMENT,
  repset_name VARCHAR(128) NOT NULL,
  night_shift VARCHAR(8),
  schedule_end_time VARCHAR(16),
  PRIMARY KEY (repset_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS mywk_report_set_period (
  repset_period_id INT NOT NULL AUTO_INCREMENT,
  repset_id INT NOT NULL,
  period_id INT NOT NULL,
  date_attribute_name VARCHAR(64),
  time_attribute_name VARCHAR(64),
  begin_time VARCHAR(16),
  end_time VARCHAR(16),
  logic_operator VARCHAR(8),
  PRIMARY KEY (repset_period_id),
  KEY ix_mywk_report_set_period (repset_id)
) DEFAULT CHARSET=utf8;

-- Every automatic or manual distribution of an exam.
CREATE TABLE IF NOT EXISTS mywk_distribute_history (
  distr_history_id INT NOT NULL AUTO_INCREMENT,
  exam_id INT,
  order_id INT,
  report_id INT,
  exam_status VARCHAR(8),
  distribute_type VARCHAR(32),
  owner_id INT,
  duty_id INT,
  forwarder_id INT,
  distribute_datetime VARCHAR(19),
  distribute_scheduledate VARCHAR(10),
  PRIMARY KEY (distr_history_id),
  KEY ix_mywk_distribute_history_owner (owner_id, distribute_datetime),
  KEY ix_mywk_distribute_history_exam (exam_id)
) DEFAULT CHARSET=utf8;

-- The report's own columns: ReportDiagnose holds the finding, ReportResult the diagnosis
-- (ReportTM.getReportByID); Distributed and Printed are the flags that stop a cancel of the
-- approval (ReportTM.isDistributedReport/isPrintedReport); ReportPath is the approved report's
-- file, cleared when the report is recalled; reporttemplate_id the template the report was
-- written with (DiagnosisReportTemplateMgmt.setTemplateForReport).
ALTER TABLE Report
  ADD COLUMN IF NOT EXISTS ReportDiagnose MEDIUMTEXT,
  ADD COLUMN IF NOT EXISTS ReportResult MEDIUMTEXT,
  ADD COLUMN IF NOT EXISTS Distributed VARCHAR(4),
  ADD COLUMN IF NOT EXISTS Printed VARCHAR(4),
  ADD COLUMN IF NOT EXISTS ReportPath VARCHAR(255),
  ADD COLUMN IF NOT EXISTS EIOPath VARCHAR(255),
  ADD COLUMN IF NOT EXISTS reporttemplate_id INT;

-- Exam columns that the report actions stamp and the worklist distribution keeps.
ALTER TABLE ExamInfo
  ADD COLUMN IF NOT EXISTS PostExamReporterName VARCHAR(64),
  ADD COLUMN IF NOT EXISTS PostExamReporterID INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS PostExamApproveName VARCHAR(64),
  ADD COLUMN IF NOT EXISTS PostExamApproveID INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS PostExamTypistName VARCHAR(64),
  ADD COLUMN IF NOT EXISTS PsiDetailDescription VARCHAR(1024),
  ADD COLUMN IF NOT EXISTS DescVerified VARCHAR(4),
  ADD COLUMN IF NOT EXISTS OwnerID INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS OwnerName VARCHAR(64),
  ADD COLUMN IF NOT EXISTS forwarder_id INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS forwarder_name VARCHAR(64),
  ADD COLUMN IF NOT EXISTS DistributeTime VARCHAR(19),
  ADD COLUMN IF NOT EXISTS DistOwnerID INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS DistExamSatus VARCHAR(4),
  ADD COLUMN IF NOT EXISTS IsTimeOutReDist VARCHAR(4),
  ADD COLUMN IF NOT EXISTS TimeOutReDistResult VARCHAR(4),
  ADD COLUMN IF NOT EXISTS WorkTimeSheet VARCHAR(32);

-- Follow-up reports (followup.ImpFReportInfo): an exam points at its follow-up report (0: none) and
-- names who made it; a report rates the exam's quality and positioning by the two veracity lists.
ALTER TABLE ExamInfo
  ADD COLUMN IF NOT EXISTS FollowUpReportId INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS FollowupReporterName VARCHAR(64);
CREATE TABLE IF NOT EXISTS FollowUpReport (
  FollowUpReportID INT NOT NULL AUTO_INCREMENT,
  FRStatus SMALLINT NOT NULL DEFAULT 0,
  AuthorID INT,
  ApproverID INT,
  SOL TEXT,
  Diagnostic TEXT,
  Comments TEXT,
  SurgeryNotes TEXT,
  PathologyDescDiag TEXT,
  FRPath VARCHAR(255),
  PdfPath VARCHAR(255),
  QualityVeracityID INT,
  PositionVeracityID INT,
  OutDiagnosis TEXT,
  AuthorName VARCHAR(64),
  FollowUpDate VARCHAR(10),
  FollowUpTime VARCHAR(16),
  PRIMARY KEY (FollowUpReportID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS QualityVeracity (
  QualityVeracityID INT NOT NULL AUTO_INCREMENT,
  QualityVeracityName VARCHAR(64),
  IsActive INT NOT NULL DEFAULT 1,
  QVIndex INT NOT NULL DEFAULT 0,
  PRIMARY KEY (QualityVeracityID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS PositionVeracity (
  PositionVeracityID INT NOT NULL AUTO_INCREMENT,
  PositionVeracityName VARCHAR(64),
  IsActive INT NOT NULL DEFAULT 1,
  PVIndex INT NOT NULL DEFAULT 0,
  PRIMARY KEY (PositionVeracityID)
) DEFAULT CHARSET=utf8;

-- The reporter (level 1) and approver (level 2) an exam was distributed to
-- (DistributeTM.setExamLevelOwner); the table is 40-registration.sql's.
ALTER TABLE exam_attach_info
  ADD COLUMN IF NOT EXISTS level1_owner_id INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS level1_owner_name VARCHAR(64),
  ADD COLUMN IF NOT EXISTS level2_owner_id INT NOT NULL DEFAULT 0,
  ADD COLUMN IF NOT EXISTS level2_owner_name VARCHAR(64);

-- Tags of the report's text (the report XML of saveReport names the columns by these), and of
-- what saving a report (the step's default detail description) and picking its template read.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
  ('WAIT,0138', 'UT', 'Report', 'ReportDiagnose', 'MEDIUMTEXT', 'Report finding'),
  ('WAIT,0139', 'UT', 'Report', 'ReportResult', 'MEDIUMTEXT', 'Report diagnosis'),
  ('WAIT,0306', 'CS', 'ExamInfo', 'DescVerified', 'VARCHAR(4)', 'Detail description verified'),
  ('WAIT,0181', 'LO', 'ProcedureStepInfo', 'ProcedureStepName', 'VARCHAR(128)', 'Procedure step name'),
  ('WAIT,0275', 'CS', 'ModalityTypeInfo', 'ModalityTypeName', 'VARCHAR(32)', 'Modality type name'),
  ('WAIT,0198', 'IS', 'ModalityInfo', 'deptid', 'INT', 'Department of the modality');

-- The default detail descriptions of a step that saving a new report copies to the exam
-- (PsiDetailDescTM; the table is the catalog's, these columns are read here).
ALTER TABLE PsiDetailDesc
  ADD COLUMN IF NOT EXISTS DetailDescName VARCHAR(128),
  ADD COLUMN IF NOT EXISTS DetailDesc VARCHAR(1024),
  ADD COLUMN IF NOT EXISTS DetailDescIndex INT;

-- Rules that pick a report template for an exam (ReporttemplateRuleDao): by department, procedure
-- step name and patient source; an empty list matches every exam; lower prior is tried first.
CREATE TABLE IF NOT EXISTS reporttemplate_rule (
  reporttemplate_rule_id INT NOT NULL AUTO_INCREMENT,
  reporttemplate_rule_name VARCHAR(128),
  prior INT,
  reporttemplate_id INT,
  PRIMARY KEY (reporttemplate_rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reporttemplate_rule_dept (
  reporttemplate_rule_id INT NOT NULL,
  modalitydept_id INT NOT NULL,
  KEY ix_reporttemplate_rule_dept (reporttemplate_rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reporttemplate_rule_procedurestep (
  reporttemplate_rule_id INT NOT NULL,
  reporttemplate_rule_procedurestep_name VARCHAR(128),
  KEY ix_reporttemplate_rule_procedurestep (reporttemplate_rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reporttemplate_rule_patientfrom (
  reporttemplate_rule_id INT NOT NULL,
  patientfrom VARCHAR(64),
  KEY ix_reporttemplate_rule_patientfrom (reporttemplate_rule_id)
) DEFAULT CHARSET=utf8;

-- Fields the worklist sorts, groups and filters exams by (ReportOrderFieldDAO); table_field_name
-- is the SQL expression selected AS field_name.
CREATE TABLE IF NOT EXISTS mywk_report_order_fields (
  field_id INT NOT NULL AUTO_INCREMENT,
  field_name VARCHAR(64) NOT NULL,
  tag VARCHAR(32),
  table_field_name VARCHAR(255),
  query_sql VARCHAR(1024),
  memo VARCHAR(255),
  report_set_field TINYINT(1) NOT NULL DEFAULT 0,
  report_filter_field TINYINT(1) NOT NULL DEFAULT 0,
  doctor_filter_field TINYINT(1) NOT NULL DEFAULT 0,
  system_field TINYINT(1) NOT NULL DEFAULT 0,
  active TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (field_id)
) DEFAULT CHARSET=utf8;

-- Conditions of a report set (ReportSetDAO): the exams of the set have these field values.
CREATE TABLE IF NOT EXISTS mywk_report_set_condition (
  id INT NOT NULL AUTO_INCREMENT,
  repset_id INT NOT NULL,
  attribute_name VARCHAR(64),
  attribute_value VARCHAR(1024),
  PRIMARY KEY (id),
  KEY ix_mywk_report_set_condition (repset_id)
) DEFAULT CHARSET=utf8;

-- Groups of conditions that keep exams out of a distribution type (ReporterFilterDAO).
CREATE TABLE IF NOT EXISTS mywk_report_filter_group (
  group_id INT NOT NULL AUTO_INCREMENT,
  group_name VARCHAR(128),
  distribute_type_name VARCHAR(32),
  PRIMARY KEY (group_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS mywk_report_filter_items (
  id INT NOT NULL AUTO_INCREMENT,
  group_id INT NOT NULL,
  attribute_name VARCHAR(64),
  operator VARCHAR(16),
  value VARCHAR(1024),
  PRIMARY KEY (id),
  KEY ix_mywk_report_filter_items (group_id)
) DEFAULT CHARSET=utf8;

-- A doctor's default share of the distribution and most reports at a time (DocDistributeFactorDAO).
CREATE TABLE IF NOT EXISTS mywk_doctor_distribute_default_factor (
  person_id INT NOT NULL,
  distribute_factor DOUBLE,
  report_max_count INT,
  user_id INT,
  user_name VARCHAR(64),
  update_datetime VARCHAR(19),
  PRIMARY KEY (person_id)
) DEFAULT CHARSET=utf8;

-- The exams a doctor takes by default (DocDistributeParameterDAO, FilterDoctorByDistributeParameter).
CREATE TABLE IF NOT EXISTS mywk_doctor_distribute_default_parameter (
  id INT NOT NULL AUTO_INCREMENT,
  person_id INT NOT NULL,
  field_name VARCHAR(64),
  operator VARCHAR(16),
  condition_values VARCHAR(1024),
  user_id INT,
  user_name VARCHAR(64),
  update_datetime VARCHAR(19),
  PRIMARY KEY (id),
  KEY ix_mywk_doctor_distribute_default_parameter (person_id)
) DEFAULT CHARSET=utf8;

-- Per duty and date range: most reports of a doctor (RemoveDutyCountFullRule) and the exams the
-- doctor takes (FilterDoctorByDistributeParameter; the table's name is spelled so in the code).
CREATE TABLE IF NOT EXISTS mywk_doctor_distribute_max_count (
  id INT NOT NULL AUTO_INCREMENT,
  doctor_id INT NOT NULL,
  duty_id INT,
  report_max_count INT,
  effect_date VARCHAR(10),
  expired_date VARCHAR(10),
  PRIMARY KEY (id),
  KEY ix_mywk_doctor_distribute_max_count (doctor_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS mywk_docotor_distribute_parameter (
  id INT NOT NULL AUTO_INCREMENT,
  doctor_id INT NOT NULL,
  duty_id INT,
  attribute_name VARCHAR(64),
  operator VARCHAR(16),
  value VARCHAR(1024),
  effect_date VARCHAR(10),
  expired_date VARCHAR(10),
  PRIMARY KEY (id),
  KEY ix_mywk_docotor_distribute_parameter (doctor_id)
) DEFAULT CHARSET=utf8;

-- Exams sent back by a doctor (DistributeTM), per send-back type.
CREATE TABLE IF NOT EXISTS mywk_examinfo (
  id INT NOT NULL AUTO_INCREMENT,
  exam_id INT NOT NULL,
  send_back_status VARCHAR(4),
  send_back_user_name VARCHAR(64),
  send_back_date VARCHAR(10),
  send_back_time VARCHAR(16),
  send_back_type VARCHAR(16),
  PRIMARY KEY (id),
  KEY ix_mywk_examinfo (exam_id)
) DEFAULT CHARSET=utf8;

-- Submitting a report re-checks the exam's quality-control results of the report type
-- (QCManagerTM.updateQCResult); the QC part owns the table, these are the columns read here.
CREATE TABLE IF NOT EXISTS QCResult (
  QCResultID INT NOT NULL AUTO_INCREMENT,
  ExamID INT,
  QCResultsType VARCHAR(16),
  AuditeeID INT,
  TemplateID INT,
  PRIMARY KEY (QCResultID),
  KEY ix_qcresult_exam (ExamID)
) DEFAULT CHARSET=utf8;

-- The ICD dictionary, one table a level (ICDNodeBuilder reads ICDL1 to ICDL6), and the ACR
-- anatomy and pathology dictionary (ACRNodeBuilder): the report part's code trees.
CREATE TABLE IF NOT EXISTS ICDL1 (
  L1ID VARCHAR(32) NOT NULL,
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L1ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS ICDL2 (
  L2ID VARCHAR(32) NOT NULL,
  L1ID VARCHAR(32),
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L2ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS ICDL3 (
  L3ID VARCHAR(32) NOT NULL,
  L2ID VARCHAR(32),
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L3ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS ICDL4 (
  L4ID VARCHAR(32) NOT NULL,
  L3ID VARCHAR(32),
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L4ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS ICDL5 (
  L5ID VARCHAR(32) NOT NULL,
  L4ID VARCHAR(32),
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L5ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS ICDL6 (
  L6ID VARCHAR(32) NOT NULL,
  L5ID VARCHAR(32),
  ICDName VARCHAR(255),
  ICD10Code VARCHAR(32),
  ICDEnName VARCHAR(255),
  PinYin VARCHAR(255),
  CommentA VARCHAR(255),
  CommentB VARCHAR(255),
  PRIMARY KEY (L6ID)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS dic_anatomy (
  aid VARCHAR(32) NOT NULL,
  nameCn VARCHAR(255),
  nameEn VARCHAR(255),
  PRIMARY KEY (aid)
) DEFAULT CHARSET=utf8;
CREATE TABLE IF NOT EXISTS dic_pathology (
  aid VARCHAR(32) NOT NULL,
  pid VARCHAR(32) NOT NULL,
  nameCn VARCHAR(255),
  nameEn VARCHAR(255),
  PRIMARY KEY (aid, pid)
) DEFAULT CHARSET=utf8;

-- Settings of the report worklist that MyWlConfig reads through ConfigUtil (site level): the
-- automatic distribution (DistributeMonitorThread, started by Server.main) stays off by default.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'IsIntegMyWorklist', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IsIntegPPMMyWorklist', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key IN ('IsIntegMyWorklist', 'IsIntegPPMMyWorklist')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
