-- Data and messaging layer: the rows that the domain mappers (db.mapper), the exam message loader
-- (message.loader.RISExamDAO), the study items of the matching (model.RISStudyItem) and the RAI tag
-- check (model.RAITagSet) read and write, with only the columns their SQL uses. ExamInfo also has
-- the date and time columns that each exam status stamps (model.ExamStatus); their tags come from
-- t_tag.
-- The main tables are shared with other parts, hence IF NOT EXISTS: where another part's file
-- creates them first, its columns must include these.

CREATE TABLE IF NOT EXISTS PatientInfo (
	PatientIntraID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientNameChinese VARCHAR(64),
	PatientGender VARCHAR(16),
	PatientBirtday VARCHAR(10),
	PatientMedialAlert VARCHAR(255),
	PatientHospitalID VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS OrderInfo (
	OrderID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientIntraID INT,
	PatientExamAge VARCHAR(16),
	KEY idx_orderinfo_patient (PatientIntraID)
);

CREATE TABLE IF NOT EXISTS ExamInfo (
	ExamID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	OrderID INT,
	PatientIntraID INT,
	ReportID INT NOT NULL DEFAULT 0,
	ExamSatus VARCHAR(4) NOT NULL DEFAULT '0',
	Locked INT NOT NULL DEFAULT 0,
	PreRegisteDate VARCHAR(10),
	PreRegisteTime VARCHAR(16),
	PreExamScheduleDate VARCHAR(10),
	PreExamScheduleTime VARCHAR(16),
	ExamArrivalDate VARCHAR(10),
	ExamArrivalTime VARCHAR(16),
	PreExamExamDate VARCHAR(10),
	PreExamExamTime VARCHAR(16),
	PostExamReportDate VARCHAR(10),
	PostExamReportTime VARCHAR(16),
	PostExamApproveDate VARCHAR(10),
	PostExamApproveTime VARCHAR(16),
	PostExamCompleteDate VARCHAR(10),
	PostExamCompleteTime VARCHAR(16),
	KEY idx_examinfo_order (OrderID),
	KEY idx_examinfo_patient (PatientIntraID),
	KEY idx_examinfo_report (ReportID)
);

CREATE TABLE IF NOT EXISTS Report (
	ReportID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ICD10Result VARCHAR(255),
	ACRResult VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ReportAction (
	ReportActionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ReportID INT NOT NULL,
	ReportActionType VARCHAR(64),
	ReportActionDataTime DATETIME,
	Comments VARCHAR(1024),
	Description VARCHAR(1024),
	UserID INT,
	KEY idx_reportaction_report (ReportID)
);

CREATE TABLE IF NOT EXISTS ReportParticipant (
	ReportParticipantID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ReportParticipantRole VARCHAR(64),
	UserID INT,
	ReportActionID INT NOT NULL,
	KEY idx_reportparticipant_action (ReportActionID)
);

CREATE TABLE IF NOT EXISTS UserManagement (
	UserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	UserName VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS RAIFunction (
	FunctionID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	TagValue VARCHAR(32)
);

-- Exam change notifications for the outside systems (extendnotify.ExtendNotifyDao); handled ones
-- move to the history.
CREATE TABLE IF NOT EXISTS Notification (
	EventID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientIntraID INT,
	HISPatientID VARCHAR(64),
	HISOutPatientID VARCHAR(64),
	HISHospitalID VARCHAR(64),
	OrderID INT,
	OrderPlacerHospitalID INT,
	HISOrderID VARCHAR(64),
	ExamID INT,
	ExamHospitalID INT,
	HISExamID VARCHAR(64),
	EventType VARCHAR(64),
	Handled CHAR(1),
	CreateDate VARCHAR(10),
	CreateTime VARCHAR(16),
	LastUpdateTime VARCHAR(32),
	Content TEXT,
	Note VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS NotificationHistory (
	EventID INT NOT NULL PRIMARY KEY,
	PatientIntraID INT,
	HISPatientID VARCHAR(64),
	HISOutPatientID VARCHAR(64),
	HISHospitalID VARCHAR(64),
	OrderID INT,
	OrderPlacerHospitalID INT,
	HISOrderID VARCHAR(64),
	ExamID INT,
	ExamHospitalID INT,
	HISExamID VARCHAR(64),
	EventType VARCHAR(64),
	Handled CHAR(1),
	CreateDate VARCHAR(10),
	CreateTime VARCHAR(16),
	LastUpdateTime VARCHAR(32),
	Content TEXT,
	Note VARCHAR(255)
);

-- The exam message exchange's JMS settings (RISExamJMSExchange, RISExamJMSFilter, and the pause
-- of RISJMSProcessThread between two sends), at the values the code falls back to.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'maxJMSCachedMessageCount', 'SERVER_CATEGORY', '500', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'maxJMSTimeoutMillisecond', 'SERVER_CATEGORY', '2000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'maxJMSUpdateTimes', 'SERVER_CATEGORY', '10', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'jmsSendThreadSleepMillisecond', 'SERVER_CATEGORY', '200', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_key IN ('maxJMSCachedMessageCount', 'maxJMSTimeoutMillisecond', 'maxJMSUpdateTimes',
			'jmsSendThreadSleepMillisecond')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
