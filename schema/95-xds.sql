-- XDS document sharing (com.ge.med.xds): report and print-job sharing jobs, sharing tasks,
-- the field mappings that fill the XDS metadata from RIS values.
-- ExamInfo, Report, BodyPartLookup, ProcBodyPart, ProcedureStepInfo belong to other parts.

CREATE TABLE IF NOT EXISTS report_sharing_job (
	report_sharing_job_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	report_id INT NOT NULL,
	send_time DATETIME NOT NULL,
	error_message VARCHAR(2000) NULL,
	trigger_event VARCHAR(64) NULL,
	KEY idx_report_sharing_job_send_time (send_time),
	KEY idx_report_sharing_job_report_id (report_id)
);

CREATE TABLE IF NOT EXISTS report_sharing_info (
	report_sharing_info_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	report_sharing_info_report_id INT NOT NULL,
	sharing_task_id INT NOT NULL,
	KEY idx_report_sharing_info_report_id (report_sharing_info_report_id),
	KEY idx_report_sharing_info_task_id (sharing_task_id)
);

CREATE TABLE IF NOT EXISTS report_sharing_studies (
	report_sharing_studies_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	report_sharing_info_id INT NOT NULL,
	report_sharing_study_suid VARCHAR(128) NOT NULL,
	KEY idx_report_sharing_studies_info_id (report_sharing_info_id)
);

CREATE TABLE IF NOT EXISTS xds_current_processing_report (
	current_report_id INT NOT NULL DEFAULT 0
);
INSERT INTO xds_current_processing_report (current_report_id)
	SELECT 0 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM xds_current_processing_report);

-- The tag of ExamInfo.ReportID, by which a not-share rule (ReportXDSNotShareRule) searches for
-- one report (t_tag: 40-registration.sql).
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0073', 'IS', 'ExamInfo', 'ReportID', 'INT', 'Report id');

-- A sharing task: one submission to the XDS repository (com.ge.med.xds.dao.SharingTaskDAO).
CREATE TABLE IF NOT EXISTS xds_sharing_task (
	sharing_task_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	sharing_task_type VARCHAR(64) NOT NULL,
	sharing_task_status VARCHAR(32) NOT NULL,
	document_unique_id VARCHAR(128) NULL,
	document_entry_uuid VARCHAR(128) NULL,
	submission_set_unique_id VARCHAR(128) NULL,
	error_message VARCHAR(2000) NULL,
	create_time DATETIME NOT NULL,
	update_time DATETIME NULL,
	task_data LONGBLOB NULL,
	KEY idx_xds_sharing_task_status (sharing_task_status)
);
-- The serialized metadata of the task (submission set, entries, folders, associations, files).
ALTER TABLE xds_sharing_task ADD COLUMN IF NOT EXISTS task_data LONGBLOB NULL;

CREATE TABLE IF NOT EXISTS xds_document_entry_field_mapping (
	xds_document_entry_field VARCHAR(64) NOT NULL PRIMARY KEY,
	ris_tag VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS xds_submission_set_field_mapping (
	xds_submission_set_field VARCHAR(64) NOT NULL PRIMARY KEY,
	ris_tag VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS xds_folder_field_mapping (
	xds_folder_field VARCHAR(64) NOT NULL PRIMARY KEY,
	ris_tag VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS xds_encounter_folder_field_mapping (
	xds_folder_field VARCHAR(64) NOT NULL PRIMARY KEY,
	ris_tag VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS pjob_sharing_job (
	pjob_sharing_job_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	exam_id INT NOT NULL,
	pjob_uid VARCHAR(128) NULL,
	send_time DATETIME NOT NULL,
	error_message VARCHAR(2000) NULL,
	trigger_event VARCHAR(64) NULL,
	fail_times INT NOT NULL DEFAULT 0,
	priority INT NOT NULL DEFAULT 0,
	KEY idx_pjob_sharing_job_exam_id (exam_id),
	KEY idx_pjob_sharing_job_send_time (send_time)
);

CREATE TABLE IF NOT EXISTS pjob_study_field_mapping (
	ris_tag VARCHAR(128) NOT NULL PRIMARY KEY,
	ea_tag VARCHAR(128) NOT NULL
);

CREATE TABLE IF NOT EXISTS pjob_current_sharing (
	exam_id INT NOT NULL,
	study_suid VARCHAR(128) NOT NULL,
	KEY idx_pjob_current_sharing_exam_id (exam_id)
);

CREATE TABLE IF NOT EXISTS pjob_sharing_info (
	pjob_sharing_info_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	exam_id INT NOT NULL,
	pjob_uid VARCHAR(128) NULL,
	sharing_task_id INT NOT NULL
);

CREATE TABLE IF NOT EXISTS pjob_sharing_study (
	exam_id INT NOT NULL,
	study_suid VARCHAR(128) NOT NULL,
	KEY idx_pjob_sharing_study_exam_id (exam_id)
);

-- The fixed XDS codes, by the field name they fill (com.ge.med.xds.XDSCodeMgr).
CREATE TABLE IF NOT EXISTS xds_code (
	xds_code_id INT NOT NULL PRIMARY KEY,
	code_name VARCHAR(64) NOT NULL,
	code VARCHAR(128) NOT NULL,
	display_name VARCHAR(256) NULL,
	scheme_name VARCHAR(128) NULL,
	KEY idx_xds_code_name (code_name)
);
INSERT IGNORE INTO xds_code (xds_code_id, code_name, code, display_name, scheme_name) VALUES
	(1, 'AUTHOR_ROLE', 'Radiologist', 'Radiologist', NULL),
	(2, 'LANGUAGECODE', 'zh-CN', 'zh-CN', NULL),
	(3, 'MIMETYPE', 'application/pdf', 'application/pdf', NULL),
	(4, 'DOMAINID', '1.2.840.113619.6.197.1', 'RIS affinity domain', NULL),
	(5, 'PATIENTID_ASSIGNINGAUTHORITY', '1.2.840.113619.6.197.1', 'RIS affinity domain', NULL),
	(6, 'DOCUMENTENTRY_UNIQUEID_PREFIX', '1.2.840.113619.6.197.2', 'document unique id root', NULL),
	(7, 'CLASSCODE', 'REPORTS', 'Reports', '1.3.6.1.4.1.19376.1.2.6.1'),
	(8, 'FORMATCODE', 'urn:ihe:rad:PDF', 'PDF', '1.2.840.10008.2.6.1'),
	(9, 'PRACTICESETTINGCODE', 'Radiology', 'Radiology', 'Connect-a-thon practiceSettingCodes'),
	(10, 'TYPECODE', '18748-4', 'Diagnostic Imaging Report', 'LOINC'),
	(11, 'HEALTHCAREFACILITYTYPECODE', 'Hospital Setting', 'Hospital Setting', 'Connect-a-thon healthcareFacilityTypeCodes'),
	(12, 'CONFIDENTIALITYCODE', 'N', 'Normal', '2.16.840.1.113883.5.25'),
	(13, 'SOURCEID', '1.2.840.113619.6.197.3', 'RIS document source', NULL),
	(14, 'SUBMISSIONSET_UNIQUEID_PREFIX', '1.2.840.113619.6.197.4', 'submission set unique id root', NULL),
	(15, 'CONTENTTYPECODE', 'Radiology', 'Radiology', 'Connect-a-thon contentTypeCodes'),
	(16, 'FOLDER_UNIQUEID_PREFIX', '1.2.840.113619.6.197.5', 'order folder unique id root', NULL),
	(17, 'ENCOUNTER_UNIQUEID_PREFIX', '1.2.840.113619.6.197.6', 'encounter folder unique id root', NULL),
	(18, 'FOLDER_TYPE', 'Order', 'Order', 'RIS folder types'),
	(19, 'ENCOUNTER_FOLDER_TYPE', 'Encounter', 'Encounter', 'RIS folder types');

-- The XDS settings (configuration tables of 10-common.sql, site level). The repository and
-- registry are the stand-in stubs/xds/XdsRepositoryStandIn.java on 127.0.0.1:8090; the registry
-- URL ends with '/' because the withdraw request appends "WithdrawDocuments?wsdl" to it.
-- xds.dicom.*: the DICOM store SCP (EA) that converted images are sent to. Times in ms.
-- XDSSource stays false (40-registration.sql seeds it first): a site that shares sets it true, which
-- makes the RIS server queue sharing jobs and start the XDS pool, and this server run its monitors.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'XDSSource', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'XDSRepositoryServiceURL', 'SERVER_CATEGORY', 'http://127.0.0.1:8090/xds/repository', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'XDSRegistryServiceURL', 'SERVER_CATEGORY', 'http://127.0.0.1:8090/xds/registry/', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'SharingTaskMonitor.Period', 'SERVER_CATEGORY', '10000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'ReportSharingJobMonitor.Period', 'SERVER_CATEGORY', '10000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'ReportSharingJobMonitor.RetryIntervalTime', 'SERVER_CATEGORY', '60000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'ReportSharingJob.DelayTime', 'SERVER_CATEGORY', '5000', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.uidPrefix', 'SERVER_CATEGORY', '2.25', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.calledAETitle', 'SERVER_CATEGORY', 'EA', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.remoteHost', 'SERVER_CATEGORY', '127.0.0.1', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.remotePort', 'SERVER_CATEGORY', '11112', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.callingAETitle', 'SERVER_CATEGORY', 'RIS', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.localHost', 'SERVER_CATEGORY', '127.0.0.1', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'xds.dicom.localPort', 'SERVER_CATEGORY', '11113', 'SITE_LEVEL');

INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('XDSSource', 'XDSRepositoryServiceURL', 'XDSRegistryServiceURL',
			'SharingTaskMonitor.Period', 'ReportSharingJobMonitor.Period', 'ReportSharingJobMonitor.RetryIntervalTime',
			'ReportSharingJob.DelayTime', 'xds.dicom.uidPrefix', 'xds.dicom.calledAETitle', 'xds.dicom.remoteHost',
			'xds.dicom.remotePort', 'xds.dicom.callingAETitle', 'xds.dicom.localHost', 'xds.dicom.localPort')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- The RIS tags the XDS metadata is read from, per field (the loaders search them by the report's
-- ExamInfo.ReportID and refuse a report with an empty value). The patient id is the RIS patient id
-- (0010,0020); an order folder is one exam (accession number), an encounter folder one RIS order.
INSERT IGNORE INTO xds_submission_set_field_mapping (xds_submission_set_field, ris_tag) VALUES
	('PATIENTID_ID', 'p:0010,0020');
INSERT IGNORE INTO xds_document_entry_field_mapping (xds_document_entry_field, ris_tag) VALUES
	('PATIENTID_ID', 'p:0010,0020'),
	('SOURCEPATIENTINFO_FAMILYNAME', 'p:0010,0010');
INSERT IGNORE INTO xds_folder_field_mapping (xds_folder_field, ris_tag) VALUES
	('PATIENTID_ID', 'p:0010,0020'),
	('FOLDER_TITLE', 'e:0008,0050');
INSERT IGNORE INTO xds_encounter_folder_field_mapping (xds_folder_field, ris_tag) VALUES
	('PATIENTID_ID', 'p:0010,0020'),
	('FOLDER_TITLE', 'o:WAIT,0203');

-- The print-job sharing (PJobSharingJobMonitor): the exam time, which PJobSharingJobExamTimeProcessor
-- and the PACS sync name e:0008,0030; the RIS tags of the DICOM attributes the film images are
-- stamped with (PJobStudyFieldTagMapper; the DICOM service requires patient id and name, study
-- date and time and modality); the EA's XDS source id of its study documents, which a withdrawal
-- names (DicomServiceUtil.getSoapRequest); and the EA's study lookup, which answers a study's
-- document entry UUID (RISAssociationLoader), here the stand-in stubs/ea/EAStandIn.java, which is
-- also the DICOM store SCP of xds.dicom.* above.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('0008,0030', 'TM', 'ExamInfo', 'PreExamExamTime', 'VARCHAR(16)', 'Time the exam was done');
INSERT IGNORE INTO pjob_study_field_mapping (ris_tag, ea_tag) VALUES
	('p:0010,0020', 'TAG00100020'),
	('p:0010,0010', 'TAG00100010'),
	('p:0010,0040', 'TAG00100040'),
	('e:0008,0050', 'TAG00080050'),
	('e:0008,0020', 'TAG00080020'),
	('e:0008,0030', 'TAG00080030'),
	('m:0008,0060', 'TAG00080060');
INSERT IGNORE INTO xds_code (xds_code_id, code_name, code, display_name, scheme_name) VALUES
	(20, 'EA_SOURCEID', '1.2.840.113619.6.197.7', 'EA document source', NULL);
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'EA4ImageRepositoryURL', 'SERVER_CATEGORY', 'http://127.0.0.1:8092/ea/study', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key = 'EA4ImageRepositoryURL'
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
