/*
 * Maps string service names to implementation classes and builds instances of those classes
 * locally by reflection. initMap fills the registry returned by the inherited getNames() with one
 * name-to-class pair per put call. getNewObject turns a given class into a new object through its
 * no-argument constructor; the service name it receives is used only in the error log, so the
 * class alone decides what gets built. When construction fails with an instantiation or access
 * error, the method returns null instead of throwing, so any code that uses its result must handle
 * a null service.
 */
package com.ge.med.dragon.rispacs.service;

import com.ge.med.catcorb.bodypart.ImpBodyPartMgmt;
import com.ge.med.catcorb.category.ImpCategoryMgmt;
import com.ge.med.catcorb.category.ImpDataCategoryConfigMgmt;
import com.ge.med.catcorb.category.ImpKeywordCategoryMgmt;
import com.ge.med.catcorb.category.ImpKeywordItemMgmt;
import com.ge.med.catcorb.deptinfo.ImpDeptInfoMgmt;
import com.ge.med.catcorb.diagnosisgroup.ImpDiagnosisGroupMgmt;
import com.ge.med.catcorb.druginfo.ImpDrugMgmt;
import com.ge.med.catcorb.iteminfo.ImpItemMgmt;
import com.ge.med.catcorb.iwmatch.ImpIWMatchRuleItemMgmt;
import com.ge.med.catcorb.modality.ImpModalityMgmt;
import com.ge.med.catcorb.modality.ImpModalityTypeMgmt;
import com.ge.med.catcorb.privilege.ImpPermissionGain;
import com.ge.med.catcorb.privilege.data.ImpDataCategory;
import com.ge.med.catcorb.privilege.feature.ImpFeatureMgmt;
import com.ge.med.catcorb.privilege.group.ImpGroupMgmt;
import com.ge.med.catcorb.privilege.reporting.ImpReportingInfoMgmt;
import com.ge.med.catcorb.privilege.user.ImpUserMgmt;
import com.ge.med.catcorb.probodypart.ImpProBodyPartMgmt;
import com.ge.med.catcorb.procedure.ImpProcedureMgmt;
import com.ge.med.catcorb.procedurestep.ImpProcedureStepMgmt;
import com.ge.med.catcorb.reporttemplate.ImpDiagnosisReportTemplateMgmt;
import com.ge.med.catcorb.scpinfo.ImpScpInfoMgmt;
import com.ge.med.catcorb.scuinfo.ImpScuInfoMgmt;
import com.ge.med.catcorb.subbodypart.ImpSubBodyPartMgmt;
import com.ge.med.catcorb.subprocedurestep.ImpSubProcedureStepMgmt;
import com.ge.med.connection.ImpConnectionParameter;
import com.ge.med.dragon.rispacs.adminnotice.ImpNoticeServiceMgmt;
import com.ge.med.dragon.rispacs.audittrail.ImpAuditMgmt;
import com.ge.med.dragon.rispacs.billing.ImplBilling;
import com.ge.med.dragon.rispacs.cache.resource.ResourceManager;
import com.ge.med.dragon.rispacs.configuration.ImpConfigurationManager;
import com.ge.med.dragon.rispacs.consumablematerial.ImplConsumableMaterialMgmt;
import com.ge.med.dragon.rispacs.consumablematerial.ImplConsumableMaterialVendorMgmt;
import com.ge.med.dragon.rispacs.consumablematerial.ImplExamConsumableMaterialMgmt;
import com.ge.med.dragon.rispacs.consumablematerial.ImplModalityDefaultConsumableMaterialMgmt;
import com.ge.med.dragon.rispacs.deptschedule.ImpDeptSchedule;
import com.ge.med.dragon.rispacs.deptschedule.ImpWorkDateConfig;
import com.ge.med.dragon.rispacs.dictionary.ImplNoteDicitonaryMgmt;
import com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.ImpDSAClinicalDiagnoseMgmt;
import com.ge.med.dragon.rispacs.dsa.followup.ImpDSAFollowUpMgmt;
import com.ge.med.dragon.rispacs.dsa.material.ImpDSAMaterialMgmt;
import com.ge.med.dragon.rispacs.dsa.technic.ImpPerformedTechnicMgmt;
import com.ge.med.dragon.rispacs.earisserverconfig.ImpEARisserverConfigMgmt;
import com.ge.med.dragon.rispacs.exam.reminder.ImplExamReminderTriggerTimeMgmt;
import com.ge.med.dragon.rispacs.exam.reminder.ImplExamReminderTypeMgmt;
import com.ge.med.dragon.rispacs.exam.reminder.ImplSearchGroupMgmt;
import com.ge.med.dragon.rispacs.examinfoextend.ImplExamInfoExtendMgmt;
import com.ge.med.dragon.rispacs.extendnotify.ImpExtendNotifyMgmt;
import com.ge.med.dragon.rispacs.followup.ImpFReportInfo;
import com.ge.med.dragon.rispacs.fulltext.ImpFullTextSearchMgmt;
import com.ge.med.dragon.rispacs.grouphospital.ImpGroupHospitalMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backup.ImpBackupServerMgmt;
import com.ge.med.dragon.rispacs.grouphospital.backupsession.ImpBackupSessionMgmt;
import com.ge.med.dragon.rispacs.integration.ImpDomainMappingConfig;
import com.ge.med.dragon.rispacs.integration.catalogsync.ImpDataSyncMgt;
import com.ge.med.dragon.rispacs.jms.ImpTagRegistrar;
import com.ge.med.dragon.rispacs.jobrole.ImpJobRoleMgmt;
import com.ge.med.dragon.rispacs.knowbase.ImpKnowbaseKeywordCategoryManager;
import com.ge.med.dragon.rispacs.knowbase.ImpKnowbaseKeywordItemManager;
import com.ge.med.dragon.rispacs.knowbase.ImpKnowbaseManager;
import com.ge.med.dragon.rispacs.management.ThreadMonitorService;
import com.ge.med.dragon.rispacs.modalityschedule.ImpModalityScheduleMgmt;
import com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod.ImpModalitySchedulePeriodMgmt;
import com.ge.med.dragon.rispacs.modalityschedule.modalityscheduleperiod.ImpReserveSchedulePeriodMgmt;
import com.ge.med.dragon.rispacs.patientattached.ImplPatientAttachedInfoMgmt;
import com.ge.med.dragon.rispacs.pcws.ImpAutoPrintRuleProcess;
import com.ge.med.dragon.rispacs.pcws.ImpPJobMatchRuleProcess;
import com.ge.med.dragon.rispacs.pcws.ImpPrintJobProcess;
import com.ge.med.dragon.rispacs.pcws.ImpPrintProcess;
import com.ge.med.dragon.rispacs.ppm.ImplPostProcessMgmt;
import com.ge.med.dragon.rispacs.print.ImpPrintService;
import com.ge.med.dragon.rispacs.ps.ImpPSControllerHAProxy;
import com.ge.med.dragon.rispacs.ps.ImpPSManager;
import com.ge.med.dragon.rispacs.qa.match.ImpQAMatchMgmt;
import com.ge.med.dragon.rispacs.qa.match.ImplMatch;
import com.ge.med.dragon.rispacs.qa.mobile.ImplExamConditionSummary;
import com.ge.med.dragon.rispacs.qa.mobile.ImplExamConditionSummaryProcessed;
import com.ge.med.dragon.rispacs.qa.mpps.ImplMppsMgmt;
import com.ge.med.dragon.rispacs.qc.ImpQCManager;
import com.ge.med.dragon.rispacs.qc.exceptionevent.ImplExceptionEvent;
import com.ge.med.dragon.rispacs.qc.record.ImplQualityControlRecordMgmt;
import com.ge.med.dragon.rispacs.qualitycontrol.ImpQCCheckRuleConfigMgmt;
import com.ge.med.dragon.rispacs.qualityevent.ImpQualityEventMgmt;
import com.ge.med.dragon.rispacs.reminder.ImpReminderService;
import com.ge.med.dragon.rispacs.report.myworklist.ImpMyWlMgmt;
import com.ge.med.dragon.rispacs.report.myworklist.ImpPeriodSettingMgmt;
import com.ge.med.dragon.rispacs.reporttemplate.ImpReporttemplatMgmt;
import com.ge.med.dragon.rispacs.reporttemplate.ImpReporttemplateRuleMgmt;
import com.ge.med.dragon.rispacs.richtable.ImpRTCusColorMgmt;
import com.ge.med.dragon.rispacs.schedulerole.ImplScheduleGroupMgmt;
import com.ge.med.dragon.rispacs.schedulerole.ImplScheduleRelationsMgmt;
import com.ge.med.dragon.rispacs.scheduletemplate.ImpScheduleTemplateMgmt;
import com.ge.med.dragon.rispacs.search.ImpSearchEngineer;
import com.ge.med.dragon.rispacs.staff.ImpOrgInfoMgmt;
import com.ge.med.dragon.rispacs.staff.ImpPersonMgmt;
import com.ge.med.dragon.rispacs.terminalgroup.ImpTerminalGroupMgmt;
import com.ge.med.login.ImpUserLogIn;
import com.ge.med.report.ImpRecalledReportProcess;
import com.ge.med.report.ImpReportProcess;
import com.ge.med.rispacs.ImpClientInitiateInfo;
import com.ge.med.rispacs.ImpOrderProcess;
import com.ge.med.rispacs.ImpPacsStudyMgmt;
import com.ge.med.rispacs.ImpRegistInfo;
import com.ge.med.rispacs.ImpWorklistMgmt;
import com.ge.med.rispacs.ImplExamProcess;
import com.ge.med.rispacs.integration.search.ImpIntegrationSearch;
import com.ge.med.rispacs.pacsadapter.ImpExamController;
import com.ge.med.rispacs.schedulemanagment.ImpScheduleGroupMgmt;
import com.ge.med.rispacs.schedulemanagment.ImpScheduleGroupPeriodMgmt;
import com.ge.med.rispacs.schedulemanagment.ImpScheduleGroupRuleMgmt;
import com.ge.med.rispacs.schedulemanagment.ImpScheduleModalityConfigMgmt;
import com.ge.med.rispacs.tech.ImpPsiDetailDesc;
import com.ge.med.rispacs.tech.ImpTechInfo;
import com.ge.med.scan.ImpScanProcess;
import com.ge.med.util.MiscCodeDictionary;

import org.apache.log4j.Logger;

/**
 * Supplies the LocalObjectProvider hooks: which names exist and how one object is made. Any class
 * registered here must have a no-argument constructor that this class can reach, because
 * getNewObject has no other way to build it.
 */
public class LocalServiceProvider extends LocalObjectProvider
{
	/**
	 * Shared by every instance of the provider and used only by the two failure branches of
	 * getNewObject.
	 */
	private static final Logger logger = Logger.getLogger(LocalServiceProvider.class);

	/**
	 * Fills the inherited name registry. Keys are kept exactly as written, so renaming one changes
	 * the name under which that class is registered. Keys need not match class names: "Bill" maps
	 * to ImplBilling. Some implementation classes use an Imp prefix and others Impl, so check the
	 * import when adding or moving an entry.
	 */
	@Override
	void initMap()
	{
		// The entries form no sorted list. New services have mostly been added near the end, so
		// the order of these calls carries no meaning beyond which call runs first for a repeated
		// key.
		getNames().put("Bill", ImplBilling.class);
		getNames().put("ClientInitiateInfo", ImpClientInitiateInfo.class);
		getNames().put("ConnectionParameter", ImpConnectionParameter.class);
		getNames().put("DataCategory", ImpDataCategory.class);
		getNames().put("DeptInfoMgmt", ImpDeptInfoMgmt.class);
		getNames().put("DiagnosisGroupMgmt", ImpDiagnosisGroupMgmt.class);
		getNames().put("DrugMgmt", ImpDrugMgmt.class);
		getNames().put("ExamProcess", ImplExamProcess.class);
		getNames().put("FeatureMgmt", ImpFeatureMgmt.class);
		getNames().put("GroupMgmt", ImpGroupMgmt.class);
		// The key is lowercase "match", unlike the capitalised Mgmt-style keys around it. It is
		// the name registered for ImplMatch, so it must be kept in this exact spelling.
		getNames().put("match", ImplMatch.class);
		getNames().put("ItemMgmt", ImpItemMgmt.class);
		getNames().put("KnowbaseManager", ImpKnowbaseManager.class);
		getNames().put("ModalityMgmt", ImpModalityMgmt.class);
		getNames().put("ModalityTypeMgmt", ImpModalityTypeMgmt.class);
		getNames().put("OrderProcess", ImpOrderProcess.class);
		getNames().put("PermissionGain", ImpPermissionGain.class);
		getNames().put("ProcedureMgmt", ImpProcedureMgmt.class);
		getNames().put("ProcedureStepMgmt", ImpProcedureStepMgmt.class);
		getNames().put("RegistInfo", ImpRegistInfo.class);
		// Also lowercase: "reportprocess" is the registered name for ImpReportProcess. A form such
		// as "ReportProcess" is a different string.
		getNames().put("reportprocess", ImpReportProcess.class);
		getNames().put("ScanProcess", ImpScanProcess.class);
		getNames().put("SCPInfoMgmt", ImpScpInfoMgmt.class);
		getNames().put("SCUInfoMgmt", ImpScuInfoMgmt.class);
		getNames().put("SearchEngineer", ImpSearchEngineer.class);
		getNames().put("UserLogIn", ImpUserLogIn.class);
		getNames().put("UserMgmt", ImpUserMgmt.class);
		getNames().put("IntegrationSearch", ImpIntegrationSearch.class);
		getNames().put("ExamController", ImpExamController.class);
		getNames().put("BodyPartMgmt", ImpBodyPartMgmt.class);
		// The key ends in Mgmt but the class, ImpPsiDetailDesc, does not, so the key cannot be
		// worked out from the class name.
		getNames().put("PsiDetailDescMgmt", ImpPsiDetailDesc.class);
		getNames().put("TechInfo", ImpTechInfo.class);
		getNames().put("AuditMgmt", ImpAuditMgmt.class);
		getNames().put("TagRegistrar", ImpTagRegistrar.class);
		getNames().put("ReminderService", ImpReminderService.class);
		getNames().put("FReportInfo", ImpFReportInfo.class);
		getNames().put("PrintService", ImpPrintService.class);
		getNames().put("QCManager", ImpQCManager.class);
		// Some keys carry a leading I, as here with IDeptSchedule, while most do not. The prefix
		// is part of the registered name.
		getNames().put("IDeptSchedule", ImpDeptSchedule.class);
		getNames().put("RecalledReportMgmt", ImpRecalledReportProcess.class);
		getNames().put("JobRoleMgmt", ImpJobRoleMgmt.class);
		getNames().put("PersonMgmt", ImpPersonMgmt.class);
		getNames().put("OrgInfoMgmt", ImpOrgInfoMgmt.class);
		getNames().put("IReportingInfoMgmt", ImpReportingInfoMgmt.class);
		getNames().put("ProBodyPart", ImpProBodyPartMgmt.class);
		getNames().put("IMyWlMgmt", ImpMyWlMgmt.class);
		getNames().put("PSManager", ImpPSManager.class);
		getNames().put("PSControllerHAProxy", ImpPSControllerHAProxy.class);
		// Not every registered class follows the Imp naming, as ThreadMonitorService,
		// ResourceManager and MiscCodeDictionary show. The only shown requirement is a no-argument
		// constructor that getNewObject can call.
		getNames().put("ThreadMonitor", ThreadMonitorService.class);
		getNames().put("DSAMaterialMgmt", ImpDSAMaterialMgmt.class);
		getNames().put("DSAClinicalDiagnoseMgmt", ImpDSAClinicalDiagnoseMgmt.class);
		getNames().put("IResourceManager", ResourceManager.class);
		getNames().put("RichtableCustomColor", ImpRTCusColorMgmt.class);
		getNames().put("SubBodyPartMgmt", ImpSubBodyPartMgmt.class);
		getNames().put("SubProcedureStepMgmt", ImpSubProcedureStepMgmt.class);
		getNames().put("DSAFollowUpMgmt", ImpDSAFollowUpMgmt.class);
		getNames().put("WorklistMgmt", ImpWorklistMgmt.class);
		getNames().put("DiagnosisReportTemplateMgmt", ImpDiagnosisReportTemplateMgmt.class);
		getNames().put("DomainMappingConfig", ImpDomainMappingConfig.class);
		getNames().put("PerformedTechnicMgmt", ImpPerformedTechnicMgmt.class);
		getNames().put("CategoryMgmt", ImpCategoryMgmt.class);
		getNames().put("PacsStudyMgmt", ImpPacsStudyMgmt.class);
		getNames().put("MiscCodeDictionary", MiscCodeDictionary.class);
		getNames().put("IWMatchRuleItemMgmt", ImpIWMatchRuleItemMgmt.class);
		getNames().put("DataSyncMgt", ImpDataSyncMgt.class);
		getNames().put("IWorkDateConfig", ImpWorkDateConfig.class);
		getNames().put("GroupHospitalMgmt", ImpGroupHospitalMgmt.class);
		getNames().put("GHBackupSession", ImpBackupSessionMgmt.class);
		getNames().put("BackupServerMgmt", ImpBackupServerMgmt.class);
		// NoticeMgmt and NotificationMgmt (registered further down) both map to
		// ImpNoticeServiceMgmt. Through getNewObject, either name yields an object of the same
		// class.
		getNames().put("NoticeMgmt", ImpNoticeServiceMgmt.class);
		getNames().put("PCPrintProcess", ImpPrintProcess.class);
		getNames().put("PCAutoPrintRuleProcess", ImpAutoPrintRuleProcess.class);
		getNames().put("PCPrintJobProcess", ImpPrintJobProcess.class);
		getNames().put("PCPJobMatchRuleProcess", ImpPJobMatchRuleProcess.class);
		getNames().put("NotificationMgmt", ImpNoticeServiceMgmt.class);
		getNames().put("DataCategoryConfigMgmt", ImpDataCategoryConfigMgmt.class);
		getNames().put("EARisserverConfigMgmt", ImpEARisserverConfigMgmt.class);
		getNames().put("QAMatchMgmt", ImpQAMatchMgmt.class);
		getNames().put("PeriodSettingMgmt", ImpPeriodSettingMgmt.class);
		// ReporttemplateMgmt is registered again a little further down with the same class, so
		// this key's pair is the same whichever of the two calls runs last.
		getNames().put("ReporttemplateMgmt", ImpReporttemplatMgmt.class);
		getNames().put("ConfigurationManager", ImpConfigurationManager.class);
		getNames().put("TerminalGroupMgmt", ImpTerminalGroupMgmt.class);
		getNames().put("ReporttemplateMgmt", ImpReporttemplatMgmt.class);
		getNames().put("ReporttemplateRuleMgmt", ImpReporttemplateRuleMgmt.class);
		getNames().put("FullTextSearchMgmt", ImpFullTextSearchMgmt.class);
		getNames().put("ScheduleTemplateMgmt", ImpScheduleTemplateMgmt.class);
		getNames().put("ModalityScheduleMgmt", ImpModalityScheduleMgmt.class);
		getNames().put("ConsumableMaterialMgmt", ImplConsumableMaterialMgmt.class);
		getNames().put("ConsumableMaterialVendorMgmt", ImplConsumableMaterialVendorMgmt.class);
		getNames().put("ModalityDefaultConsumableMaterialMgmt", ImplModalityDefaultConsumableMaterialMgmt.class);
		getNames().put("ExamConsumableMaterialMgmt", ImplExamConsumableMaterialMgmt.class);
		getNames().put("ExamInfoExtendMgmt", ImplExamInfoExtendMgmt.class);
		// Here ImplScheduleGroupMgmt comes from the schedulerole package. The I-prefixed
		// IScheduleGroupMgmt key further down maps to ImpScheduleGroupMgmt from schedulemanagment,
		// a different class despite the similar name.
		getNames().put("ScheduleGroupManagement", ImplScheduleGroupMgmt.class);
		getNames().put("ScheduleRelationManagement",ImplScheduleRelationsMgmt.class);
		getNames().put("NoteDictionary", ImplNoteDicitonaryMgmt.class);
		getNames().put("QualityEvent", ImpQualityEventMgmt.class);
		getNames().put("QCCheckRuleConfig", ImpQCCheckRuleConfigMgmt.class);
		getNames().put("ModalitySchedulePeriodMgmt", ImpModalitySchedulePeriodMgmt.class);
		getNames().put("KeywordCategoryMgmt", ImpKeywordCategoryMgmt.class);
		getNames().put("KeywordItemMgmt", ImpKeywordItemMgmt.class);
		getNames().put("KnowbaseKeywordCategoryMgmt", ImpKnowbaseKeywordCategoryManager.class);
		getNames().put("KnowbaseKeywordItemMgmt", ImpKnowbaseKeywordItemManager.class);
		getNames().put("ReserveSchedulePeriodMgmt", ImpReserveSchedulePeriodMgmt.class);
		// These four I-prefixed schedule keys all point to classes in the schedulemanagment
		// package. They differ from the schedulerole pair registered above as
		// ScheduleGroupManagement and ScheduleRelationManagement.
		getNames().put("IScheduleGroupMgmt",ImpScheduleGroupMgmt.class);
		getNames().put("IScheduleGroupRuleMgmt",ImpScheduleGroupRuleMgmt.class);
		getNames().put("IScheduleGroupPeriodMgmt",ImpScheduleGroupPeriodMgmt.class);
		getNames().put("IScheduleModalityConfigMgmt",ImpScheduleModalityConfigMgmt.class);
		getNames().put("PatientAttachedInfoMgmt", ImplPatientAttachedInfoMgmt.class);
		getNames().put("MPPSMgmt", ImplMppsMgmt.class);
		// Paired with ExamConditionSummaryProCessedMgmt at the end of the map. The two keys
		// resolve to different classes, ImplExamConditionSummary and
		// ImplExamConditionSummaryProcessed.
		getNames().put("ExamConditionSummaryMgmt", ImplExamConditionSummary.class);
		getNames().put("ExceptionEventMgmt", ImplExceptionEvent.class);
		getNames().put("QualityControlRecordMgmt", ImplQualityControlRecordMgmt.class);
		getNames().put("IExamReminderTypeMgmt", ImplExamReminderTypeMgmt.class);
		getNames().put("ISearchGroupMgmt", ImplSearchGroupMgmt.class);
		getNames().put("IExamReminderTriggerTimeMgmt", ImplExamReminderTriggerTimeMgmt.class);
		// PostProcessInfoMgmt maps to ImplPostProcessMgmt, whose class name drops the word Info.
		getNames().put("PostProcessInfoMgmt", ImplPostProcessMgmt.class);
		// Published over SOAP through config/extends/CXFExtendServices.xml under the same names.
		getNames().put("ExtendNotifyMgmt", ImpExtendNotifyMgmt.class);
		// The key spells ProCessed with a capital C, while the class spells Processed. The key
		// must be used with that exact capitalisation to resolve to this class.
		getNames().put("ExamConditionSummaryProCessedMgmt", ImplExamConditionSummaryProcessed.class);
	}

	/**
	 * Builds one new object of implClass. Called with ImplBilling.class and "Bill", it returns a
	 * new ImplBilling, or null if that class cannot be created. The raw Class type means the
	 * result is a plain Object, which the caller must cast.
	 */
	@Override
	protected Object getNewObject(Class implClass, String serviceName)
	{
		try
		{
			// Class.newInstance calls the public no-argument constructor. An abstract class, an
			// interface or a class with no such constructor raises InstantiationException, and a
			// constructor this code may not access raises IllegalAccessException. Both are handled
			// below. Any exception thrown inside the constructor itself is passed on by
			// newInstance unwrapped and is not caught here, so it reaches the caller of
			// getNewObject.
			return implClass.newInstance();
		}
		catch (InstantiationException e)
		{
			// The message records only the service name, not the exception, so the cause must be
			// found by checking the class registered under that name.
			logger.error("Cannot find the Class for '" + serviceName + "'");
		}
		catch (IllegalAccessException e)
		{
			// Same message as the instantiation branch, so the log alone does not show which of
			// the two failures happened.
			logger.error("Cannot find the Class for '" + serviceName + "'");
		}
		// Reached only after one of the two logged failures, since a successful construction
		// returns from inside the try block. Callers therefore get null instead of an exception
		// for these cases.
		return null;
	}
}
