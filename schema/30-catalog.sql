-- Catalogs, users, privileges and log-in (com.ge.med.catcorb.*, com.ge.med.login): the tables and
-- columns that their SQL reads and writes, and the lookup rows it expects.
--
-- Each table is made with CREATE TABLE IF NOT EXISTS and then given its columns with
-- ALTER TABLE ... ADD COLUMN IF NOT EXISTS, so that the columns are there whichever part's file
-- creates a shared table first (UserManagement, ExamInfo and PatientInfo come from 20-data.sql).
-- Tables of other parts that this part only joins (grouphospital, reporttemplate,
-- schedule_template, PersonInfo, PsiDetailDesc, GUI) get only the columns used here.
--
-- Ids are INT and the rest is text, as the code reads every column as a string. A reference
-- column that an update writes as '' when the object leaves it empty is text too
-- (modalitydept.grouphospital_id, the ProcedureStepInfo references, GUI.category_id): the MySQL
-- driver runs its sessions in strict mode, where '' is no INT.

-- ---------------------------------------------------------------------------------------------
-- Users, groups, features and data categories (privilege, login)
-- ---------------------------------------------------------------------------------------------

-- UserPassword holds the password as DESEncryptTool encrypts it (Base64 of DES). Status is
-- 'active', 'online', 'timeout', 'lockout' or 'delete' (deleted users stay as rows).
-- LatestLogonDate starts with yyyy-MM-dd: the log-in counts the account timeout from it.
CREATE TABLE IF NOT EXISTS UserManagement (
	UserID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE UserManagement
	ADD COLUMN IF NOT EXISTS UserName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS UserLoginName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS UserPassword VARCHAR(128),
	ADD COLUMN IF NOT EXISTS Status VARCHAR(16) NOT NULL DEFAULT 'active',
	ADD COLUMN IF NOT EXISTS LatestLogonDate VARCHAR(32),
	ADD COLUMN IF NOT EXISTS PYAbbr VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PersonID INT,
	ADD KEY IF NOT EXISTS idx_usermanagement_login (UserLoginName);

CREATE TABLE IF NOT EXISTS pgroup (
	groupid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	groupname VARCHAR(64) NOT NULL,
	description VARCHAR(255)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS pusergroup (
	userid INT NOT NULL,
	groupid INT NOT NULL,
	KEY idx_pusergroup_user (userid),
	KEY idx_pusergroup_group (groupid)
) DEFAULT CHARSET=utf8;

-- A feature is (appname, modulename, featurename); appname is one of the application names of
-- login.PermisstionApplicationNameAdpter.
CREATE TABLE IF NOT EXISTS pfeature (
	featureid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	appname VARCHAR(64) NOT NULL,
	modulename VARCHAR(64) NOT NULL,
	featurename VARCHAR(64) NOT NULL,
	featureindex INT,
	UNIQUE KEY uk_pfeature (appname, modulename, featurename)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS pfeaturegroup (
	groupid INT NOT NULL,
	featureid INT NOT NULL,
	KEY idx_pfeaturegroup_group (groupid)
) DEFAULT CHARSET=utf8;

-- One value of a data category; dbfieldname names the category as "table;column[;condition]"
-- and flag is 'active' or 'disactive'.
CREATE TABLE IF NOT EXISTS pdatacategory (
	datacategoryid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dbfieldname VARCHAR(255) NOT NULL,
	categoryname VARCHAR(64),
	dataname VARCHAR(255),
	flag VARCHAR(16) NOT NULL DEFAULT 'active'
) DEFAULT CHARSET=utf8;

-- The data range of a group: datacategoryid is a ':'-separated list of pdatacategory ids.
CREATE TABLE IF NOT EXISTS pdatagroup (
	groupid INT NOT NULL,
	datacategoryid VARCHAR(1024) NOT NULL,
	KEY idx_pdatagroup_group (groupid)
) DEFAULT CHARSET=utf8;

-- The data categories that can be configured (category.ImpDataCategoryConfigMgmt).
CREATE TABLE IF NOT EXISTS pdatacategory_config (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(64),
	dbfield VARCHAR(255),
	descript VARCHAR(255),
	querydb VARCHAR(1024),
	status VARCHAR(16)
) DEFAULT CHARSET=utf8;

-- Report groups (diagnosis groups) and departments of a user.
CREATE TABLE IF NOT EXISTS UserGroupRelation (
	UserID INT NOT NULL,
	DiagGroupID INT NOT NULL,
	KEY idx_usergrouprelation_user (UserID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS UserModalitydeptRelation (
	UserID INT NOT NULL,
	deptid INT NOT NULL,
	KEY idx_usermodalitydeptrelation_user (UserID)
) DEFAULT CHARSET=utf8;

-- The saved express search of a user per workstation (login.ApplicationInformationHandler).
CREATE TABLE IF NOT EXISTS expresssearch (
	userid VARCHAR(32) NOT NULL,
	ws VARCHAR(64) NOT NULL,
	t_xml MEDIUMTEXT,
	PRIMARY KEY (userid, ws)
) DEFAULT CHARSET=utf8;

-- Statistics reports and the groups that may run them (db.tableviewman.ReportingInfoTM); the
-- relation is written without a column list, so its two columns keep this order.
CREATE TABLE IF NOT EXISTS ReportingInfo (
	RepInfoID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RepInfoName VARCHAR(128),
	RepInfoPath VARCHAR(255)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ReportingGroupRelation (
	RepInfoID INT NOT NULL,
	groupid INT NOT NULL,
	KEY idx_reportinggrouprelation_rep (RepInfoID)
) DEFAULT CHARSET=utf8;

-- The staff person a user is linked to (staff part); only the columns joined here.
CREATE TABLE IF NOT EXISTS PersonInfo (
	PersonID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Hospitals, departments, modalities
-- ---------------------------------------------------------------------------------------------

-- The hospitals of a group-hospital site (grouphospital part); only the columns used here.
CREATE TABLE IF NOT EXISTS grouphospital (
	grouphospital_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE grouphospital
	ADD COLUMN IF NOT EXISTS grouphospital_name VARCHAR(128),
	ADD COLUMN IF NOT EXISTS grouphospital_description VARCHAR(255);

-- Report templates (the report template part owns the rest of this table).
CREATE TABLE IF NOT EXISTS reporttemplate (
	reporttemplate_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE reporttemplate
	ADD COLUMN IF NOT EXISTS reporttemplate_name VARCHAR(128),
	ADD COLUMN IF NOT EXISTS url VARCHAR(255),
	ADD COLUMN IF NOT EXISTS state VARCHAR(16),
	ADD COLUMN IF NOT EXISTS grouphospital_id INT,
	ADD COLUMN IF NOT EXISTS displayOrder INT;

-- Schedule templates (schedule template part); a procedure step may name one.
CREATE TABLE IF NOT EXISTS schedule_template (
	schedule_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE schedule_template
	ADD COLUMN IF NOT EXISTS schedule_template_name VARCHAR(128);

-- Departments (deptinfo). The update of a department writes '' into the columns it leaves empty.
CREATE TABLE IF NOT EXISTS modalitydept (
	deptid INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE modalitydept
	ADD COLUMN IF NOT EXISTS deptname VARCHAR(64),
	ADD COLUMN IF NOT EXISTS deptenname VARCHAR(64),
	ADD COLUMN IF NOT EXISTS position VARCHAR(128),
	ADD COLUMN IF NOT EXISTS tag VARCHAR(64),
	ADD COLUMN IF NOT EXISTS grouphospital_id VARCHAR(16),
	ADD COLUMN IF NOT EXISTS dept_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS report_relation_type VARCHAR(32),
	ADD COLUMN IF NOT EXISTS treeindex VARCHAR(16),
	ADD COLUMN IF NOT EXISTS reporttemplate_id VARCHAR(16);

CREATE TABLE IF NOT EXISTS ModalityTypeInfo (
	ModalityTypeID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ModalityTypeInfo
	ADD COLUMN IF NOT EXISTS ModalityTypeName VARCHAR(32),
	ADD COLUMN IF NOT EXISTS reporttemplate_id INT;

-- A modality (device). is_valid 0 marks a deleted one; treeindex orders the modalities of a
-- department (NULL sorts last). grouphospital_id/_name keep the hospital that ModalityProcess
-- writes with a modality (as disModalityInfo lists it, from the department's hospital).
CREATE TABLE IF NOT EXISTS ModalityInfo (
	ModalityID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ModalityInfo
	ADD COLUMN IF NOT EXISTS ModalityName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ModalityAbbr VARCHAR(32),
	ADD COLUMN IF NOT EXISTS StationName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ModalityTypeID INT,
	ADD COLUMN IF NOT EXISTS deptid INT,
	ADD COLUMN IF NOT EXISTS ModalityLocation VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ModalityPepodem VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ModalityCount INT,
	ADD COLUMN IF NOT EXISTS ModalityCountDate VARCHAR(10),
	ADD COLUMN IF NOT EXISTS ModalityStatus VARCHAR(16),
	ADD COLUMN IF NOT EXISTS DefaultStartTime VARCHAR(16),
	ADD COLUMN IF NOT EXISTS DefaultEndTime VARCHAR(16),
	ADD COLUMN IF NOT EXISTS DefaultInterval VARCHAR(16),
	ADD COLUMN IF NOT EXISTS interval_max_count VARCHAR(16),
	ADD COLUMN IF NOT EXISTS DefaultDays VARCHAR(64),
	ADD COLUMN IF NOT EXISTS OrderMatch VARCHAR(16),
	ADD COLUMN IF NOT EXISTS is_valid INT NOT NULL DEFAULT 1,
	ADD COLUMN IF NOT EXISTS treeindex INT,
	ADD COLUMN IF NOT EXISTS create_mwl_action VARCHAR(32),
	ADD COLUMN IF NOT EXISTS is_scheduled_match INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS is_arrived_match INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS is_examed_match INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS isNeedCallNumber INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS isMWMSupport INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS is_mpps_supported INT NOT NULL DEFAULT 0,
	ADD COLUMN IF NOT EXISTS grouphospital_id INT,
	ADD COLUMN IF NOT EXISTS grouphospital_name VARCHAR(128);

-- DICOM SCP (worklist servers) and the stations (SCU) of the modalities.
CREATE TABLE IF NOT EXISTS scpinfo (
	scpid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	aetitle VARCHAR(64),
	ipadress VARCHAR(64),
	port VARCHAR(16),
	path VARCHAR(255)
) DEFAULT CHARSET=utf8;

-- StationType 'worklist' marks the station that a modality's worklist goes to.
CREATE TABLE IF NOT EXISTS StationInfo (
	StationID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE StationInfo
	ADD COLUMN IF NOT EXISTS ModalityID INT,
	ADD COLUMN IF NOT EXISTS StationName VARCHAR(64),
	ADD COLUMN IF NOT EXISTS StationAETitle VARCHAR(64),
	ADD COLUMN IF NOT EXISTS StationType VARCHAR(32),
	ADD COLUMN IF NOT EXISTS scpid INT;

-- ---------------------------------------------------------------------------------------------
-- Procedures, procedure steps and what hangs on them
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS DefaultPriorityInfo (
	DefaultPriorityID INT NOT NULL PRIMARY KEY,
	DefaultPriorityName VARCHAR(32) NOT NULL
) DEFAULT CHARSET=utf8;

-- A procedure of a modality (ProcedureIDType is the ModalityID). Status is 'active' or
-- 'disactive'.
CREATE TABLE IF NOT EXISTS ProcedureInfo (
	ProcedureID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ProcedureInfo
	ADD COLUMN IF NOT EXISTS ProcedureName VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ProcedureDescription VARCHAR(255),
	ADD COLUMN IF NOT EXISTS DefaultPriorityID INT,
	ADD COLUMN IF NOT EXISTS PinYin VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ProcedureIDType INT,
	ADD COLUMN IF NOT EXISTS procedure_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS TreeIndex INT,
	ADD COLUMN IF NOT EXISTS Status VARCHAR(16) NOT NULL DEFAULT 'active',
	ADD KEY IF NOT EXISTS idx_procedureinfo_modality (ProcedureIDType);

-- A step of a procedure. ProcedureStepContrastAgent holds the step code. The update of a step
-- (ProcedureStepProcess) writes every column it maps, ModalityID and ModalityTypeID too, and ''
-- where the object has no value.
CREATE TABLE IF NOT EXISTS ProcedureStepInfo (
	ProcedureStepID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ProcedureStepInfo
	ADD COLUMN IF NOT EXISTS ProcedureID INT,
	ADD COLUMN IF NOT EXISTS ProcedureStepName VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ProcedureStepDescriptions VARCHAR(255),
	ADD COLUMN IF NOT EXISTS ProcedureStepPreMedication TEXT,
	ADD COLUMN IF NOT EXISTS ProcedureStepContrastAgent VARCHAR(64),
	ADD COLUMN IF NOT EXISTS ProcedureStepLocation VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ProcedureStepComment TEXT,
	ADD COLUMN IF NOT EXISTS shortcutkey VARCHAR(32),
	ADD COLUMN IF NOT EXISTS procedurestep_code VARCHAR(64),
	ADD COLUMN IF NOT EXISTS HISPriceID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS HISPriceAmount VARCHAR(32),
	ADD COLUMN IF NOT EXISTS Status VARCHAR(16) NOT NULL DEFAULT 'active',
	ADD COLUMN IF NOT EXISTS DiagGroupID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS BodyPart VARCHAR(64),
	ADD COLUMN IF NOT EXISTS IsEnhanced VARCHAR(8),
	ADD COLUMN IF NOT EXISTS Workload VARCHAR(16),
	ADD COLUMN IF NOT EXISTS InjectCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS ExposeCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS FilmCount VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SpareCount1 VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SpareCount2 VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SubBodyPartID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS SubProcStepID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS allow_direct_arrived VARCHAR(8),
	ADD COLUMN IF NOT EXISTS reporttemplate_id INT,
	ADD COLUMN IF NOT EXISTS schedule_template_id INT,
	ADD COLUMN IF NOT EXISTS ModalityID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS ModalityTypeID VARCHAR(16),
	ADD COLUMN IF NOT EXISTS TreeIndex INT,
	ADD COLUMN IF NOT EXISTS is_need_postproces INT NOT NULL DEFAULT 0,
	ADD KEY IF NOT EXISTS idx_procedurestepinfo_procedure (ProcedureID);

-- The nuclear medicine parameters of a step.
CREATE TABLE IF NOT EXISTS nuclear_procedurestep_info (
	ProcedureStepID INT NOT NULL PRIMARY KEY,
	nuclear_collectionmode VARCHAR(64),
	nuclear_injection VARCHAR(64),
	nuclear_collimator VARCHAR(64),
	nuclear_isotope VARCHAR(64),
	nuclear_dosage VARCHAR(64),
	nuclear_medicine VARCHAR(64),
	nuclear_backup1 VARCHAR(255),
	nuclear_backup2 VARCHAR(255),
	nuclear_backup3 VARCHAR(255),
	nuclear_backup4 VARCHAR(255),
	nuclear_backup5 VARCHAR(255)
) DEFAULT CHARSET=utf8;

-- The print order of a step on a modality.
CREATE TABLE IF NOT EXISTS ProcedureStepPrintIndexInfo (
	ProcedureStepID INT NOT NULL,
	ModalityID INT NOT NULL,
	printIndex INT,
	PRIMARY KEY (ProcedureStepID, ModalityID)
) DEFAULT CHARSET=utf8;

-- Body parts, and the body parts of a step.
CREATE TABLE IF NOT EXISTS BodyPartLookup (
	BodyPartID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	BodyPartName VARCHAR(64),
	BodyPartDesc VARCHAR(255)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ProcBodyPart (
	BodyPartID INT NOT NULL,
	ProcedureStepID INT NOT NULL,
	KEY idx_procbodypart_step (ProcedureStepID)
) DEFAULT CHARSET=utf8;

-- Sub body parts belong to a procedure; sub procedure steps are a flat ordered list.
CREATE TABLE IF NOT EXISTS SubBodyPartInfo (
	SubBodyPartID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SubBodyPartName VARCHAR(64),
	ProcedureID INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS SubProcedureStepInfo (
	SubProcStepID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	SubProcStepName VARCHAR(64),
	sub_proc_step_index INT
) DEFAULT CHARSET=utf8;

-- Diagnosis (report) groups.
CREATE TABLE IF NOT EXISTS DiagnosisGroupInfo (
	DiagGroupID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DiagGroupName VARCHAR(64)
) DEFAULT CHARSET=utf8;

-- Prices and drugs (druginfo), and the prices of a step with their default quantity.
CREATE TABLE IF NOT EXISTS PriceInfo (
	PriceInfoID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PriceType VARCHAR(32),
	PriceExamType VARCHAR(64),
	PriceProperty VARCHAR(128),
	PriceNumber VARCHAR(32),
	PriceUnit VARCHAR(32),
	HISPriceID VARCHAR(64),
	PyAbbr VARCHAR(64),
	Status VARCHAR(16)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ProcedureStepPriceInfo (
	ProcedureStepID INT NOT NULL,
	PriceInfoID INT NOT NULL,
	DefaultQuantity VARCHAR(16),
	KEY idx_procedursteppriceinfo_step (ProcedureStepID)
) DEFAULT CHARSET=utf8;

-- Descriptions of a step's detail (tech part); a renamed step renames its rows.
CREATE TABLE IF NOT EXISTS PsiDetailDesc (
	DetailDescID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE PsiDetailDesc
	ADD COLUMN IF NOT EXISTS ProcedureStepName VARCHAR(128),
	ADD COLUMN IF NOT EXISTS ModalityTypeName VARCHAR(32);

-- Knowledge-base templates hang on a procedure or step by a parent id made of its names; a
-- renamed procedure or step moves them (knowbase.RelativeChangeHandler). The knowledge-base part
-- owns the rest of this table.
CREATE TABLE IF NOT EXISTS KnowbaseTemplateInfo (
	KTID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE KnowbaseTemplateInfo
	ADD COLUMN IF NOT EXISTS ParentID VARCHAR(255),
	ADD COLUMN IF NOT EXISTS ParentType VARCHAR(32);

-- Sequences of CodeGenerator: seq_number counts up to 10^padding, then starts again.
CREATE TABLE IF NOT EXISTS seq_table (
	seq_name VARCHAR(32) NOT NULL PRIMARY KEY,
	seq_number INT NOT NULL DEFAULT 0,
	padding INT NOT NULL DEFAULT 4
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Dictionaries (items, categories, keywords) and IW match rules
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS dic_category (
	category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	category_name VARCHAR(64),
	category_description VARCHAR(255),
	category_tag VARCHAR(64),
	category_status VARCHAR(16)
) DEFAULT CHARSET=utf8;

-- Dictionary items; Property is the GUI field an item belongs to.
CREATE TABLE IF NOT EXISTS GUI (
	GUIID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE GUI
	ADD COLUMN IF NOT EXISTS Item VARCHAR(255),
	ADD COLUMN IF NOT EXISTS Property VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PinYin VARCHAR(255),
	ADD COLUMN IF NOT EXISTS HISID VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PyAbbr VARCHAR(64),
	ADD COLUMN IF NOT EXISTS category_id VARCHAR(16);

CREATE TABLE IF NOT EXISTS dic_keyword_category (
	keyword_category_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	keyword_category_name VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS dic_keyword_item (
	keyword_item_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	keyword_item_name VARCHAR(255),
	keyword_category_id INT
) DEFAULT CHARSET=utf8;

-- How a RIS tag is matched against an IW field, per rank.
CREATE TABLE IF NOT EXISTS iw_matchrule (
	iwmatchrule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	iwmatchrule_description VARCHAR(255),
	iwmatchrule_rank INT,
	iwmatchrule_ristag VARCHAR(64),
	iwmatchrule_iwfield VARCHAR(64),
	iwmatchrule_operator VARCHAR(16)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Columns of the exam tables that the data permission of an exam reads
-- (privilege.ExamPropertiesFactory)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ExamInfo (
	ExamID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE ExamInfo
	ADD COLUMN IF NOT EXISTS OrderID INT,
	ADD COLUMN IF NOT EXISTS ModalityID INT,
	ADD COLUMN IF NOT EXISTS ProcedureStepID INT,
	ADD COLUMN IF NOT EXISTS PreExamDepartment VARCHAR(64),
	ADD COLUMN IF NOT EXISTS PreExamFrom VARCHAR(64),
	ADD COLUMN IF NOT EXISTS hospital_id INT;

CREATE TABLE IF NOT EXISTS OrderInfo (
	OrderID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE OrderInfo
	ADD COLUMN IF NOT EXISTS PatientIntraID INT;

CREATE TABLE IF NOT EXISTS PatientInfo (
	PatientIntraID INT NOT NULL AUTO_INCREMENT PRIMARY KEY
) DEFAULT CHARSET=utf8;
ALTER TABLE PatientInfo
	ADD COLUMN IF NOT EXISTS PatientPathologyID VARCHAR(64);

-- ---------------------------------------------------------------------------------------------
-- Lookup rows
-- ---------------------------------------------------------------------------------------------

INSERT IGNORE INTO ModalityTypeInfo (ModalityTypeID, ModalityTypeName) VALUES
	(1, 'CR'), (2, 'CT'), (3, 'DX'), (4, 'MG'), (5, 'MR'),
	(6, 'NM'), (7, 'PT'), (8, 'RF'), (9, 'US'), (10, 'XA');

-- DICOM requested procedure priorities.
INSERT IGNORE INTO DefaultPriorityInfo (DefaultPriorityID, DefaultPriorityName) VALUES
	(1, 'ROUTINE'), (2, 'MEDIUM'), (3, 'HIGH'), (4, 'STAT'), (5, 'LOW');

INSERT IGNORE INTO seq_table (seq_name, seq_number, padding) VALUES
	('PROCEDURE', 0, 4), ('PROCEDURE_STEP', 0, 4), ('ORGANIZATION', 0, 3),
	('PERSON', 0, 3), ('EMPI', 0, 10);

-- The data categories of ExamPropertiesFactory and ImpDataCategory.
INSERT IGNORE INTO pdatacategory_config (id, name, dbfield, descript, querydb, status) VALUES
	(1, 'Modality', 'ModalityInfo;ModalityName', 'Modality of the exam', 'ModalityInfo', 'active'),
	(2, 'ModalityType', 'ModalityTypeInfo;ModalityTypeName', 'Modality type of the exam', 'ModalityTypeInfo', 'active'),
	(3, 'Department', 'GUI;Item;where Property=''e:WAIT,0043''', 'Department of the exam', 'GUI', 'active'),
	(4, 'PatientFrom', 'GUI;Item;where Property=''e:WAIT,0046''', 'Where the patient comes from', 'GUI', 'active'),
	(5, 'Procedure', 'ProcedureInfo;ProcedureName', 'Procedure of the exam', 'ProcedureInfo', 'active'),
	(6, 'ProcedureStep', 'ProcedureStepInfo;ProcedureStepName', 'Procedure step of the exam', 'ProcedureStepInfo', 'active'),
	(7, 'Hospital', 'grouphospital;grouphospital_id', 'Hospital of the exam', 'grouphospital', 'active');

-- The applications and the features that the server itself checks or that its services take
-- as the permission of a catalog list (getXxxWithPermission).
INSERT IGNORE INTO pfeature (featureid, appname, modulename, featurename, featureindex) VALUES
	(1, 'RISCAT', 'Catalog', 'Modality', 1),
	(2, 'RISCAT', 'Catalog', 'Procedure', 2),
	(3, 'RISCAT', 'Catalog', 'ProcedureStep', 3),
	(4, 'RISCAT', 'Privilege', 'User', 4),
	(5, 'RISCAT', 'Privilege', 'Group', 5),
	(6, 'RegisterWorkstation', 'Register', 'Register', 6),
	(7, 'QAWorkstation', 'QA', 'QA', 7),
	(8, 'ReportWorkstation', 'Report', 'Report', 8),
	(9, 'ReportWorkstation', 'Report', 'ViewRecall', 9),
	(10, 'WebReport', 'Report', 'View', 10),
	(11, 'Workstation', 'Query', 'Query', 11);

-- The administrator (README: log-in admin, password admin; UserPassword is DESEncryptTool's
-- encryption of it with the deskey of config/encryptconf.properties) in a group with all the
-- features above and no data range (pdatagroup), that is all data. LatestLogonDate is the load
-- time: the log-in counts the account timeout (accountTimeoutTime) from it.
INSERT IGNORE INTO UserManagement (UserID, UserName, UserLoginName, UserPassword, Status, LatestLogonDate) VALUES
	(1, 'Administrator', 'admin', 'PCaRm7Y+G7s=', 'active', DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'));
INSERT IGNORE INTO pgroup (groupid, groupname, description) VALUES
	(1, 'Administrators', 'All features');
INSERT INTO pusergroup (userid, groupid)
	SELECT 1, 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM pusergroup WHERE userid = 1 AND groupid = 1);
INSERT INTO pfeaturegroup (groupid, featureid)
	SELECT 1, f.featureid FROM pfeature f
	WHERE f.featureid BETWEEN 1 AND 11
		AND NOT EXISTS (SELECT 1 FROM pfeaturegroup g WHERE g.groupid = 1 AND g.featureid = f.featureid);

-- The global settings that the log-in and the catalog services read (configuration tables of
-- 10-common.sql, site level). backendPACS 'EA' selects the PACS adapter whose catalog calls do
-- nothing (pacsadapter.RXSEAFactory), so that users and steps can be kept without a PACS.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'accountTimeoutTime', 'SERVER_CATEGORY', '180', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'IsEnableMultiLogin', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'kickOutCurrentUser', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'lockout', 'SERVER_CATEGORY', 'true', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'lockoutTimes', 'SERVER_CATEGORY', '5', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'autoLogoff', 'SERVER_CATEGORY', 'true', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'autoLogoffTime', 'SERVER_CATEGORY', '120', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'reportPrint', 'SERVER_CATEGORY', 'printAfterAudit', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'backendPACS', 'SERVER_CATEGORY', 'EA', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'TeachingFileIP', 'SERVER_CATEGORY', '127.0.0.1', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'TeachingFilePort', 'SERVER_CATEGORY', '9091', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('accountTimeoutTime', 'IsEnableMultiLogin', 'kickOutCurrentUser', 'lockout',
			'lockoutTimes', 'autoLogoff', 'autoLogoffTime', 'reportPrint', 'backendPACS', 'TeachingFileIP',
			'TeachingFilePort')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
