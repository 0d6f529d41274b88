-- Administration part: consumable materials, billing, staff/organisations/job roles.
-- Shared tables (ExamInfo, PersonInfo, OrgInfo, PriceInfo, ...) are created minimal and widened with
-- ADD COLUMN IF NOT EXISTS so that the files load in any order and twice.

-- ---------------------------------------------------------------------------------------------
-- Consumable materials
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS consumable_material (
	consumable_material_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	consumable_type VARCHAR(128),
	measuring_unit VARCHAR(32),
	specification VARCHAR(128),
	count FLOAT,
	ProcedureStepID INT,
	KEY idx_consumable_material_ps (ProcedureStepID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS consumable_material_vendor (
	consumable_material_vendor_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	consumable_material_type VARCHAR(128),
	consumable_material_vendor VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS modality_default_consumable_material (
	modality_id INT NOT NULL,
	consumable_material_vendor_id INT NOT NULL,
	KEY idx_mdcm_modality (modality_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS exam_consumable_material (
	exam_consumable_material_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	consumable_material_type VARCHAR(128),
	consumable_material_vendor VARCHAR(128),
	measuring_unit VARCHAR(32),
	specification VARCHAR(128),
	count FLOAT,
	exam_id INT,
	KEY idx_ecm_exam (exam_id)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Billing: the price items paid for an exam (PriceInfo and ProcedureStepPriceInfo are the catalog's)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS PayInfo (
	PayInfoID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	PriceInfoID INT NOT NULL,
	Quantity FLOAT,
	KEY idx_payinfo_exam (ExamID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ExamInfo (
	ExamID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS OrderID INT,
	ADD COLUMN IF NOT EXISTS ProcedureStepID INT,
	ADD COLUMN IF NOT EXISTS Priced VARCHAR(16),
	ADD COLUMN IF NOT EXISTS ExamPrice DOUBLE;

-- ---------------------------------------------------------------------------------------------
-- Staff, organisations, job roles
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS PersonInfo (
	PersonID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE PersonInfo
	ADD COLUMN IF NOT EXISTS person_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ChineseName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS EnglishName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS NameAbstraction VARCHAR(64),
	ADD COLUMN IF NOT EXISTS Gender VARCHAR(16),
	ADD COLUMN IF NOT EXISTS Birthday DATE,
	ADD COLUMN IF NOT EXISTS IDCardNumber VARCHAR(32),
	ADD COLUMN IF NOT EXISTS Nation VARCHAR(32),
	ADD COLUMN IF NOT EXISTS Nationality VARCHAR(32),
	ADD COLUMN IF NOT EXISTS MaritalStatus VARCHAR(16),
	ADD COLUMN IF NOT EXISTS EducationLevel VARCHAR(32),
	ADD COLUMN IF NOT EXISTS Address VARCHAR(255),
	ADD COLUMN IF NOT EXISTS HomePhoneNumber VARCHAR(32),
	ADD COLUMN IF NOT EXISTS OfficePhoneNumber VARCHAR(32),
	ADD COLUMN IF NOT EXISTS PersonStatus VARCHAR(16) DEFAULT 'active';

CREATE TABLE IF NOT EXISTS OrgInfo (
	OrgID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE OrgInfo
	ADD COLUMN IF NOT EXISTS org_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS OrgName VARCHAR(128),
	ADD COLUMN IF NOT EXISTS org_enname VARCHAR(128),
	ADD COLUMN IF NOT EXISTS OrgPYAbr VARCHAR(64),
	ADD COLUMN IF NOT EXISTS OrgType VARCHAR(32),
	ADD COLUMN IF NOT EXISTS OrgLevel VARCHAR(32),
	ADD COLUMN IF NOT EXISTS OrgAddr VARCHAR(255),
	ADD COLUMN IF NOT EXISTS OrgDesc VARCHAR(255),
	ADD COLUMN IF NOT EXISTS OrgStatus VARCHAR(16) DEFAULT 'active',
	ADD COLUMN IF NOT EXISTS DSFlag BOOLEAN DEFAULT FALSE,
	ADD COLUMN IF NOT EXISTS grouphospital_id INT;

CREATE TABLE IF NOT EXISTS OrgRelation (
	ParentOrgID INT NOT NULL,
	ChildOrgID INT NOT NULL,
	RelationType VARCHAR(32),
	KEY idx_orgrelation_child (ChildOrgID),
	KEY idx_orgrelation_parent (ParentOrgID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS EmpRelation (
	EmpRelationID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PersonID INT NOT NULL,
	OrgID INT NOT NULL,
	JobTitle VARCHAR(64),
	EmpStartTime DATE,
	EmpEndTime DATE,
	KEY idx_emprelation_person (PersonID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS JobRole (
	JobRoleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	JobRoleName VARCHAR(64),
	JobRoleDesc VARCHAR(255),
	JobRoleStatus VARCHAR(16) DEFAULT 'active'
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS StaffRoleRelation (
	StaffRoleRelationID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PersonID INT NOT NULL,
	JobRoleID INT NOT NULL,
	SRRStartTime DATE,
	SRREndTime DATE,
	KEY idx_staffrole_person (PersonID)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Audit trail
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS EventTypeGroup (
	ETypeGroupID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ETypeGroupName VARCHAR(64)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS EventTypeLkup (
	ETypeID INT NOT NULL PRIMARY KEY,
	ETypeName VARCHAR(64),
	ETypeDesc VARCHAR(255),
	LifeCycle VARCHAR(32),
	IsAudit INT DEFAULT 1,
	Category VARCHAR(32),
	ETypeGroupID INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS OperationEvent (
	OperEID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ETypeID INT,
	OperEResult INT,
	OperEDatetime DATETIME,
	HostName VARCHAR(64),
	IPAddress VARCHAR(64),
	AppID INT,
	UserID INT,
	UserName VARCHAR(64),
	PatientID VARCHAR(64),
	PatientName VARCHAR(128),
	OrderID INT,
	ModalityType VARCHAR(32),
	ModalityID INT,
	ModalityName VARCHAR(64),
	ExamID INT,
	ExamStatus VARCHAR(32),
	ReportID INT,
	OperEDesc VARCHAR(1024),
	PatientIntraID INT,
	UserLoginName VARCHAR(64),
	KEY idx_operationevent_exam (ExamID),
	KEY idx_operationevent_time (OperEDatetime)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS OperationEventProp (
	OperEID INT NOT NULL,
	OperEPropName VARCHAR(64),
	OperEPropValue TEXT,
	OperEPropOldValue TEXT,
	KEY idx_operationeventprop_e (OperEID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS SecurityEvent (
	SecuEID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ETypeID INT,
	SecuEResult INT,
	SecuEDatetime DATETIME,
	HostName VARCHAR(64),
	IPAddress VARCHAR(64),
	AppID INT,
	UserID INT,
	UserName VARCHAR(64),
	AccountID INT,
	AccountName VARCHAR(64),
	SecuEDesc VARCHAR(1024),
	KEY idx_securityevent_time (SecuEDatetime)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS SecurityEventProp (
	SecuEID INT NOT NULL,
	SecuEPropName VARCHAR(64),
	SecuEPropValue TEXT,
	KEY idx_securityeventprop_e (SecuEID)
) DEFAULT CHARSET=utf8;

-- The audited event types (IsAudit=1), grouped for the audit settings screen; Category is
-- 'Operation' or 'Security' (AuditEventTypeMgmt). IDs are those that the services audit under.
INSERT IGNORE INTO EventTypeGroup (ETypeGroupID, ETypeGroupName) VALUES
	(1, 'Catalog'),
	(2, 'Privilege'),
	(3, 'System');
INSERT IGNORE INTO EventTypeLkup (ETypeID, ETypeName, ETypeDesc, LifeCycle, IsAudit, Category, ETypeGroupID) VALUES
	(51, 'AddDepartment', 'A department is added', NULL, 1, 'Security', 1),
	(52, 'UpdateDepartment', 'A department is changed', NULL, 1, 'Security', 1),
	(53, 'DeleteDepartment', 'A department is deleted', NULL, 1, 'Security', 1),
	(54, 'AddModality', 'A modality is added', NULL, 1, 'Security', 1),
	(55, 'UpdateModality', 'A modality is changed', NULL, 1, 'Security', 1),
	(56, 'DeleteModality', 'A modality is deleted', NULL, 1, 'Security', 1),
	(57, 'AddProcedure', 'A procedure is added', NULL, 1, 'Security', 1),
	(58, 'UpdateProcedure', 'A procedure is changed', NULL, 1, 'Security', 1),
	(59, 'DeleteProcedure', 'A procedure is deleted', NULL, 1, 'Security', 1),
	(63, 'AddBodyPart', 'A body part is added', NULL, 1, 'Security', 1),
	(64, 'UpdateBodyPart', 'A body part is changed', NULL, 1, 'Security', 1),
	(65, 'DeleteBodyPart', 'A body part is deleted', NULL, 1, 'Security', 1),
	(66, 'AddItem', 'An item is added', NULL, 1, 'Security', 1),
	(68, 'DeleteItem', 'An item is deleted', NULL, 1, 'Security', 1),
	(69, 'AddUserGroup', 'A user group is added', NULL, 1, 'Security', 2),
	(70, 'UpdateUserGroup', 'A user group is changed', NULL, 1, 'Security', 2),
	(71, 'DeleteUserGroup', 'A user group is deleted', NULL, 1, 'Security', 2),
	(72, 'CopyUserGroup', 'A user group is copied', NULL, 1, 'Security', 2),
	(74, 'ChangeGlobalSetting', 'A global setting is changed', NULL, 1, 'Security', 3),
	(75, 'SetAuditEventTypes', 'The audited event types are set', NULL, 1, 'Security', 3);
-- The other security event types that the services audit under (log-in, users, catalogs, settings).
INSERT IGNORE INTO EventTypeLkup (ETypeID, ETypeName, ETypeDesc, LifeCycle, IsAudit, Category, ETypeGroupID) VALUES
	(33, 'UserExit', 'A user exits', NULL, 1, 'Security', 2),
	(34, 'LogOn', 'A user logs on', NULL, 1, 'Security', 2),
	(35, 'LogOnFailed', 'A user fails to log on', NULL, 1, 'Security', 2),
	(36, 'LogOut', 'A user logs out', NULL, 1, 'Security', 2),
	(37, 'DisableUserAccount', 'A user account is locked out', NULL, 1, 'Security', 2),
	(38, 'ChangePassword', 'A user changes the password', NULL, 1, 'Security', 2),
	(39, 'AddUser', 'A user is added', NULL, 1, 'Security', 2),
	(40, 'UpdateUser', 'A user or the report groups of a user are changed', NULL, 1, 'Security', 2),
	(41, 'DeleteUser', 'A user is deleted', NULL, 1, 'Security', 2),
	(42, 'AddSCP', 'A DICOM SCP is added', NULL, 1, 'Security', 1),
	(43, 'UpdateSCP', 'A DICOM SCP is changed', NULL, 1, 'Security', 1),
	(44, 'DeleteSCP', 'A DICOM SCP is deleted', NULL, 1, 'Security', 1),
	(45, 'AddSCU', 'A DICOM SCU is added', NULL, 1, 'Security', 1),
	(46, 'UpdateSCU', 'A DICOM SCU is changed', NULL, 1, 'Security', 1),
	(47, 'DeleteSCU', 'A DICOM SCU is deleted', NULL, 1, 'Security', 1),
	(48, 'AddDiagnosisGroup', 'A diagnosis group is added', NULL, 1, 'Security', 1),
	(49, 'UpdateDiagnosisGroup', 'A diagnosis group is changed', NULL, 1, 'Security', 1),
	(50, 'DeleteDiagnosisGroup', 'A diagnosis group is deleted', NULL, 1, 'Security', 1),
	(60, 'AddProcedureStep', 'A procedure step is added', NULL, 1, 'Security', 1),
	(61, 'UpdateProcedureStep', 'A procedure step is changed', NULL, 1, 'Security', 1),
	(62, 'DeleteProcedureStep', 'A procedure step is deleted', NULL, 1, 'Security', 1),
	(67, 'UpdateItem', 'An item is changed', NULL, 1, 'Security', 1),
	(73, 'UpdateDataCategory', 'A data privilege category is changed', NULL, 1, 'Security', 2),
	(80, 'SetAutoMatch', 'The automatic match of a modality is turned on or off', NULL, 1, 'Security', 3),
	(81, 'SetRAIConfiguration', 'The RAI configuration is set', NULL, 1, 'Security', 3),
	(87, 'SetDefaultPrinter', 'The default printer of a modality is set', NULL, 1, 'Security', 3),
	(99, 'SetPrintLimit', 'The print limit is changed', NULL, 1, 'Security', 3),
	(101, 'AddAutoPrintRule', 'An auto-print rule is added', NULL, 1, 'Security', 3),
	(102, 'UpdateAutoPrintRule', 'An auto-print rule or its state is changed', NULL, 1, 'Security', 3),
	(103, 'DeleteAutoPrintRule', 'An auto-print rule is deleted', NULL, 1, 'Security', 3);
-- The operation event types that the services audit an exam, order or patient under
-- (AuditUtil.auditOperationEvent*); SyncAuditLogService records only the types listed here.
INSERT IGNORE INTO EventTypeGroup (ETypeGroupID, ETypeGroupName) VALUES
	(4, 'Registration'),
	(5, 'Exam'),
	(6, 'Match'),
	(7, 'Report'),
	(8, 'Report worklist'),
	(9, 'Film print'),
	(10, 'Post-processing');
INSERT IGNORE INTO EventTypeLkup (ETypeID, ETypeName, ETypeDesc, LifeCycle, IsAudit, Category, ETypeGroupID) VALUES
	(1, 'CreatePatient', 'A patient is registered', NULL, 1, 'Operation', 4),
	(2, 'UpdatePatient', 'A patient is changed', NULL, 1, 'Operation', 4),
	(3, 'MergePatient', 'Two patients are merged', NULL, 1, 'Operation', 4),
	(4, 'CreateOrder', 'An order and its exam are registered', NULL, 1, 'Operation', 4),
	(5, 'UpdateExam', 'An exam or its modality is changed', NULL, 1, 'Operation', 4),
	(6, 'ScheduleExam', 'An exam is scheduled', NULL, 1, 'Operation', 4),
	(7, 'CancelSchedule', 'The schedule of an exam is cancelled', NULL, 1, 'Operation', 5),
	(8, 'Arrive', 'The patient of an exam arrives', NULL, 1, 'Operation', 5),
	(9, 'CancelArrival', 'The arrival is cancelled', NULL, 1, 'Operation', 5),
	(10, 'Examed', 'An exam is done', NULL, 1, 'Operation', 5),
	(11, 'CancelExamed', 'An exam is set back to not done', NULL, 1, 'Operation', 5),
	(12, 'AutoMatch', 'A study is matched to an exam by the server', NULL, 1, 'Operation', 6),
	(13, 'SemiAutoMatch', 'A study is matched to an exam on request', NULL, 1, 'Operation', 6),
	(14, 'ManualMatch', 'A study is matched to an exam by hand', NULL, 1, 'Operation', 6),
	(15, 'UnMatch', 'A study is unmatched from an exam', NULL, 1, 'Operation', 6),
	(17, 'MergeUnspecifiedExam', 'An unspecified PACS exam is merged into an exam', NULL, 1, 'Operation', 6),
	(18, 'CancelExam', 'An exam is cancelled', NULL, 1, 'Operation', 5),
	(19, 'DeleteExam', 'An exam is deleted', NULL, 1, 'Operation', 5),
	(20, 'CreateReport', 'A report is written', NULL, 1, 'Operation', 7),
	(21, 'UpdateReport', 'A report or its codes and notes are changed', NULL, 1, 'Operation', 7),
	(22, 'SubmitReport', 'A report is submitted', NULL, 1, 'Operation', 7),
	(23, 'CancelSubmitReport', 'The submission of a report is cancelled', NULL, 1, 'Operation', 7),
	(24, 'ApproveReport', 'A report is approved', NULL, 1, 'Operation', 7),
	(25, 'RejectReport', 'A report is rejected or refused', NULL, 1, 'Operation', 7),
	(26, 'CancelApproveReport', 'The approval of a report is cancelled', NULL, 1, 'Operation', 7),
	(27, 'CompleteReport', 'A report is completed', NULL, 1, 'Operation', 7),
	(28, 'RecallReport', 'A report is recalled', NULL, 1, 'Operation', 7),
	(29, 'PrintReport', 'A report is printed', NULL, 1, 'Operation', 7),
	(30, 'CancelPrintReport', 'The print of a report is cancelled', NULL, 1, 'Operation', 7),
	(31, 'DistributeReport', 'A report is handed out', NULL, 1, 'Operation', 7),
	(32, 'CancelDistributeReport', 'The hand-out of a report is cancelled', NULL, 1, 'Operation', 7),
	(82, 'UpdateExamStatistic', 'The technical data of an exam are changed', NULL, 1, 'Operation', 5),
	(83, 'TechVerify', 'The technical data of an exam are verified', NULL, 1, 'Operation', 5),
	(84, 'DistributeToReporter', 'An exam is distributed or forwarded to a reporter', NULL, 1, 'Operation', 8),
	(85, 'SendBackReport', 'A reporter sends an exam back', NULL, 1, 'Operation', 8),
	(88, 'PrintFilmTask', 'A film print task is printed', NULL, 1, 'Operation', 9),
	(90, 'CancelFilmTask', 'A film print task is cancelled', NULL, 1, 'Operation', 9),
	(91, 'SuspendFilmTask', 'A film print task is suspended', NULL, 1, 'Operation', 9),
	(92, 'ChangeFilmCamera', 'The camera of a film print task is changed', NULL, 1, 'Operation', 9),
	(93, 'ChangeFilmPriority', 'The priority of a film print task is changed', NULL, 1, 'Operation', 9),
	(94, 'SubmitFilmTask', 'A film print task is submitted', NULL, 1, 'Operation', 9),
	(95, 'DirectPrintFilmTask', 'A film print task is printed directly', NULL, 1, 'Operation', 9),
	(106, 'PrintExams', 'Exams are sent to the print control', NULL, 1, 'Operation', 9),
	(108, 'RelatePrintJob', 'Print jobs are related to an exam', NULL, 1, 'Operation', 9),
	(109, 'CancelPrintJobRelation', 'The relation of print jobs to an exam is cancelled', NULL, 1, 'Operation', 9),
	(112, 'UnlockPostProcess', 'The post-processing of an exam is unlocked', NULL, 1, 'Operation', 10),
	(113, 'SetPostProcess', 'An exam is set to need post-processing', NULL, 1, 'Operation', 10),
	(114, 'CancelPostProcess', 'An exam is set to need no post-processing', NULL, 1, 'Operation', 10),
	(115, 'DistributePostProcess', 'An exam is distributed or forwarded for post-processing', NULL, 1, 'Operation', 10),
	(116, 'SendBackPostProcess', 'A post-processing exam is sent back', NULL, 1, 'Operation', 10),
	(117, 'ReEnterPostProcess', 'The post-processing of an exam is entered again', NULL, 1, 'Operation', 10);

-- ---------------------------------------------------------------------------------------------
-- Notices shown to the users of a hospital until EndDateTime (adminnotice)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS NoticeEvent (
	NoticeEventID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	HospitalID INT,
	ExamID INT,
	ReferenceID INT,
	CreateUserID INT,
	CreateDatetime VARCHAR(19),
	NoticeEventType VARCHAR(64),
	Content TEXT,
	EndDateTime VARCHAR(19),
	KEY idx_noticeevent_hospital (HospitalID, EndDateTime),
	KEY idx_noticeevent_ref (NoticeEventType, ReferenceID)
) DEFAULT CHARSET=utf8;

-- How long a notice of a type is shown, and the feature a user needs to see it (none: everyone).
CREATE TABLE IF NOT EXISTS NoticeEventType (
	NoticeEventTypeName VARCHAR(64) NOT NULL PRIMARY KEY,
	AppName VARCHAR(64),
	ModuleName VARCHAR(64),
	FeatureName VARCHAR(64),
	OutOfServiceHours INT
) DEFAULT CHARSET=utf8;
INSERT IGNORE INTO NoticeEventType (NoticeEventTypeName, AppName, ModuleName, FeatureName, OutOfServiceHours) VALUES
	('QualityEvent', NULL, NULL, NULL, 72),
	('Reminder', NULL, NULL, NULL, 24),
	('ModifyReport', NULL, NULL, NULL, 72),
	('Admin', NULL, NULL, NULL, 24);

-- The last notice each user has read.
CREATE TABLE IF NOT EXISTS NoticeSubscribeInfo (
	UserID INT NOT NULL PRIMARY KEY,
	LastSubscribeEventID INT
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Settings read through ConfigurationManager: the working hours (reminders), with their TIME rule
-- ---------------------------------------------------------------------------------------------
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'onDutyTime', 'SERVER_CATEGORY', '08:00', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'offDutyTime', 'SERVER_CATEGORY', '17:00', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key IN ('onDutyTime', 'offDutyTime')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
INSERT INTO ris_configuration_item (configuration_item_id, ris_configuration_item_description, ris_configuration_item_type)
	SELECT i.configuration_item_id, 'Working hours (HH:mm)', 'TIME'
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key IN ('onDutyTime', 'offDutyTime')
		AND NOT EXISTS (SELECT 1 FROM ris_configuration_item r WHERE r.configuration_item_id = i.configuration_item_id);

-- ---------------------------------------------------------------------------------------------
-- DSA (angiography): materials and their bundles, materials consumed by an exam, the patient's
-- clinical diagnoses and follow-ups, the sub-steps performed in an exam
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS CategoryInfo (
	CategoryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CategoryName VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS MaterialInfo (
	MaterialID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	MaterialName VARCHAR(128),
	Abbreviation VARCHAR(64),
	HighValued BOOLEAN DEFAULT FALSE,
	Embedded BOOLEAN DEFAULT FALSE,
	CategoryID INT,
	Specifications VARCHAR(128),
	Unit VARCHAR(32),
	Vendor VARCHAR(128),
	MaterialStatus VARCHAR(16),
	Price DOUBLE
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS MaterialBundleInfo (
	BundleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	BundleName VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS MaterialBundleItem (
	BundleID INT NOT NULL,
	MaterialID INT NOT NULL,
	BundleCount INT,
	BundleIndex INT,
	KEY idx_materialbundleitem_bundle (BundleID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS DefaultMaterialBundle (
	ProcedureStepID INT NOT NULL,
	BundleID INT NOT NULL,
	DefaultBundleIndex INT,
	KEY idx_defaultmaterialbundle_ps (ProcedureStepID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS MaterialConsumed (
	ExamID INT NOT NULL,
	MaterialID INT NOT NULL,
	ConsumedCount INT,
	KEY idx_materialconsumed_exam (ExamID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ClinicalDiagnoseCategory (
	CategoryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CategoryName VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ClinicalDiagnose (
	ClinicalDiagnoseID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientIntraID INT,
	CategoryID INT,
	DiagnoseDate DATETIME,
	RecordDate DATETIME,
	Symptom TEXT,
	Result TEXT,
	KEY idx_clinicaldiagnose_patient (PatientIntraID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS DeathCause (
	DeathCauseID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DeathCauseName VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS recovery_status (
	recovery_status_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	recovery_status_desc VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS FollowUp (
	FollowUpID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PatientIntraID INT,
	FollowUpTime DATETIME,
	recovery_status_id INT,
	DeathCauseID INT,
	DeathTime DATETIME,
	FollowUpNote TEXT,
	KEY idx_followup_patient (PatientIntraID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS performed_technic (
	performed_technic_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	SubBodyPartID INT,
	SubProcStepID INT,
	execute_time DATETIME,
	KEY idx_performed_technic_exam (ExamID)
) DEFAULT CHARSET=utf8;

-- Miscellaneous codes by type (MiscCodeDictionary, the extend-notify settings).
CREATE TABLE IF NOT EXISTS dic_misc (
  dic_misc_code_type VARCHAR(64) NOT NULL,
  code_value VARCHAR(128) NOT NULL,
  code_desc VARCHAR(255),
  PRIMARY KEY (dic_misc_code_type, code_value)
) DEFAULT CHARSET=utf8;
-- The extend-notify maintain task's interval and a notification's time-out (code_desc), as the
-- code's own fallback gives them.
INSERT IGNORE INTO dic_misc (dic_misc_code_type, code_value, code_desc) VALUES
	('NOTIFICATION_MAINTAIN_INTERVAL', 'default', '10'),
	('NOTIFICATION_TIME_OUT', 'default', '10');

-- ---------------------------------------------------------------------------------------------
-- Exam brake (examinfoextend): 10-common.sql creates ExamInfoExtend; these are the columns its DAO uses.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ExamInfoExtend (
	ExamID INT NOT NULL PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ExamInfoExtend ADD COLUMN IF NOT EXISTS BrakeUserName VARCHAR(64);
ALTER TABLE ExamInfoExtend ADD COLUMN IF NOT EXISTS BrakeDate VARCHAR(10);
ALTER TABLE ExamInfoExtend ADD COLUMN IF NOT EXISTS BrakeTime VARCHAR(8);
-- Exams whose schedule sheet was printed (ExamInfoExtendDao.setSchedulePrinted), one row per exam.
CREATE TABLE IF NOT EXISTS ExamPrintInfo (
	ExamID INT NOT NULL PRIMARY KEY,
	SchedulePrinted INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Patient attached information (patientattached): categories, their values, the values a patient
-- holds (value_text is the patient's own text when the value allows free text) and the edit history.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS patient_attached_category (
	category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	category_name VARCHAR(128) NOT NULL,
	description VARCHAR(255),
	color VARCHAR(32),
	caution_item TINYINT(1) NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS patient_attached_category_value (
	value_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	category_id INT NOT NULL,
	value_text VARCHAR(255),
	allow_free_text TINYINT(1) NOT NULL DEFAULT 0,
	KEY idx_pacv_category (category_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS patient_attached_info (
	patient_intra_id INT NOT NULL,
	value_id INT NOT NULL,
	value_text VARCHAR(1024),
	KEY idx_pai_patient (patient_intra_id),
	KEY idx_pai_value (value_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS patient_attached_info_edit_history (
	history_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	patient_intra_id INT NOT NULL,
	patient_attached_info TEXT,
	user_id INT,
	user_name VARCHAR(64),
	host_name VARCHAR(128),
	ip_address VARCHAR(64),
	last_datetime DATETIME,
	KEY idx_paieh_patient (patient_intra_id)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Terminal groups (terminalgroup)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS terminal_group (
	terminal_group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	terminal_group_name VARCHAR(128) NOT NULL,
	terminal_group_description VARCHAR(255),
	terminal_group_status VARCHAR(16)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Rich table custom colours (richtable): a colour and the rules that select its rows.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS RTCusColor (
	CusColorID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CusColorName VARCHAR(128),
	ForeColor VARCHAR(32),
	BackgroundColor VARCHAR(32),
	CusColorIndex INT,
	DisplayType INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS RTCusColorRule (
	CusColorRuleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	CusColorID INT NOT NULL,
	CusColorRuleName VARCHAR(128),
	CusColorRuleValue VARCHAR(1024),
	CusColorRuleOperator VARCHAR(32),
	KEY idx_rtccr_color (CusColorID)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- EA archive addresses of the RIS server (earisserverconfig)
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS ea_risserver_config (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	eaIP VARCHAR(64),
	eaarchiveID VARCHAR(64),
	eaarchiveAETitle VARCHAR(64)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Note dictionary (dictionary.NoteDictionaryDAO): the notes of one type, in id order.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS note_configuration (
	note_configuration_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	note_configuration_name VARCHAR(64) NOT NULL,
	note_configuration_value VARCHAR(1024),
	KEY idx_note_configuration_name (note_configuration_name)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Knowbase keywords (knowbase): categories of a KnowbaseTemplateInfo row and their items.
-- ---------------------------------------------------------------------------------------------
CREATE TABLE IF NOT EXISTS dic_knowbase_keyword_category (
	keyword_category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	keyword_category_name VARCHAR(128),
	knowbase_template_id INT NOT NULL,
	KEY idx_dkkc_template (knowbase_template_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS dic_knowbase_keyword_item (
	keyword_item_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	keyword_item_name VARCHAR(255),
	keyword_category_id INT NOT NULL,
	keyword_item_index INT NOT NULL DEFAULT 0,
	KEY idx_dkki_category (keyword_category_id)
) DEFAULT CHARSET=utf8;

-- The knowbase template tree (knowbase.ImpKnowbaseManager): 30-catalog.sql creates the table with
-- the columns the catalog moves; these are the ones the tree reads and writes.
CREATE TABLE IF NOT EXISTS KnowbaseTemplateInfo (
	KTID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE KnowbaseTemplateInfo
	ADD COLUMN IF NOT EXISTS TemplateName VARCHAR(255),
	ADD COLUMN IF NOT EXISTS ParentID VARCHAR(255),
	ADD COLUMN IF NOT EXISTS ParentType VARCHAR(32),
	ADD COLUMN IF NOT EXISTS OwnerID INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS OwnerType VARCHAR(64),
	ADD COLUMN IF NOT EXISTS IsFolder TINYINT(1) NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS RadiologyResult TEXT,
	ADD COLUMN IF NOT EXISTS RadiologyDiagnose TEXT,
	ADD COLUMN IF NOT EXISTS MnemonicKey VARCHAR(64),
	ADD COLUMN IF NOT EXISTS TreeIndex INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS IsInteractive TINYINT(1) NOT NULL DEFAULT 0;
