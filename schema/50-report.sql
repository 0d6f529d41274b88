-- Part 8: reports, recalled reports, report templates and the report worklist (my worklist).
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
  history_id INT NOT NULL AUTO_INCREMENT,
  exam_id INT,
  order_id INT,
  report_id INT,
  exam_status VARCHAR(8),
  distribute_type VARCHAR(8),
  owner_id INT,
  duty_id INT,
  forwarder_id INT,
  distribute_datetime VARCHAR(19),
  distribute_scheduledate VARCHAR(10),
  PRIMARY KEY (history_id),
  KEY ix_mywk_distribute_history_owner (owner_id, distribute_datetime),
  KEY ix_mywk_distribute_history_exam (exam_id)
) DEFAULT CHARSET=utf8;
