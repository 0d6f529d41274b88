/*
 * Maps service names to Tie classes and builds Tie instances from them. initMap fills the
 * inherited name map returned by getNames(), one entry per name, each pointing at a Tie class.
 * getNewObject takes such a class and a service name. It asks ServiceFactory for the object
 * registered under that name and hands it to the class's one-argument public constructor by
 * reflection. Reflection failures are logged, not rethrown, and end in a null result, so whoever
 * calls getNewObject must be ready for null.
 */
package com.ge.med.dragon.rispacs.service;

import com.ge.med.catcorb.category.KeywordCategoryMgmtPOATie;
import com.ge.med.catcorb.category.KeywordItemMgmtPOATie;
import com.ge.med.dragon.rispacs.knowbase.KnowbaseKeywordCategoryMgmtPOATie;
import com.ge.med.dragon.rispacs.knowbase.KnowbaseKeywordItemMgmtPOATie;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.IModalitySchedulePeriodMgmtPOATie;
import com.ge.med.dragon.rispacs.modalityscheduleperiod.IReserveSchedulePeriodMgmtPOATie;
import com.ge.med.dragon.rispacs.patientattached.PatientAttachedInfoMgmtPOATie;
import com.ge.med.dragon.rispacs.qualitycontrol.QCCheckRuleConfigMgmtPOATie;
import com.ge.med.dragon.rispacs.qualityevent.QualityEventMgmtPOATie;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupPeriodMgmtPOATie;
import com.ge.med.dragon.rispacs.schedulemanagment.IScheduleModalityConfigMgmtPOATie;
import com.ge.med.dragon.rispacs.schedulerole.ScheduleGroupMgmtPOATie;
import com.ge.med.dragon.rispacs.schedulerole.ScheduleRelationsMgmtPOATie;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

/**
 * Suppresses unchecked and raw-type warnings because the puts and the reflective code work with
 * the raw Class and Constructor types, including the raw Constructor array scanned in
 * getNewObject.
 */
@SuppressWarnings({ "unchecked","rawtypes" })
public class POATieProvider extends LocalObjectProvider {
    // One logger shared by every instance; only getNewObject writes to it, once for each failed
    // reflective construction.
    private static final Logger logger = Logger.getLogger(POATieProvider.class);

    // Each put pairs a key with a Tie class, and the keys are stored exactly as written here.
    // Casing is not uniform, e.g. 'match' and 'reportprocess' are lowercase while most keys are
    // capitalised. Several keys also differ from their class names, so a key cannot be derived
    // from the class.
    @Override
    void initMap() {
        // Most entries name the Tie class by its fully qualified name, so the registration list
        // itself needs no imports for them.
        getNames().put("Bill", com.ge.med.dragon.rispacs.billing.BillPOATie.class);
        getNames().put("ClientInitiateInfo", com.ge.med.rispacs.registerserver.ClientInitiateInfoPOATie.class);
        getNames().put("ConnectionParameter", com.ge.med.connection.ConnectionParameterPOATie.class);
        getNames().put("DataCategory", com.ge.med.catcorb.privilege.data.DataCategoryPOATie.class);
        getNames().put("DCMParser", com.ge.med.dragon.rispacs.DCMParserPOATie.class);
        getNames().put("DeptInfoMgmt", com.ge.med.catcorb.deptinfo.DeptInfoMgmtPOATie.class);
        getNames().put("DiagnosisGroupMgmt", com.ge.med.catcorb.diagnosisgroup.DiagnosisGroupMgmtPOATie.class);
        getNames().put("DrugMgmt", com.ge.med.catcorb.druginfo.DrugMgmtPOATie.class);
        getNames().put("ExamProcess", com.ge.med.rispacs.registerserver.ExamProcessPOATie.class);
        getNames().put("FeatureMgmt", com.ge.med.catcorb.privilege.feature.FeatureMgmtPOATie.class);
        getNames().put("GroupMgmt", com.ge.med.catcorb.privilege.group.GroupMgmtPOATie.class);
        // Lowercase key for the IMatch Tie in the qa.match package; the QAMatchMgmt Tie from the
        // same package is registered further down under its own key.
        getNames().put("match", com.ge.med.dragon.rispacs.qa.match.IMatchPOATie.class);
        getNames().put("ItemMgmt", com.ge.med.catcorb.iteminfo.ItemMgmtPOATie.class);
        getNames().put("KnowbaseManager", com.ge.med.dragon.rispacs.knowbase.KnowbaseManagerPOATie.class);
        getNames().put("ModalityMgmt", com.ge.med.catcorb.modality.ModalityMgmtPOATie.class);
        getNames().put("ModalityTypeMgmt", com.ge.med.catcorb.modality.ModalityTypeMgmtPOATie.class);
        getNames().put("OrderProcess", com.ge.med.rispacs.registerserver.OrderProcessPOATie.class);
        // The key 'PermissionGain' resolves to the PermissionController Tie, an example of a key
        // that does not repeat the class name.
        getNames().put("PermissionGain", com.ge.med.catcorb.privilege.PermissionControllerPOATie.class);
        getNames().put("ProcedureMgmt", com.ge.med.catcorb.procedure.ProcedureMgmtPOATie.class);
        getNames().put("ProcedureStepMgmt", com.ge.med.catcorb.procedurestep.ProcedureStepMgmtPOATie.class);
        getNames().put("RegistInfo", com.ge.med.rispacs.registerserver.RegistInfoPOATie.class);
        getNames().put("reportprocess", com.ge.med.report.reportprocessPOATie.class);
        getNames().put("ScanProcess", com.ge.med.scan.ScanProcessPOATie.class);
        getNames().put("SCPInfoMgmt", com.ge.med.catcorb.scpinfo.SCPInfoMgmtPOATie.class);
        getNames().put("SCUInfoMgmt", com.ge.med.catcorb.scuinfo.SCUInfoMgmtPOATie.class);
        getNames().put("SearchEngineer", com.ge.med.dragon.rispacs.search.SearchEngineerPOATie.class); 
        getNames().put("UserLogIn", com.ge.med.login.UserLogInPOATie.class);
        getNames().put("UserMgmt", com.ge.med.catcorb.privilege.user.UserMgmtPOATie.class);
        // Both broker keys point at HIS-prefixed classes in the broker packages, so lookups use
        // the Broker key, not the class name.
        getNames().put("BrokerSearchEngineer", com.ge.med.broker.search.HISSearchEngineerPOATie.class);
        getNames().put("BrokerSyncProcess", com.ge.med.broker.sync.HISSyncProcessPOATie.class);
        getNames().put("IntegrationSearch", com.ge.med.rispacs.integration.search.IntegrationSearchPOATie.class);
        
        // This key resolves to a Tie in the pacsadapter package rather than the rispacs packages
        // used by most entries.
        getNames().put("ExamController", com.ge.med.dragon.pacsadapter.paris.ExamControllerPOATie.class);
        getNames().put("BodyPartMgmt", com.ge.med.catcorb.bodypart.BodyPartMgmtPOATie.class);
        
        getNames().put("PsiDetailDescMgmt", com.ge.med.dragon.rispacs.tech.PsiDetailDescMgmtPOATie.class);
        getNames().put("TechInfo", com.ge.med.rispacs.tech.TechInfoPOATie.class);
        getNames().put("AuditMgmt", com.ge.med.dragon.rispacs.audittrail.AuditMgmtPOATie.class);
        
        getNames().put("TagRegistrar", com.ge.med.dragon.rispacs.jms.TagRegistrarPOATie.class);
        
        //提醒服务
        getNames().put("ReminderService", com.ge.med.dragon.rispacs.reminder.ReminderServicePOATie.class);
        getNames().put("FReportInfo", com.ge.med.rispacs.followup.FReportInfoPOATie.class);
        getNames().put("PrintService", com.ge.med.dragon.rispacs.print.PrintServicePOATie.class);
        getNames().put("QCManager", com.ge.med.dragon.rispacs.qc.IQCManagerPOATie.class);
        getNames().put("IDeptSchedule", com.ge.med.dragon.rispacs.deptschedule.IDeptSchedulePOATie.class);
        getNames().put("RecalledReportMgmt", com.ge.med.dragon.rispacs.report.recall.RecalledReportMgmtPOATie.class);
        getNames().put("JobRoleMgmt", com.ge.med.dragon.rispacs.staff.JobRoleMgmtPOATie.class);
        getNames().put("PersonMgmt", com.ge.med.dragon.rispacs.staff.PersonMgmtPOATie.class);
        getNames().put("OrgInfoMgmt", com.ge.med.dragon.rispacs.staff.OrgInfoMgmtPOATie.class);
        getNames().put("IReportingInfoMgmt", com.ge.med.catcorb.privilege.reporting.IReportingInfoMgmtPOATie.class);
        getNames().put("ProBodyPart", com.ge.med.catcorb.proBodyPart.proBodyPartMgmtPOATie.class);
        getNames().put("IMyWlMgmt", com.ge.med.dragon.rispacs.report.myworklist.IMyWlMgmtPOATie.class);
        
        // Two Tie classes from the same ps package, registered under separate keys.
        getNames().put("PSManager", com.ge.med.dragon.rispacs.ps.PSManagerPOATie.class);
        getNames().put("PSControllerHAProxy", com.ge.med.dragon.rispacs.ps.PSControllerHAProxyPOATie.class);

       
        // The key 'ThreadMonitor' resolves to IThreadMonitorServicePOATie, whose class name is
        // longer than the key.
        getNames().put("ThreadMonitor", com.ge.med.dragon.rispacs.management.IThreadMonitorServicePOATie.class);

        getNames().put("DSAMaterialMgmt", com.ge.med.dragon.rispacs.dsa.material.DSAMaterialMgmtPOATie.class);
        
        getNames().put("DSAClinicalDiagnoseMgmt", com.ge.med.dragon.rispacs.dsa.clinicaldiagnose.DSAClinicalDiagnoseMgmtPOATie.class);
        
        getNames().put("IResourceManager", com.ge.med.dragon.rispacs.cache.resource.IResourceManagerPOATie.class);
        
        // The key 'RichtableCustomColor' resolves to the abbreviated class IRTCusColorMgmtPOATie.
        getNames().put("RichtableCustomColor", com.ge.med.dragon.rispacs.richtable.IRTCusColorMgmtPOATie.class);
        
        getNames().put("SubBodyPartMgmt", com.ge.med.catcorb.subbodypart.SubBodyPartMgmtPOATie.class);
        
        getNames().put("SubProcedureStepMgmt", com.ge.med.catcorb.subprocedurestep.SubProcedureStepMgmtPOATie.class);
        
        getNames().put("DSAFollowUpMgmt", com.ge.med.dragon.rispacs.dsa.followup.DSAFollowUpMgmtPOATie.class);
        
        getNames().put("WorklistMgmt", com.ge.med.dragon.rispacs.qa.worklist.WorklistMgmtPOATie.class);
        //ReportTemplateDiag 报告模板分类诊断
        getNames().put("DiagnosisReportTemplateMgmt", com.ge.med.catcorb.reporttemplate.DiagnosisReportTemplateMgmtPOATie.class);

        getNames().put("DomainMappingConfig", com.ge.med.dragon.rispacs.integration.DomainMappingConfigPOATie.class);
       
        getNames().put("PerformedTechnicMgmt", com.ge.med.dragon.rispacs.dsa.technic.PerformedTechnicMgmtPOATie.class);
        
        getNames().put("CategoryMgmt", com.ge.med.catcorb.category.CategoryMgmtPOATie.class);

        getNames().put("MiscCodeDictionary", com.ge.med.dragon.rispacs.dictionary.MiscCodeDictionaryPOATie.class);

        getNames().put("IWMatchRuleItemMgmt", com.ge.med.catcorb.iwmatch.IWMatchRuleItemMgmtPOATie.class);
        getNames().put("PacsStudyMgmt", com.ge.med.pacsStudy.PacsStudyMgmtPOATie.class);
        getNames().put("DataSyncMgt", com.ge.med.dragon.rispacs.integration.catalogsync.DataSyncMgtPOATie.class);
        getNames().put("IWorkDateConfig", com.ge.med.dragon.rispacs.deptschedule.IWorkDateConfigPOATie.class);
        getNames().put("GroupHospitalMgmt", com.ge.med.dragon.rispacs.grouphospital.GroupHospitalMgmtPOATie.class);
        getNames().put("GHBackupSession", com.ge.med.dragon.rispacs.ghBackupSession.GHBackupSessionMgmtPOATie.class);
        
        getNames().put("BackupServerMgmt", com.ge.med.dragon.rispacs.grouphospital.BackupServer.BackupServerMgmtPOATie.class);
        
        // 'NoticeMgmt' and the later 'NotificationMgmt' both resolve to NoticeServiceMgmtPOATie,
        // so the class alone does not tell these two keys apart.
        getNames().put("NoticeMgmt", com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtPOATie.class);
        // The four PC keys carry a 'PC' prefix that their class names lack, which keeps them
        // separate from 'PrintService' registered above.
        getNames().put("PCPrintProcess", com.ge.med.dragon.rispacs.pc.PrintProcessPOATie.class);
        getNames().put("PCAutoPrintRuleProcess", com.ge.med.dragon.rispacs.pc.AutoPrintRuleProcessPOATie.class);
        getNames().put("PCPrintJobProcess", com.ge.med.dragon.rispacs.pc.PrintJobProcessPOATie.class);
        getNames().put("PCPJobMatchRuleProcess", com.ge.med.dragon.rispacs.pc.PJobMatchRuleProcessPOATie.class);
        
        // Second key for the same Tie class as 'NoticeMgmt'.
        getNames().put("NotificationMgmt", com.ge.med.dragon.rispacs.adminNotice.NoticeServiceMgmtPOATie.class);
        
        getNames().put("DataCategoryConfigMgmt", com.ge.med.catcorb.category.DataCategoryConfigMgmtPOATie.class);
        
        getNames().put("EARisserverConfigMgmt", com.ge.med.dragon.rispacs.grouphospital.EARisserverConfigMgmtPOATie.class);
        
        getNames().put("QAMatchMgmt", com.ge.med.dragon.rispacs.qa.match.QAMatchMgmtPOATie.class);
        
        getNames().put("PeriodSettingMgmt", com.ge.med.dragon.rispacs.report.myworklist.PeriodSettingMgmtPOATie.class);
        
        getNames().put("ConfigurationManager", com.ge.med.dragon.rispacs.configuration.ConfigurationManagerPOATie.class);
        
        getNames().put("TerminalGroupMgmt", com.ge.med.dragon.rispacs.terminalgroup.TerminalGroupMgmtPOATie.class);
        
        // Key spelled 'Reporttemplate' with a lowercase t, while the class is
        // ReportTemplateMgmtPOATie; the rule entry below follows the same spelling.
        getNames().put("ReporttemplateMgmt", com.ge.med.catcorb.reporttemplate.ReportTemplateMgmtPOATie.class);
        
        getNames().put("ReporttemplateRuleMgmt", com.ge.med.catcorb.reporttemplate.ReportTemplateRuleMgmtPOATie.class);
        
        getNames().put("FullTextSearchMgmt", com.ge.med.dragon.rispacs.fulltextsearch.FullTextSearchMgmtPOATie.class);
        
        getNames().put("ScheduleTemplateMgmt", com.ge.med.dragon.rispacs.scheduletemplate.ScheduleTemplateMgmtPOATie.class);

        getNames().put("ModalityScheduleMgmt", com.ge.med.dragon.rispacs.ModalitySchedule.IModalityScheduleMgmtPOATie.class);
        
        getNames().put("ConsumableMaterialMgmt", com.ge.med.dragon.rispacs.consumablematerial.ConsumableMaterialMgmtPOATie.class);
        getNames().put("ConsumableMaterialVendorMgmt", com.ge.med.dragon.rispacs.consumablematerial.ConsumableMaterialVendorMgmtPOATie.class);
        getNames().put("ModalityDefaultConsumableMaterialMgmt", com.ge.med.dragon.rispacs.consumablematerial.ModalityDefaultConsumableMaterialMgmtPOATie.class);
        getNames().put("ExamConsumableMaterialMgmt", com.ge.med.dragon.rispacs.consumablematerial.ExamConsumableMaterialMgmtPOATie.class);
        getNames().put("ExamInfoExtendMgmt", com.ge.med.dragon.rispacs.examinfoextend.ExamInfoExtendMgmtPOATie.class);

        // From here several entries use imported simple class names, which resolve to the same
        // classes as writing the full package name would.
        getNames().put("ScheduleGroupManagement", ScheduleGroupMgmtPOATie.class);
        getNames().put("ScheduleRelationManagement", ScheduleRelationsMgmtPOATie.class);
        getNames().put("NoteDictionary", com.ge.med.dragon.rispacs.dictionary.NoteDictionaryMgmtPOATie.class);
        
        getNames().put("QualityEvent", QualityEventMgmtPOATie.class);
        getNames().put("QCCheckRuleConfig", QCCheckRuleConfigMgmtPOATie.class);

        getNames().put("ModalitySchedulePeriodMgmt", IModalitySchedulePeriodMgmtPOATie.class);
        
        // Two keyword category and item pairs from different packages get separate keys, the
        // knowbase ones marked by the 'Knowbase' prefix.
        getNames().put("KeywordCategoryMgmt", KeywordCategoryMgmtPOATie.class);
        getNames().put("KeywordItemMgmt", KeywordItemMgmtPOATie.class);
        getNames().put("KnowbaseKeywordCategoryMgmt", KnowbaseKeywordCategoryMgmtPOATie.class);
        getNames().put("KnowbaseKeywordItemMgmt", KnowbaseKeywordItemMgmtPOATie.class);
        
        getNames().put("ReserveSchedulePeriodMgmt", IReserveSchedulePeriodMgmtPOATie.class);
        
        // The four IScheduleGroup and IScheduleModalityConfig entries mix fully qualified and
        // imported names for classes in the same schedulemanagment package.
        getNames().put("IScheduleGroupMgmt", com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupMgmtPOATie.class);
        getNames().put("IScheduleGroupRuleMgmt", com.ge.med.dragon.rispacs.schedulemanagment.IScheduleGroupRuleMgmtPOATie.class);
        getNames().put("IScheduleGroupPeriodMgmt", IScheduleGroupPeriodMgmtPOATie.class);
        getNames().put("IScheduleModalityConfigMgmt", IScheduleModalityConfigMgmtPOATie.class);

        getNames().put("PatientAttachedInfoMgmt", PatientAttachedInfoMgmtPOATie.class);
        getNames().put("MPPSMgmt", com.ge.med.dragon.rispacs.qa.mpps.MPPSMgmtPOATie.class);
        
        getNames().put("ExamConditionSummaryMgmt", com.ge.med.dragon.rispacs.qa.mobile.ExamConditionSummaryMgmtPOATie.class);
        
        getNames().put("ExceptionEventMgmt", com.ge.med.dragon.rispacs.qc.exceptionevent.ExceptionEventMgmtPOATie.class);

        getNames().put("QualityControlRecordMgmt", com.ge.med.dragon.rispacs.qc.record.QualityControlRecordMgmtPOATie.class);
        getNames().put("QualityControlRecordMgmt", com.ge.med.dragon.rispacs.qc.record.QualityControlRecordMgmtPOATie.class);

      // Three reminder-related Ties from the exam.reminder package, each keyed by its class name
      // without the POATie suffix.
      getNames().put("IExamReminderTypeMgmt", com.ge.med.dragon.rispacs.exam.reminder.IExamReminderTypeMgmtPOATie.class);
     getNames().put("ISearchGroupMgmt", com.ge.med.dragon.rispacs.exam.reminder.ISearchGroupMgmtPOATie.class);
     getNames().put("IExamReminderTriggerTimeMgmt", com.ge.med.dragon.rispacs.exam.reminder.IExamReminderTriggerTimeMgmtPOATie.class);

     // Final registration; an entry added after it is registered the same way, by another put
     // call.
     getNames().put("PostProcessInfoMgmt", com.ge.med.dragon.rispacs.ppm.PostProcessInfoMgmtPOATie.class);
       
    }
 
    // Builds an instance of implClass by scanning its public constructors for one that takes
    // exactly one argument. It calls that constructor with the object
    // ServiceFactory.getService(serviceName) returns. The first such call that succeeds gives the
    // result. If a call throws one of the four caught reflection exceptions, the error is logged
    // and the scan moves on to any further one-argument constructor. When there is none, or all
    // fail, the method returns null.
    @Override
	protected Object getNewObject(Class implClass,String serviceName) {

	   // create object with reflection
	   // specific Tie
      
	   Constructor[] constructors = implClass.getConstructors();
	   // getConstructors yields only public constructors, in no fixed order. If a class had more
	   // than one single-argument constructor, which one is tried first is not fixed.
	   for(Constructor constructor : constructors){
		   // Only the number of parameters picks the constructor; its parameter type is not
		   // checked. For a class with constructors (X) and (X, Y), only (X) is a candidate, and a
		   // service object that is not an X shows up as IllegalArgumentException below.
		   if(constructor.getParameterTypes().length==1){
			   try {
				// The service is fetched again on each attempt. An exception from getService other
				// than the four caught types propagates to the caller instead of being logged.
				return constructor.newInstance(ServiceFactory.getService(serviceName));
			} catch (IllegalArgumentException e) {
                // Thrown when the service object does not match the constructor's parameter type.
                logger.error("Cannot Initialize the instance for '" + serviceName + "'", e);
			} catch (InstantiationException e) {
                // Thrown when implClass is abstract and cannot be instantiated.
                logger.error("Cannot Initialize the instance for '" + serviceName + "'", e);
			} catch (IllegalAccessException e) {
                // Thrown when the constructor cannot be invoked from this class because of Java
                // access rules.
                logger.error("Cannot Initialize the instance for '" + serviceName + "'", e);
			} catch (InvocationTargetException e) {
                // Wraps an exception thrown inside the Tie constructor itself. The underlying
                // cause is kept in e and logged with it.
                logger.error("Cannot Initialize the instance for '" + serviceName + "'", e);
			}
		   }
	   }
	   // Reached when there is no public one-argument constructor or every attempt failed; the
	   // caller receives null, not an exception.
	   return null;
	}
}
