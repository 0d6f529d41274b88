-- Department duty schedules, modality schedules and reminders.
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

-- The staff categories of an exam (ExamStaffCategoryLookupTM); tag is the exam field, without
-- its two-letter table prefix, that the duty staff of the category fill (tech.DSGetDutyUser).
CREATE TABLE IF NOT EXISTS ExamStaffCategoryLookup (
	ExamStaffCategoryID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	ExamStaffCategoryName VARCHAR(64),
	tag VARCHAR(64)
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
-- Modality schedules (modalityschedule, modalityscheduleperiod)
-- ---------------------------------------------------------------------------------------------

-- Dates are yyyy-MM-dd and times HH:mm text, compared as strings; a slot covers [start, end).
CREATE TABLE IF NOT EXISTS ModalityScheduleSlot (
	modality_schedule_slot_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modality_schedule_slot_modality_id INT NOT NULL,
	modality_schedule_slot_date VARCHAR(10) NOT NULL,
	modality_schedule_slot_start_time VARCHAR(8) NOT NULL,
	modality_schedule_slot_end_time VARCHAR(8) NOT NULL,
	KEY idx_mss_modality_date (modality_schedule_slot_modality_id, modality_schedule_slot_date)
) DEFAULT CHARSET=utf8;

-- Up to limit_number exams of the comma-separated procedures in the slot; a single rule with no
-- procedures and limit 0 closes the slot.
CREATE TABLE IF NOT EXISTS ModalityScheduleRule (
	modality_schedule_rule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modality_schedule_slot_id INT NOT NULL,
	modality_schedule_rule_precedure_ids VARCHAR(1024),
	modality_schedule_rule_limit_number INT NOT NULL DEFAULT 0,
	KEY idx_msr_slot (modality_schedule_slot_id)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS modality_schedule_reserve_period (
	reserve_period_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	modality_id INT NOT NULL,
	schedule_date VARCHAR(10) NOT NULL,
	period_start_time VARCHAR(8) NOT NULL,
	period_end_time VARCHAR(8) NOT NULL,
	contact_person_name VARCHAR(64),
	contact_person_telephone VARCHAR(32),
	memo VARCHAR(1024),
	KEY idx_msrp_modality_date (modality_id, schedule_date)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS modality_schedule_extend_period (
	modality_id INT NOT NULL,
	schedule_date VARCHAR(10) NOT NULL,
	period_start_time VARCHAR(8) NOT NULL,
	period_end_time VARCHAR(8) NOT NULL,
	KEY idx_msep_modality_date (modality_id, schedule_date)
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS modality_schedule_disactive_period (
	modality_id INT NOT NULL,
	schedule_date VARCHAR(10) NOT NULL,
	period_start_time VARCHAR(8) NOT NULL,
	period_end_time VARCHAR(8) NOT NULL,
	KEY idx_msdp_modality_date (modality_id, schedule_date)
) DEFAULT CHARSET=utf8;

-- Schedule templates (scheduletemplate): 30-catalog.sql creates schedule_template with its id
-- and name, since ProcedureStepInfo refers to it; its other columns are this part's.
CREATE TABLE IF NOT EXISTS schedule_template (
	schedule_template_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	schedule_template_name VARCHAR(128)
) DEFAULT CHARSET=utf8;
ALTER TABLE schedule_template ADD COLUMN IF NOT EXISTS url VARCHAR(512);
ALTER TABLE schedule_template ADD COLUMN IF NOT EXISTS state VARCHAR(16);
ALTER TABLE schedule_template ADD COLUMN IF NOT EXISTS grouphospital_id INT;
ALTER TABLE schedule_template ADD COLUMN IF NOT EXISTS displayOrder INT NOT NULL DEFAULT 0;

CREATE TABLE IF NOT EXISTS rel_modtype_scheduletemplate (
	modtype_scheduletemplate_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	schedule_template_id INT NOT NULL,
	ModalityTypeID INT NOT NULL,
	KEY idx_rmst_template (schedule_template_id)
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

-- The highest status of the exam's reminder tasks (ReminderTask, ExamInfoTM.setReminderPrioritybyID).
ALTER TABLE ExamInfo ADD COLUMN IF NOT EXISTS ReminderPriority INT NOT NULL DEFAULT 0;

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

-- owner_type and admin_type hold a reminder_consumer_type.type_name.
CREATE TABLE IF NOT EXISTS reminder_level (
	level_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	level_name VARCHAR(64),
	priority INT NOT NULL DEFAULT 0,
	owner_type VARCHAR(64),
	admin_type VARCHAR(64),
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

-- ---------------------------------------------------------------------------------------------
-- Schedule groups and their users (schedulerole, ScheduleRoleDAO)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS schedulerole_group (
	group_name VARCHAR(64) NOT NULL PRIMARY KEY
) DEFAULT CHARSET=utf8;

CREATE TABLE IF NOT EXISTS schedulerole_user (
	group_name VARCHAR(64) NOT NULL,
	user_name VARCHAR(64) NOT NULL,
	PRIMARY KEY (group_name, user_name)
) DEFAULT CHARSET=utf8;

-- ---------------------------------------------------------------------------------------------
-- Seed rows
-- ---------------------------------------------------------------------------------------------

-- The message dispatchers a reminder level can send through (task.dispatch).
INSERT IGNORE INTO reminder_type (remind_type_id, remind_type_name, remind_type_imp_class) VALUES
	(1, 'None', 'com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.ImplEmptyReminderMessageDispatcher'),
	(2, 'RIS Notice', 'com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.ImplRISNoticeReminderMessageDispatcher'),
	(3, 'RIS SMS', 'com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.ImplRISSMSReminderMessageDispatcher'),
	(4, 'SMS', 'com.ge.med.dragon.rispacs.exam.reminder.task.dispatch.ImplSMSReminderMessageDispatcher');

-- Who gets a reminder (consumer): a level names its owner and admin types by type_name. The
-- other parsers (user group, duty technician, RIS tag) take a site's own in_param.
INSERT IGNORE INTO reminder_consumer_type (consumer_type_id, type_name, in_param, person_id, impl_class_name) VALUES
	(1, 'None', '', 0, 'com.ge.med.dragon.rispacs.exam.reminder.consumer.ImplEmptyConsumerParser');

-- Days after the reference time at which an exam reminder task is overdue
-- (ExamReminderTaskManager.getOverDueDays), and after which an overdue reminder task lapses
-- (ReminderConfig.lapseDays); global property, site level.
INSERT IGNORE INTO configuration_item (configuration_item_type, configuration_item_key, configuration_item_category,
		configuration_item_value, configuration_item_default_level) VALUES
	('PROPERTIES_TYPE', 'ReminderLapseDays', 'SERVER_CATEGORY', '7', 'SITE_LEVEL');
INSERT INTO configuration_item_value (configuration_item_id, configuration_item_value, configuration_item_value_level,
		configuration_item_value_owner)
	SELECT i.configuration_item_id, i.configuration_item_value, 'SITE_LEVEL', NULL
	FROM configuration_item i
	WHERE i.configuration_item_type = 'PROPERTIES_TYPE' AND i.configuration_item_key = 'ReminderLapseDays'
		AND NOT EXISTS (SELECT 1 FROM configuration_item_value v
			WHERE v.configuration_item_id = i.configuration_item_id AND v.configuration_item_value_level = 'SITE_LEVEL');
