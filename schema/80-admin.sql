-- Administration part (issue 11): consumable materials, billing, staff/organisations/job roles.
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
