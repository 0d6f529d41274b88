-- Film printing and print control part (com.ge.med.dragon.rispacs.pcws, ps, print and the print
-- table managers of db.tableviewman): print jobs that the print-control provider (PC) reports,
-- their printers and print SCUs, the auto-print and match rules, the print records, the film
-- print tasks handed to the print server (PS) and the print rules. Only the columns their SQL
-- uses. ExamInfo, PatientInfo, ProcedureStepInfo and UserManagement belong to other parts: only
-- the columns this part reads that they may lack are added here.

ALTER TABLE PatientInfo ADD COLUMN IF NOT EXISTS PatientID VARCHAR(64);
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS PreExamFrom VARCHAR(64);
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS ProcedureStepID INT;
-- The film count state of an exam (FilmCountStatusTM), the column of the tag PCFilmCountStatus.tag.
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS FilmCountStatus VARCHAR(16);
-- The printers of an exam's print jobs and their counts "unprinted,printed,failed,deleted"
-- (ExamInfoTM.updatePrinterPrintStatus).
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS printer VARCHAR(255);
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS printStatus VARCHAR(64);

-- Print control: printers and print SCUs as the PC provider reports them (InitPCDataService and
-- ImpPCReceiverProcess rewrite these).
CREATE TABLE IF NOT EXISTS Printer (
	PrinterID INT NOT NULL PRIMARY KEY,
	PrinterAETitle VARCHAR(64),
	Name VARCHAR(128),
	Status INT NOT NULL DEFAULT 0,
	slotCount INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS PrintSCU (
	PrintSCUID INT NOT NULL PRIMARY KEY,
	PrintSCU VARCHAR(128)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS PrintSCUPrinterRelation (
	PrinterID INT NOT NULL,
	PrintSCUID INT NOT NULL,
	KEY ix_pscu_printer (PrinterID, PrintSCUID)
) DEFAULT CHARSET=utf8;

-- Print SCUs whose jobs may match an exam on part of a field, and the characters that OCR of
-- their films confuses (PJobMatchRuleTM).
CREATE TABLE IF NOT EXISTS partial_match_supported_scu (
	print_scu_id INT NOT NULL PRIMARY KEY
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS printjob_fuzzy_match_rule (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	printscu_id INT NOT NULL,
	field_name VARCHAR(64),
	recognized_character VARCHAR(16),
	possible_character VARCHAR(64)
) DEFAULT CHARSET=utf8;

-- Print jobs, their films and the exams they are related to.
CREATE TABLE IF NOT EXISTS PrintJob (
	PJobUID VARCHAR(128) NOT NULL PRIMARY KEY,
	CreateTime DATETIME,
	RelationStatus INT NOT NULL DEFAULT 0,
	PrintStatus INT NOT NULL DEFAULT 0,
	PrinterID INT NOT NULL DEFAULT 0,
	PrintSCUID INT NOT NULL DEFAULT 0,
	AccessionNumber VARCHAR(64),
	PatientID VARCHAR(64),
	PatientName VARCHAR(128),
	PatientBirthday VARCHAR(32),
	PatientAge VARCHAR(32),
	PatientGender VARCHAR(16),
	ScanDate VARCHAR(32),
	SessionLabel VARCHAR(128),
	Procedures VARCHAR(512),
	filmCount INT NOT NULL DEFAULT 0,
	KEY ix_printjob_relation (RelationStatus, CreateTime)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS Film (
	FilmUID VARCHAR(128) NOT NULL PRIMARY KEY,
	PJobUID VARCHAR(128),
	ImageDisplayFormat VARCHAR(64),
	ImagePath VARCHAR(512),
	FilmSize VARCHAR(32),
	KEY ix_film_pjob (PJobUID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ExamPJobRelation (
	ExamID INT NOT NULL,
	PJobUID VARCHAR(128) NOT NULL,
	RelationTime DATETIME,
	KEY ix_epr_exam (ExamID),
	KEY ix_epr_pjob (PJobUID)
) DEFAULT CHARSET=utf8;

-- Print jobs whose print result is not yet written to the records (PrintJobCache).
CREATE TABLE IF NOT EXISTS PrintJobCache (
	PJobPRecordID INT NOT NULL DEFAULT 0,
	PJobUID VARCHAR(128) NOT NULL,
	PrintStatus INT NOT NULL DEFAULT 0,
	PrinterID INT NOT NULL DEFAULT 0,
	KEY ix_pjcache_pjob (PJobUID)
) DEFAULT CHARSET=utf8;

-- Print records: one per print of an exam, one per printed job and one per printed film.
CREATE TABLE IF NOT EXISTS ExamPRecord (
	ExamPRecordID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	DistributorID INT,
	DistributorName VARCHAR(64),
	PrintTime DATETIME,
	IsReprint VARCHAR(4),
	ReprintReason VARCHAR(255),
	ReportID INT NOT NULL DEFAULT 0,
	KEY ix_examprecord_exam (ExamID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS PJobPRecord (
	PJobPRecordID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamPRecordID INT NOT NULL DEFAULT 0,
	PJobUID VARCHAR(128),
	PrintStatus INT NOT NULL DEFAULT 0,
	PrinterID INT NOT NULL DEFAULT 0,
	KEY ix_pjobprecord_pjob (PJobUID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS FilmPRecord (
	PJobPRecordID INT NOT NULL,
	FilmUID VARCHAR(128),
	KEY ix_filmprecord (PJobPRecordID)
) DEFAULT CHARSET=utf8;

-- Rules: which exams print on which printer without a user (AutoPrintRule), which exam fields a
-- print job is matched on (PJobMatchRule), and when an exam may be printed (PrintRule).
CREATE TABLE IF NOT EXISTS AutoPrintRule (
	AutoPrintRuleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	PreExamFrom VARCHAR(64),
	ActiveStatus INT NOT NULL DEFAULT 1,
	DistributorID INT,
	PrintSCUID INT,
	PrinterID INT,
	CreateTime DATETIME,
	OperateTime DATETIME,
	isDisplay INT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS PJobMatchRule (
	PJobMatchRuleID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	`Rank` INT NOT NULL DEFAULT 0,
	RISTag VARCHAR(64),
	Operator VARCHAR(16),
	PJobField VARCHAR(64),
	Description VARCHAR(255)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS PrintRule (
	ruleid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ruleName VARCHAR(128),
	ruleDesc VARCHAR(255),
	`condition` TEXT,
	printableStatus VARCHAR(64),
	tempTip VARCHAR(255),
	active INT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

-- Film print (PS): print servers, their cameras, the tasks, the exams of each task, each
-- modality's default camera and the memos of reprints.
CREATE TABLE IF NOT EXISTS FilmPrintServer (
	ServerID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	IPAddress VARCHAR(64),
	HostName VARCHAR(128),
	Active INT NOT NULL DEFAULT 1,
	IsDefault INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS FilmPrintCamera (
	CameraUID VARCHAR(128) NOT NULL PRIMARY KEY,
	CameraName VARCHAR(128),
	CameraDescription VARCHAR(255),
	CameraClazz VARCHAR(64),
	CameraClass VARCHAR(64)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS FilmPrint (
	FilmPrintID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	RequestorUserID INT,
	RequestorUserName VARCHAR(64),
	PrintStat INT NOT NULL DEFAULT 0,
	CameraUID VARCHAR(128),
	CameraClass VARCHAR(64),
	MediumSize VARCHAR(32),
	ConsumerUserID INT,
	ConsumerUserName VARCHAR(64),
	Copies INT NOT NULL DEFAULT 1,
	PrintPriority INT NOT NULL DEFAULT 0,
	RequestDateTime DATETIME,
	Portrait INT NOT NULL DEFAULT 0,
	-- text: FilmPrintManager.updateFilmPrintTask writes them as strings, "" while unset
	ConsumeDateTime VARCHAR(32),
	CompleteDateTime VARCHAR(32),
	NrOfFilms INT NOT NULL DEFAULT 0,
	Isdl MEDIUMTEXT,
	Ldl MEDIUMTEXT,
	PrintServerIP VARCHAR(64),
	ErrorInfo VARCHAR(1024),
	JobQueueUID VARCHAR(128),
	ViewportAnnotation INT NOT NULL DEFAULT 0,
	ImageAnnotation INT NOT NULL DEFAULT 0,
	Header INT NOT NULL DEFAULT 0,
	IsReport INT NOT NULL DEFAULT 0,
	TrueSize INT NOT NULL DEFAULT 0,
	StsStatus INT NOT NULL DEFAULT 0,
	Gsps MEDIUMTEXT,
	Sheets INT NOT NULL DEFAULT 0,
	KEY ix_filmprint_queue (JobQueueUID),
	KEY ix_filmprint_state (StsStatus, PrintStat)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ExamFilmPrint (
	FilmPrintID INT NOT NULL,
	ExamID INT NOT NULL,
	KEY ix_examfilmprint_exam (ExamID),
	KEY ix_examfilmprint_print (FilmPrintID)
) DEFAULT CHARSET=utf8;

-- Film print state per exam (PrintStatusDBHelper).
CREATE TABLE IF NOT EXISTS ExamStatisticInfo (
	ExamID INT NOT NULL PRIMARY KEY,
	-- one count per print status, "0,0,0,0,0,0,0,0,0,0"
	FilmPrintStatus VARCHAR(64)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS filmprint_default_camera (
	ModalityID VARCHAR(16) NOT NULL,
	gui_item VARCHAR(64) NOT NULL,
	camera_name VARCHAR(128),
	PRIMARY KEY (ModalityID, gui_item)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS filmprint_repeat_memo (
	fp_repeat_memo_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	content VARCHAR(1024),
	create_user_id INT,
	create_time DATETIME,
	filmprint_id INT NOT NULL,
	KEY ix_fp_repeat_memo (filmprint_id)
) DEFAULT CHARSET=utf8;

-- Global properties of printing (ConfigUtil, site level). The two integrations stay off (seeded
-- by 40-registration.sql); PCProviderServiceURL points at the print-control stand-in
-- (stubs/pcprovider) on this machine. 'PSController' is the service name that the print server
-- stand-in (stubs/printserver) registers under.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'PCProviderServiceURL', 'SERVER_CATEGORY', 'http://127.0.0.1:18088/PCProviderService', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'PC.RetryTimes', 'SERVER_CATEGORY', '3', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'PC.SleepTime', 'SERVER_CATEGORY', '2', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'ignoreRelateResult', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'PrintLimit', 'SERVER_CATEGORY', '3', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'PSController.autoRetrieveImage', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'isPCFilmCountStatusOpen', 'SERVER_CATEGORY', 'false', 'SITE_LEVEL'),
	('PROPERTIES_TYPE', 'PCFilmCountStatus.tag', 'SERVER_CATEGORY', 'e:WAIT,0880', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE'
		AND i.configuration_item_key IN ('PCProviderServiceURL', 'PC.RetryTimes', 'PC.SleepTime', 'ignoreRelateResult',
			'PrintLimit', 'PSController.autoRetrieveImage', 'isPCFilmCountStatusOpen', 'PCFilmCountStatus.tag')
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');

-- The tag of PCFilmCountStatus.tag (t_tag: 40-registration.sql).
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0880', 'CS', 'ExamInfo', 'FilmCountStatus', 'VARCHAR(16)', 'Film count status');

-- The tags of the print tables that the PC messages (PCJMSMessageBuilder) and the print job and
-- record searches name.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0599', 'LO', 'PrintSCU', 'PrintSCU', 'VARCHAR(128)', 'Print SCU'),
	('WAIT,0607', 'UI', 'PrintJob', 'PJobUID', 'VARCHAR(128)', 'Print job UID'),
	('WAIT,0610', 'IS', 'PrintJob', 'PrintStatus', 'INT', 'Print status'),
	('WAIT,0621', 'IS', 'ExamPRecord', 'ExamPRecordID', 'INT', 'Exam print record ID'),
	('WAIT,0641', 'IS', 'AutoPrintRule', 'AutoPrintRuleID', 'INT', 'Auto-print rule ID'),
	('WAIT,0642', 'LO', 'AutoPrintRule', 'PreExamFrom', 'VARCHAR(64)', 'Exam source'),
	('WAIT,0643', 'IS', 'AutoPrintRule', 'ActiveStatus', 'INT', 'Active status'),
	('WAIT,0644', 'IS', 'AutoPrintRule', 'PrintSCUID', 'INT', 'Print SCU ID'),
	('WAIT,0645', 'IS', 'AutoPrintRule', 'PrinterID', 'INT', 'Printer ID'),
	('WAIT,0646', 'DT', 'AutoPrintRule', 'CreateTime', 'DATETIME', 'Create time'),
	('WAIT,0647', 'DT', 'AutoPrintRule', 'OperateTime', 'DATETIME', 'Operate time'),
	('WAIT,0648', 'IS', 'AutoPrintRule', 'DistributorID', 'INT', 'Distributor ID'),
	('WAIT,0649', 'IS', 'Printer', 'PrinterID', 'INT', 'Printer ID'),
	('WAIT,0650', 'LO', 'Printer', 'Name', 'VARCHAR(128)', 'Printer name'),
	('WAIT,0652', 'IS', 'Printer', 'Status', 'INT', 'Printer status');

-- The film print task's tag (fp:), by which the PS status message (PSJMSMessageBuilder) finds a
-- task's exams.
INSERT IGNORE INTO t_tag (tag, dcmtype, tablename, feildname, feildtype, description) VALUES
	('WAIT,0381', 'IS', 'FilmPrint', 'FilmPrintID', 'INT', 'Film print ID');

-- The default match rules (the rules of one rank must all hold; a rank whose only condition is
-- the accession number counts only for the SCUs of partial_match_supported_scu): a print job
-- belongs to the exam with its accession number and patient ID, else to the one exam of its
-- patient ID and name.
INSERT IGNORE INTO PJobMatchRule (PJobMatchRuleID, `Rank`, RISTag, Operator, PJobField, Description) VALUES
	(1, 1, 'e:0008,0050', 'equal', 'accessionNumber', 'Accession number'),
	(2, 1, 'p:0010,0020', 'equal', 'patientID', 'Patient ID'),
	(3, 2, 'p:0010,0020', 'equal', 'patientID', 'Patient ID'),
	(4, 2, 'p:0010,0010', 'equal', 'patientName', 'Patient name');
