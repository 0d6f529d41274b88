-- Part 9: department duty schedules, modality schedules and reminders.
-- Only the columns this part's SQL uses. Tables read here but owned by other parts are left to
-- them: PersonInfo, ModalityInfo, modalitydept, DiagnosisGroupInfo, ExamInfo, ProcedureStepInfo
-- (catalog/data parts), JobRole and StaffRoleRelation (staff part).

-- ---------------------------------------------------------------------------------------------
-- Department duty schedule (deptschedule, db.tableviewman.DS*TM, DutyStatusTM)
-- ---------------------------------------------------------------------------------------------

-- StartTime/EndTime are "HH:mm" text; a period may cross midnight (20:00 - 08:00).
CREATE TABLE IF NOT EXISTS DSDutyPeriod (
	DPID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DPName VARCHAR(64),
	StartTime VARCHAR(16),
	EndTime VARCHAR(16),
	IsValid INT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

-- A duty category is a named duty over one period; ResourceType/ResourceID tie it to a
-- department (1), modality (2) or diagnosis group (3).
CREATE TABLE IF NOT EXISTS DSDutyCategory (
	DCID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DCName VARCHAR(128),
	DPID INT,
	DCIndex INT NOT NULL DEFAULT 0,
	IsValid INT NOT NULL DEFAULT 1,
	ResourceType INT,
	ResourceID INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS DSUserGroupOfDC (
	groupid INT NOT NULL,
	DCID INT NOT NULL,
	ExamStaffCategoryID INT,
	KEY idx_dsug_dc (DCID),
	KEY idx_dsug_group (groupid)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ds_dutycategory_resource (
	dc_resource_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DCID INT NOT NULL,
	resource_type INT,
	resource_id INT,
	KEY idx_dsres_dc (DCID)
) DEFAULT CHARSET=utf8;

-- One duty of a category on one day (compared with NOW(), so DATETIME).
CREATE TABLE IF NOT EXISTS DSDutyInstance (
	DIID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	DCID INT NOT NULL,
	StartDatetime DATETIME,
	EndDatetime DATETIME,
	KEY idx_dsdi_dc (DCID),
	KEY idx_dsdi_start (StartDatetime)
) DEFAULT CHARSET=utf8;

-- Staff put on a duty instance, in a role (JobRole.JobRoleID).
CREATE TABLE IF NOT EXISTS DSUserOfDI (
	DIID INT NOT NULL,
	RoleID INT NOT NULL,
	UserID INT NOT NULL,
	schedule_status INT,
	present_status INT,
	KEY idx_dsudi_di (DIID),
	KEY idx_dsudi_user (UserID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ds_status (
	dsstatus_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	dsstatus_name VARCHAR(64),
	dsstatus_groupid INT,
	default_value INT NOT NULL DEFAULT 0,
	is_visible INT NOT NULL DEFAULT 1,
	is_active INT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS DSTableMemo (
	GroupIDs VARCHAR(255),
	MemoDate VARCHAR(32),
	MemoDetail TEXT
) DEFAULT CHARSET=utf8;

-- Working/holiday days of a month: wdate is yyyy-MM-dd, month is yyyy-MM.
CREATE TABLE IF NOT EXISTS workdateconfig (
	wdate VARCHAR(10) NOT NULL,
	flag VARCHAR(16) NOT NULL,
	month VARCHAR(7) NOT NULL,
	KEY idx_wdc_month (month, flag)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Reminders (reminder, db.tableviewman.Reminder*TM)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS ReminderRule (
	ruleid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ruleName VARCHAR(128),
	ruleDesc VARCHAR(255),
	`condition` TEXT,
	startPointType VARCHAR(64),
	endPointType VARCHAR(64),
	overDue INT NOT NULL DEFAULT 0,
	warning INT NOT NULL DEFAULT 0,
	critical INT NOT NULL DEFAULT 0,
	timingtype INT NOT NULL DEFAULT 0,
	active TINYINT(1) NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ReminderTask (
	TaskID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamID INT NOT NULL,
	RuleID INT NOT NULL,
	WarningTime DATETIME,
	CriticalTime DATETIME,
	OverDueTime DATETIME,
	TaskStatus INT NOT NULL DEFAULT 0,
	StartpointType VARCHAR(64),
	EndpointType VARCHAR(64),
	KEY idx_rt_exam (ExamID, RuleID)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS ReminderResult (
	ExamID INT NOT NULL,
	RuleID INT NOT NULL,
	OverDueTime DATETIME,
	ResolveTime DATETIME
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Exam reminders (exam.reminder.dao)
-- ---------------------------------------------------------------------------------------------

-- remind_type_imp_class names the IExamReminderMessageDispatcher class that sends the message.
CREATE TABLE IF NOT EXISTS reminder_type (
	remind_type_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	remind_type_name VARCHAR(64) NOT NULL,
	remind_type_imp_class VARCHAR(255)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_consumer_type (
	consumer_type_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	type_name VARCHAR(64),
	in_param VARCHAR(255),
	person_id INT,
	impl_class_name VARCHAR(255)
) DEFAULT CHARSET=utf8;

-- parameters: ';'-separated exam tags filling {1}, {2}, ... of content_text.
CREATE TABLE IF NOT EXISTS reminder_content_config (
	config_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	content_text VARCHAR(1024),
	parameters VARCHAR(1024),
	active INT NOT NULL DEFAULT 1
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_search_group (
	group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	group_name VARCHAR(128),
	logic_operator VARCHAR(16),
	valid_value VARCHAR(64)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_search_sub_group (
	sub_group_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	sub_group_name VARCHAR(128),
	logic_operator VARCHAR(16),
	valid_value VARCHAR(64),
	group_id INT NOT NULL,
	KEY idx_rssg_group (group_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_search_sub_group_conditions (
	condition_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	sub_group_id INT NOT NULL,
	condition_tag VARCHAR(64),
	operator VARCHAR(32),
	condition_values VARCHAR(1024),
	value_formatter VARCHAR(255),
	KEY idx_rssgc_sub (sub_group_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_rule (
	rule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	rule_name VARCHAR(128),
	rule_desc VARCHAR(255),
	group_logic_operator VARCHAR(16),
	search_group_id INT,
	reference_date_tag VARCHAR(64),
	reference_time_tag VARCHAR(64),
	active INT NOT NULL DEFAULT 1,
	trigger_status VARCHAR(255),
	quit_trigger_status VARCHAR(255),
	content_config_id INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_level (
	level_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	level_name VARCHAR(64),
	priority INT NOT NULL DEFAULT 0,
	owner_type INT,
	admin_type INT,
	owner_reminder_type_id INT,
	admin_reminder_type_id INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_rule_level (
	rule_id INT NOT NULL,
	level_id INT NOT NULL,
	PRIMARY KEY (rule_id, level_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_trigger_time (
	trigger_time_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	trigger_time_type VARCHAR(32),
	delay_minutes INT NOT NULL DEFAULT 0,
	trigger_date_formatter VARCHAR(64),
	trigger_time_formatter VARCHAR(64),
	search_group_id INT
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_level_trigger_time (
	level_id INT NOT NULL,
	trigger_time_id INT NOT NULL,
	PRIMARY KEY (level_id, trigger_time_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_task (
	task_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	exam_id INT NOT NULL,
	hospital_id INT,
	rule_id INT NOT NULL,
	rule_level_id INT,
	rule_level_priority INT,
	trigger_status VARCHAR(255),
	quit_trigger_status VARCHAR(255),
	overdue_time DATETIME,
	reference_datetime DATETIME,
	last_action_datetime DATETIME,
	warning_content VARCHAR(1024),
	active INT NOT NULL DEFAULT 1,
	KEY idx_rtask_exam (exam_id, rule_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS reminder_task_level (
	task_level_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	task_id INT NOT NULL,
	level_id INT NOT NULL,
	level_trigger_datetime DATETIME,
	priority INT,
	KEY idx_rtl_task (task_id)
) DEFAULT CHARSET=utf8;

-- flag is 'new' when queued, then 'success' or 'fail'.
CREATE TABLE IF NOT EXISTS reminder_task_action (
	task_action_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	task_id INT,
	rule_id INT,
	exam_id INT,
	hospital_id INT,
	level_id INT,
	priority INT,
	warning_content VARCHAR(1024),
	create_action_datetime DATETIME,
	update_action_datetime DATETIME,
	flag VARCHAR(16),
	owners VARCHAR(1024),
	owner_reminder_type VARCHAR(64),
	admins VARCHAR(1024),
	admin_reminder_type VARCHAR(64),
	memo TEXT
) DEFAULT CHARSET=utf8;
