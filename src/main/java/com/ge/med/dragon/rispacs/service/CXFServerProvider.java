/*
 * Publishes a fixed set of service implementation classes, plus any listed in an XML file, as SOAP
 * endpoints with Apache CXF under one HTTP base address, and keeps the resulting server objects in
 * a map keyed by service name. Calling start with a port builds the base address, then publishes
 * the built-in services followed by the extended ones. Each publish instantiates the class,
 * attaches logging, slow-call timing and other interceptors, optionally enables gzip, and starts
 * the endpoint. A failure inside publish is logged and skips only that service. The getService
 * methods look up a server object by name afterwards.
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
import com.ge.med.util.JdomUtils;
import com.ge.med.util.MiscCodeDictionary;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.feature.LoggingFeature;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.common.gzip.GZIPFeature;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

public class CXFServerProvider extends AbstractServiceProvider
{

    private static final Logger LOGGER = Logger.getLogger(LocalServiceProvider.class);

    private static final String CXF_HTTP_ENCODING_GZIP_THRESHOLD = "cxf.http.encoding.gzip.threshold";
    
    private static final String CXF_HTTP_ENCODING_GZIP_ENABLE = "cxf.http.encoding.enableGzip";

    /**
     * Read once when the class is initialised, so setting the system property later has no effect;
     * null means the property is unset, which publish treats as gzip enabled.
     */
    private static final String IS_GZIP_ENCODING_ENABLE = System.getProperty(CXF_HTTP_ENCODING_GZIP_ENABLE);
    
    /**
     * Also read once at class initialisation; when null, publish falls back to DEFAULT_THRESHOLD,
     * otherwise the text must parse as an int.
     */
    private static final String THRESHOLD = System.getProperty( CXF_HTTP_ENCODING_GZIP_THRESHOLD );
    
    /**
     * 5 * 1024 = 5120 bytes; with CXF's GZIPFeature, messages smaller than the threshold are sent
     * uncompressed.
     */
    private static final int DEFAULT_THRESHOLD = 5*1024;
    
    /**
     * Relative path of the XML listing extra services; each CXFExtendService child of its root
     * supplies a name attribute and a fully qualified class attribute.
     */
    private static final String EXTEND_SERVICE_CONFIG = "./config/extends/CXFExtendServices.xml";

    /**
     * Maps each published service name to the object returned by JaxWsServerFactoryBean.create();
     * a name whose publish failed has no entry, and a later publish under the same name replaces
     * the earlier entry.
     */
    private Map<String, Object> services = new HashMap<String, Object>();

    /**
     * Set by start and read by publish to build every endpoint address; it is null until start
     * runs.
     */
    private String publishBaseURL;

    /**
     * The port is the only input, and all endpoints share it. Calling start a second time rebuilds
     * the base URL and publishes every service again into the same map.
     */
    public void start( int port )
    {
        this.publishBaseURL = "http://0.0.0.0:" + port + "/services";

        // The base URL must be assigned before either publish step, because publish reads it for
        // every address. Standard services go first, so an extended entry with a clashing name
        // overwrites the standard one in the services map.
        publishStandardService();
        publishExntededService();
    }

    /**
     * Registers the built-in endpoints one by one; each call is independent, so a failure in one
     * is logged inside publish and the rest are still published. The string is both the URL
     * segment and the map key.
     */
    private void publishStandardService()
    {
        publish( "Bill", ImplBilling.class );
        publish( "ClientInitiateInfo", ImpClientInitiateInfo.class );
        publish( "ConnectionParameter", ImpConnectionParameter.class );
        publish( "DataCategory", ImpDataCategory.class );
        publish( "DeptInfoMgmt", ImpDeptInfoMgmt.class );
        publish( "DiagnosisGroupMgmt", ImpDiagnosisGroupMgmt.class );
        publish( "DrugMgmt", ImpDrugMgmt.class );
        publish( "ExamProcess", ImplExamProcess.class );
        publish( "FeatureMgmt", ImpFeatureMgmt.class );
        publish( "GroupMgmt", ImpGroupMgmt.class );
        publish( "match", ImplMatch.class );
        publish( "ItemMgmt", ImpItemMgmt.class );
        publish( "KnowbaseManager", ImpKnowbaseManager.class );
        publish( "ModalityMgmt", ImpModalityMgmt.class );
        publish( "ModalityTypeMgmt", ImpModalityTypeMgmt.class );
        publish( "OrderProcess", ImpOrderProcess.class );
        publish( "PermissionGain", ImpPermissionGain.class );
        publish( "ProcedureMgmt", ImpProcedureMgmt.class );
        publish( "ProcedureStepMgmt", ImpProcedureStepMgmt.class );
        publish( "RegistInfo", ImpRegistInfo.class );
        publish( "reportprocess", ImpReportProcess.class );
        publish( "ScanProcess", ImpScanProcess.class );
        publish( "SCPInfoMgmt", ImpScpInfoMgmt.class );
        publish( "SCUInfoMgmt", ImpScuInfoMgmt.class );
        publish( "SearchEngineer", ImpSearchEngineer.class );
        publish( "UserLogIn", ImpUserLogIn.class );
        publish( "UserMgmt", ImpUserMgmt.class );
        publish( "IntegrationSearch", ImpIntegrationSearch.class );
        publish( "ExamController", ImpExamController.class );
        publish( "BodyPartMgmt", ImpBodyPartMgmt.class );
        publish( "PsiDetailDescMgmt", ImpPsiDetailDesc.class );
        publish( "TechInfo", ImpTechInfo.class );
        publish( "AuditMgmt", ImpAuditMgmt.class );
        publish( "TagRegistrar", ImpTagRegistrar.class );
        publish( "ReminderService", ImpReminderService.class );
        publish( "FReportInfo", ImpFReportInfo.class );
        publish( "PrintService", ImpPrintService.class );
        publish( "QCManager", ImpQCManager.class );
        publish( "IDeptSchedule", ImpDeptSchedule.class );
        publish( "RecalledReportMgmt", ImpRecalledReportProcess.class );
        publish( "JobRoleMgmt", ImpJobRoleMgmt.class );
        publish( "PersonMgmt", ImpPersonMgmt.class );
        publish( "OrgInfoMgmt", ImpOrgInfoMgmt.class );
        publish( "IReportingInfoMgmt", ImpReportingInfoMgmt.class );
        publish( "ProBodyPart", ImpProBodyPartMgmt.class );
        publish( "IMyWlMgmt", ImpMyWlMgmt.class );
        publish( "PSManager", ImpPSManager.class );
        publish( "PSControllerHAProxy", ImpPSControllerHAProxy.class );
        publish( "ThreadMonitor", ThreadMonitorService.class );
        publish( "DSAMaterialMgmt", ImpDSAMaterialMgmt.class );
        publish( "DSAClinicalDiagnoseMgmt", ImpDSAClinicalDiagnoseMgmt.class );
        publish( "IResourceManager", ResourceManager.class );
        publish( "RichtableCustomColor", ImpRTCusColorMgmt.class );
        publish( "SubBodyPartMgmt", ImpSubBodyPartMgmt.class );
        publish( "SubProcedureStepMgmt", ImpSubProcedureStepMgmt.class );
        publish( "DSAFollowUpMgmt", ImpDSAFollowUpMgmt.class );
        publish( "WorklistMgmt", ImpWorklistMgmt.class );
        publish( "DiagnosisReportTemplateMgmt", ImpDiagnosisReportTemplateMgmt.class );
        publish( "DomainMappingConfig", ImpDomainMappingConfig.class );
        publish( "PerformedTechnicMgmt", ImpPerformedTechnicMgmt.class );
        publish( "CategoryMgmt", ImpCategoryMgmt.class );
        publish( "PacsStudyMgmt", ImpPacsStudyMgmt.class );
        publish( "MiscCodeDictionary", MiscCodeDictionary.class );
        publish( "IWMatchRuleItemMgmt", ImpIWMatchRuleItemMgmt.class );
        publish( "DataSyncMgt", ImpDataSyncMgt.class );
        publish( "IWorkDateConfig", ImpWorkDateConfig.class );
        publish( "GroupHospitalMgmt", ImpGroupHospitalMgmt.class );
        publish( "GHBackupSession", ImpBackupSessionMgmt.class );
        publish( "BackupServerMgmt", ImpBackupServerMgmt.class );
        publish( "NoticeMgmt", ImpNoticeServiceMgmt.class );
        publish( "PCPrintProcess", ImpPrintProcess.class );
        publish( "PCAutoPrintRuleProcess", ImpAutoPrintRuleProcess.class );
        publish( "PCPrintJobProcess", ImpPrintJobProcess.class );
        publish( "PCPJobMatchRuleProcess", ImpPJobMatchRuleProcess.class );
        // Same implementation class as NoticeMgmt, published again under a second name; publish
        // creates a separate instance and endpoint for each.
        publish( "NotificationMgmt", ImpNoticeServiceMgmt.class );
        publish( "DataCategoryConfigMgmt", ImpDataCategoryConfigMgmt.class);
        publish( "EARisserverConfigMgmt", ImpEARisserverConfigMgmt.class);
        publish( "QAMatchMgmt", ImpQAMatchMgmt.class);
        publish( "PeriodSettingMgmt", ImpPeriodSettingMgmt.class);
        publish( "ReporttemplateMgmt", ImpReporttemplatMgmt.class);
        publish( "ConfigurationManager", ImpConfigurationManager.class);
        publish( "TerminalGroupMgmt", ImpTerminalGroupMgmt.class);
        publish( "FullTextSearchMgmt", ImpFullTextSearchMgmt.class);
        publish( "ModalityScheduleMgmt", ImpModalityScheduleMgmt.class);  
        publish( "ConsumableMaterialMgmt", ImplConsumableMaterialMgmt.class);
        publish( "ConsumableMaterialVendorMgmt", ImplConsumableMaterialVendorMgmt.class);
        publish( "ModalityDefaultConsumableMaterialMgmt", ImplModalityDefaultConsumableMaterialMgmt.class);
        publish( "ExamConsumableMaterialMgmt", ImplExamConsumableMaterialMgmt.class);
        publish( "ExamInfoExtendMgmt", ImplExamInfoExtendMgmt.class);
        publish( "ScheduleGroupManagement", ImplScheduleGroupMgmt.class);
        publish( "ScheduleRelationManagement", ImplScheduleRelationsMgmt.class);
        publish( "NoteDictionary", ImplNoteDicitonaryMgmt.class);
        publish( "QualityEvent", ImpQualityEventMgmt.class);
        publish( "QCCheckRuleConfig", ImpQCCheckRuleConfigMgmt.class);
        publish( "ModalitySchedulePeriodMgmt", ImpModalitySchedulePeriodMgmt.class);
        publish( "KeywordCategoryMgmt", ImpKeywordCategoryMgmt.class);
        publish( "KeywordItemMgmt", ImpKeywordItemMgmt.class);
        publish( "KnowbaseKeywordCategoryMgmt", ImpKnowbaseKeywordCategoryManager.class);
        publish( "KnowbaseKeywordItemMgmt", ImpKnowbaseKeywordItemManager.class);
        publish( "ReserveSchedulePeriodMgmt", ImpReserveSchedulePeriodMgmt.class);
        publish( "ScheduleTemplateMgmt", ImpScheduleTemplateMgmt.class);
        publish( "IScheduleGroupMgmt", ImpScheduleGroupMgmt.class);
        publish( "IScheduleGroupRuleMgmt", ImpScheduleGroupRuleMgmt.class);
        publish( "IScheduleGroupPeriodMgmt", ImpScheduleGroupPeriodMgmt.class);
        publish( "IScheduleModalityConfigMgmt", ImpScheduleModalityConfigMgmt.class);
        publish( "PatientAttachedInfoMgmt", ImplPatientAttachedInfoMgmt.class);
        publish( "MPPSMgmt", ImplMppsMgmt.class);
        publish( "ExamConditionSummaryMgmt", ImplExamConditionSummary.class);
        publish( "ExceptionEventMgmt", ImplExceptionEvent.class);
        publish( "QualityControlRecordMgmt", ImplQualityControlRecordMgmt.class);
        publish( "IExamReminderTypeMgmt", ImplExamReminderTypeMgmt.class);
        publish( "ISearchGroupMgmt", ImplSearchGroupMgmt.class);
        publish( "IExamReminderTriggerTimeMgmt", ImplExamReminderTriggerTimeMgmt.class);
        publish( "PostProcessInfoMgmt", ImplPostProcessMgmt.class);
    }
     
    /**
     * Reads EXTEND_SERVICE_CONFIG and sends each listed class through the same publish path as the
     * standard services.
     */
    private void publishExntededService()
    {
        try
        {
            Document document = JdomUtils.parseXmlFile( EXTEND_SERVICE_CONFIG );
            Element root = document.getRootElement();
            // Only direct children of the root with this element name are used; other elements are
            // ignored, and an empty list publishes nothing.
            List elementList = root.getChildren( "CXFExtendService" );
            for ( Object o : elementList )
            {
                Element element = (Element) o;
                String serviceName = element.getAttributeValue( "name" );
                // The class attribute must be a fully qualified name that Class.forName can load;
                // the name attribute is used as the service name exactly as given.
                Class clazz = Class.forName( element.getAttributeValue( "class" ) );
                publish( serviceName, clazz );
            }
        }
        catch ( JDOMException e )
        {
            // Because the try surrounds the whole loop, any of these three exceptions ends it:
            // entries after the failing one are not published, while standard services already
            // published stay up.
            LOGGER.error( e.getMessage(), e );
        }
        catch ( IOException e )
        {
            LOGGER.error( e.getMessage(), e );
        }
        catch ( ClassNotFoundException e )
        {
            LOGGER.error( e.getMessage(), e );
        }
    }

    /**
     * Builds, configures and starts one CXF endpoint for implClass and records it under
     * serviceName; any exception from instantiation through create is logged and the service is
     * left out of the map.
     */
    @SuppressWarnings( "unchecked" )
    private void publish( String serviceName, Class implClass )
    {
        try
        {
            // A fresh factory per service keeps each endpoint's address, bean, features and
            // interceptors separate.
            JaxWsServerFactoryBean serverFactory = new JaxWsServerFactoryBean();
            // Selects the SOAP 1.2 over HTTP binding for this endpoint.
            serverFactory.setBindingId( "http://www.w3.org/2003/05/soap/bindings/HTTP/" );
            serverFactory.setAddress( publishBaseURL + "/" + serviceName + "Service" );
            // newInstance needs an accessible no-argument constructor; each publish call makes its
            // own instance, and that single object serves every request to this endpoint.
            serverFactory.setServiceBean( implClass.newInstance() );
            // LoggingFeature logs the inbound and outbound messages of this endpoint.
            serverFactory.getFeatures().add( new LoggingFeature() );
            // The in and out slow-log interceptors are shared singletons added to every endpoint,
            // while the IP logging and brake interceptors are created anew per endpoint.
            serverFactory.getInInterceptors().add( CXFSlowLogInInterceptor.getInstance() );
            serverFactory.getInInterceptors().add( new CXFLoggingIpInInterceptor() );
            serverFactory.getInInterceptors().add( new CXFBrakeInterceptor() );
            serverFactory.getOutInterceptors().add( CXFSlowLogOutInterceptor.getInstance() );
            // Gzip is on when the property is unset or equals true ignoring case; any other value,
            // such as false or yes, turns it off for every endpoint.
            if( IS_GZIP_ENCODING_ENABLE == null || Boolean.valueOf( IS_GZIP_ENCODING_ENABLE ) )
            {
                GZIPFeature gzipFeature = new GZIPFeature();
                if ( THRESHOLD != null )
                {
                    // A non-numeric property value makes parseInt throw here, which the catch
                    // below logs, leaving this service unpublished; since the value is static,
                    // every service meets the same outcome.
                    gzipFeature.setThreshold( Integer.parseInt( THRESHOLD ) );
                }
                else
                {
                    gzipFeature.setThreshold( DEFAULT_THRESHOLD );
                }
                serverFactory.getFeatures().add( gzipFeature );
            }
            // create() builds and starts the endpoint; the name enters the map only after it
            // succeeds.
            services.put( serviceName, serverFactory.create() );
        }
        catch ( Exception e )
        {
            // Logging instead of rethrowing lets the remaining publish calls carry on after one
            // service fails.
            LOGGER.error( e.getMessage(), e );
        }
    }

    @Override
    public Object getService( String serviceName )
    {
        // Returns the server object created for that name, or null if it was never published or
        // its publish failed.
        return services.get( serviceName );
    }

    @Override
    public Object getService( String serviceHelperName, String serviceName )
    {
        // The helper name is ignored; lookup uses only serviceName.
        return getService( serviceName );
    }
}
