/*
 * Gives each audit event property a fixed name string, with the constants sorted by constant name.
 * Each one is a compile-time constant, so the Java compiler copies its value into every class that
 * uses it, and a changed value reaches those classes only when they are recompiled.
 */
package com.ge.med.dragon.rispacs.audittrail;

/**
 * Names of the properties recorded with audit events (the name column of the event property
 * tables).
 */
public final class EventPropertyConstants {

	public static final String ABRRIVATION = "Abbreviation";

	/**
	 * The recorded name is the value, not the constant name: ACCID is written as
	 * "AccessionNumber", so any text that compares property names must use the value.
	 */
	public static final String ACCID = "AccessionNumber";

	public static final String APPROVERID = "ApproverID";

	public static final String AUTOMATCH = "AutoMatch";

	public static final String AUTOPRINTRULE_ID = "AutoPrintRuleID";

	public static final String AUTOPRINTRULE_STATUS = "AutoPrintRuleStatus";

	public static final String BODYPART = "BodyPart";

	public static final String DAYS = "Days";

	public static final String DEPARTMENTNAME = "DepartmentName";

	/**
	 * DESC records "Description". Other descriptions have their own values, such as USERGROUPDESC
	 * with "UserGroupDescription", so each kind of description stays apart in the name column.
	 */
	public static final String DESC = "Description";

	public static final String DESTPACSEXAMUID = "DestPACSExamUID";

	public static final String DESTPATID = "DestPatientID";

	public static final String DIAGNOSTICGROUP = "DiagnosticGroup";

	public static final String DICCATEGORY_DESCRITPTION = "DictionaryCategoryDescription";

	public static final String DICCATEGORY_NAME = "DictionaryCategoryName";

	public static final String DICCATEGORY_STATUS = "DictionaryCategoryStatus";

	public static final String DICCATEGORY_TAG = "DictionaryCategoryTag";

	public static final String ENDTIME = "EndTime";

	public static final String ENHANCEMENT = "Enhancement";

	public static final String EXAM_ID = "ExamID";

	public static final String EXPOSURETIMES = "ExposureTimes";

	public static final String FILMAMOUNT = "FilmAmount";

	public static final String FUNCTIONPRIVILEGE = "FunctionPrivilege";

	/**
	 * "ID" alone names no type of thing. The more specific constants, such as EXAM_ID or
	 * MODALITYID, keep their own values, so no two constants share a value and each recorded name
	 * maps back to one constant.
	 */
	public static final String ID = "ID";

	public static final String INJECTTIMES = "InjectTimes";

	public static final String INTERVAL = "Interval";

	public static final String IP = "IP";

	public static final String ISAUTOEXAMED = "IsAutoExamed";

	public static final String ISORDERMATCH = "IsOrderMatch";

	public static final String LEVEL = "Level";

	public static final String MATCHRULE = "MatchRule";

	public static final String MEMO = "Memo";

	public static final String MODALITYABBR = "ModalityAbbreviation";

	public static final String MODALITYDEPT = "ModalityDepartment";

	public static final String MODALITYID = "ModalityID";

	public static final String MODALITYLOCATION = "ModalityLocation";

	public static final String MODALITYNAME = "ModalityName";

	public static final String MODALITYTYPE = "ModalityType";

	public static final String NAME = "Name";

	public static final String NEWGROUPID = "NewGroupID";

	public static final String OLDGROUPID = "OldGroupID";

	public static final String OLDORDERID = "OldOrderID";

	public static final String OLDPATIENTINTRAID = "OldPatientIntraID";

	/**
	 * PATANDORDERXML records the spelled-out "PatientAndOrderXML", not the constant name.
	 */
	public static final String PATANDORDERXML = "PatientAndOrderXML";

	public static final String PATH = "Path";

	public static final String PATIENT_FROM = "PatientFrom";

	public static final String PERFORMEDTECHNICDESC = "PerformedTechnicDescription";

	public static final String PORT = "Port";

	public static final String PREEXAM = "PreExam";

	public static final String PREPOSTFIX = "PrePostfix";

	public static final String PRINTER_ID = "PrinterID";

	public static final String PRINTJOB_ID = "PrintJobID";

	public static final String PRINTSCU_ID = "PrintSCUID";

	public static final String PRINT_STATUS = "PrintStatus";

	public static final String PRIORITY = "Priority";

	public static final String PROCEDURECODE = "ProcedureCode";

	public static final String PROCEDUREID = "ProcedureID";

	public static final String PROCEDURENAME = "ProcedureName";

	public static final String PROCSTEPDESC = "ProcedureStepDescription";

	public static final String PROCSTEPNAME = "ProcedureStepName";

	/**
	 * The PS_ constants drop their prefix in the value, so FilmPrintID, PrintCamera and
	 * PrintPriority are the names written. PS_PRINT_PRIORITY ("PrintPriority") therefore differs
	 * from PRIORITY ("Priority").
	 */
	public static final String PS_FILM_PRINT_ID = "FilmPrintID";

	public static final String PS_PRINT_CAMERA = "PrintCamera";

	public static final String PS_PRINT_PRIORITY = "PrintPriority";

	public static final String RAICONFIGURATION = "RAIConfiguration";

	public static final String RECALLEDFILENAME = "RecalledFileName";

	public static final String REPORTID = "ReportID";

	public static final String RESERVEDACCOUNT1 = "ReservedAccount1";

	public static final String RESERVEDACCOUNT2 = "ReservedAccount2";

	public static final String SCHEDULEXML = "ScheduleXML";

	public static final String SCPAETITLE = "SCPAETitle";

	public static final String SCUAETITLE = "SCUAETitle";

	public static final String SHORTCUT = "Shortcut";

	public static final String SOURCEPACSEXAMUID = "SourcePACSExamUID";

	public static final String STARTTIME = "StartTime";

	public static final String STATIONNAME = "StationName";

	public static final String STATUS = "Status";

	/**
	 * STUDYUID records the full "StudyInstanceUID", the DICOM attribute name.
	 */
	public static final String STUDYUID = "StudyInstanceUID";

	public static final String SUBMITTERID = "SubmitterID";

	public static final String TYPE = "Type";

	public static final String USERGROUPDESC = "UserGroupDescription";

	public static final String USERGROUPID = "UserGroupID";

	public static final String USERGROUPNAME = "UserGroupName";

	public static final String USERID = "UserID";

	public static final String USERLOGINNAME = "UserLoginName";

	/**
	 * NAME, USERNAME and USERLOGINNAME hold three separate values ("Name", "UserName",
	 * "UserLoginName"), so the constant chosen for an event fixes the name recorded for it.
	 */
	public static final String USERNAME = "UserName";

	public static final String WORKLOAD = "Workload";

	/**
	 * No instances are made; the constants are reached through the class name.
	 */
	private EventPropertyConstants() {
	}
}
